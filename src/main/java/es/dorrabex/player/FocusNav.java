package es.dorrabex.player;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Spatial focus navigation. A single application-wide key event dispatcher
 * handles plain arrow keys by moving focus to the geometrically nearest
 * focusable component in that direction, and leaves the key to the focused
 * component whenever that component uses arrows itself.
 * <p>
 * Candidates whose range on the axis perpendicular to the motion overlaps the
 * origin's (the "beam") are preferred over ones off to the side. The same
 * {@link #find} also serves explicit focus moves via {@link #move}.
 * <p>
 * A focus-owner property listener scrolls every newly focused component
 * (except text areas) into view with a small margin.
 */
final class FocusNav implements KeyEventDispatcher {
    /**
     * Supplies the container navigation is confined to, read on every key press; a null result or
     * a focus owner outside it leaves the key unhandled.
     */
    private final Supplier<Container> scope;

    private FocusNav(Supplier<Container> scope) {
        this.scope = scope;
    }

    /** Registers the dispatcher and the focus reveal listener on the current focus manager. */
    static void install(Supplier<Container> scope) {
        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        manager.addKeyEventDispatcher(new FocusNav(scope));
        // Registered on the manager current at install time; a focus manager installed later gets
        // neither the dispatcher nor this listener.
        manager.addPropertyChangeListener("focusOwner", event -> {
            Object owner = event.getNewValue();
            if (owner instanceof JComponent component
                    && !(component instanceof JTextArea)
                    && component.isShowing()) {
                // Revealed on the next event loop pass, after the focus change has completed.
                SwingUtilities.invokeLater(() -> reveal(component));
            }
        });
    }

    /** Scrolls the component into view with a small margin around it. */
    static void reveal(JComponent component) {
        if (!component.isShowing()) return;
        // Components that manage their own scrolling opt out.
        if (Boolean.TRUE.equals(component.getClientProperty("rv.noReveal"))) return;
        // The rectangle is in the component's own coordinates, so negative origins extend it past
        // its edges; with a 16 dp margin a 100x40 component asks for a 132x72 area at (-16,-16)
        // when dp is 1.
        int margin = Ui.dp(16f);
        component.scrollRectToVisible(new Rectangle(
                -margin, -margin,
                component.getWidth() + 2 * margin,
                component.getHeight() + 2 * margin));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only plain presses move focus; any held modifier, key release or key typed event passes
        // through untouched.
        if (event.getID() != KeyEvent.KEY_PRESSED || event.getModifiersEx() != 0) return false;
        // Codes: 0 left, 1 up, 2 right, 3 down. Every helper below switches on these same numbers,
        // so they must stay in step.
        int direction = switch (event.getKeyCode()) {
            case KeyEvent.VK_LEFT, KeyEvent.VK_KP_LEFT -> 0;
            case KeyEvent.VK_RIGHT, KeyEvent.VK_KP_RIGHT -> 2;
            case KeyEvent.VK_UP, KeyEvent.VK_KP_UP -> 1;
            case KeyEvent.VK_DOWN, KeyEvent.VK_KP_DOWN -> 3;
            default -> -1;
        };
        if (direction < 0) return false;
        Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (owner == null) return false;
        if (owner instanceof JComponent jc && Boolean.TRUE.equals(jc.getClientProperty("rv.ownArrows"))) {
            return false;  // the focused component navigates itself (e.g. chips)
        }

        // In a text component, left and right belong to the caret; up and down
        // leave it only from the first or last line of a text area.
        if (owner instanceof JTextComponent) {
            // Returning false from a dispatcher lets the event continue to the focused component
            // as usual.
            if (direction == 0 || direction == 2) return false;
            if (owner instanceof JTextArea area) {
                try {
                    int line = area.getLineOfOffset(area.getCaretPosition());
                    if (direction == 1 && line > 0) return false;
                    if (direction == 3 && line < area.getLineCount() - 1) return false;
                } catch (Exception exception) {
                    return false;
                }
            }
        } else if (owner instanceof JList || owner instanceof JTable || owner instanceof JSlider
                || owner instanceof JComboBox || owner instanceof JTree
                || owner instanceof JScrollBar) {
            return false;
        }

        Container root = scope.get();
        if (root == null || !SwingUtilities.isDescendingFrom(owner, root)) return false;
        Component target = find(root, owner, direction);
        if (target == null) return false;
        // The event is consumed only when a target exists; at an edge with no neighbor the key
        // still reaches the owner.
        target.requestFocusInWindow();
        event.consume();
        return true;
    }

    /** Spatially moves {@code focus} within {@code root}, if a neighbor exists. */
    static boolean move(Container root, Component focus, Rectangle origin, int direction) {
        Component target = find(root, focus, origin, direction);
        if (target == null) return false;
        target.requestFocusInWindow();
        return true;
    }

    /** Spatial neighbor of {@code focus} in {@code root} in the given direction. */
    static Component find(Container root, Component focus, int direction) {
        // Bounds are converted into root coordinates so the origin and every candidate are
        // compared in one space.
        return find(root, focus, SwingUtilities.convertRectangle(
                focus.getParent(), focus.getBounds(), root), direction);
    }

    static Component find(Container root, Component focus, Rectangle origin, int direction) {
        List<Component> candidates = new ArrayList<>();
        collect(root, candidates);

        Component best = null;
        Rectangle bestBounds = null;
        for (Component candidate : candidates) {
            if (candidate == focus) continue;
            // Containers that hold the focused component are not targets.
            if (focus != null && SwingUtilities.isDescendingFrom(focus, candidate)) continue;
            Rectangle bounds = SwingUtilities.convertRectangle(
                    candidate.getParent(), candidate.getBounds(), root);
            // Only candidates lying in the direction of motion survive; the first one becomes the
            // best and later ones must beat it.
            if (!candidate(origin, bounds, direction)) continue;
            if (best == null || better(direction, origin, bounds, bestBounds)) {
                best = candidate;
                bestBounds = bounds;
            }
        }
        return best;
    }

    /**
     * The beam rule decides first; otherwise the lower weighted score wins,
     * with the distance along the motion weighted 13 times the squared
     * offset across it.
     */
    private static boolean better(int direction, Rectangle origin, Rectangle candidate, Rectangle best) {
        // Each beam test is asymmetric, so both orders are checked before falling back to the
        // score.
        if (beamBeats(direction, origin, candidate, best)) return true;
        if (beamBeats(direction, origin, best, candidate)) return false;
        // Along-axis distance weighs 13 times as much: a candidate 10 px ahead and 0 off scores
        // 1300, one 0 ahead and 30 off scores 900 and wins.
        long newScore = 13 * sq(majorDistance(origin, candidate, direction))
                + sq(minorDistance(origin, candidate, direction));
        long oldScore = 13 * sq(majorDistance(origin, best, direction))
                + sq(minorDistance(origin, best, direction));
        return newScore < oldScore;
    }

    private static long sq(long value) {
        return value * value;
    }

    /**
     * Whether {@code candidate} wins over {@code best} by the beam rule: the
     * candidate lies in the beam and the best does not. For vertical motion a
     * best that is fully in the direction of motion still wins if the
     * candidate is not nearer than the best's far edge.
     */
    private static boolean beamBeats(int direction, Rectangle origin, Rectangle candidate, Rectangle best) {
        boolean candidateReachable = beam(origin, candidate, direction);
        // A best already in the beam, or a candidate outside it, leaves the decision to the score.
        if (beam(origin, best, direction) || !candidateReachable) return false;
        // A best that only partly lies beyond the origin loses to any beam candidate.
        if (!toDirectionOf(direction, origin, best)) return true;
        if (direction == 0 || direction == 2) {
            return true;
        }
        // farEdge is at least 1, so a candidate touching the origin, at distance 0, always wins
        // this test.
        return majorDistance(origin, candidate, direction) < farEdge(origin, best, direction);
    }

    private static boolean toDirectionOf(int direction, Rectangle origin, Rectangle other) {
        return switch (direction) {
            case 0 -> origin.x >= other.x + other.width;
            case 1 -> origin.y >= other.y + other.height;
            case 2 -> origin.x + origin.width <= other.x;
            default -> origin.y + origin.height <= other.y;
        };
    }

    private static void collect(Container container, List<Component> out) {
        for (Component child : container.getComponents()) {
            if (!child.isVisible()) continue;
            if (focusable(child)) out.add(child);
            // Lists and tables are targets themselves; their insides are not walked.
            if (child instanceof Container nested && !(child instanceof JList) && !(child instanceof JTable)) {
                collect(nested, out);
            }
        }
    }

    static boolean focusable(Component component) {
        if (!component.isShowing() || !component.isEnabled() || !component.isFocusable()) return false;
        if (component instanceof JComponent jc && Boolean.TRUE.equals(jc.getClientProperty("rv.skipNav"))) {
            return false;  // keeps focus for programmatic entry only
        }
        // Only these kinds, or components flagged with rv.nav, are targets; other focusable
        // components are skipped by arrow navigation.
        return component instanceof Tap
                || component instanceof AbstractButton
                || component instanceof JTextComponent
                || component instanceof JList
                || component instanceof JSlider
                || component instanceof JTable
                || (component instanceof JComponent jc && Boolean.TRUE.equals(jc.getClientProperty("rv.nav")));
    }

    /** Whether {@code target} lies in the given direction from {@code origin}. */
    private static boolean candidate(Rectangle origin, Rectangle target, int direction) {
        return switch (direction) {
            // Left accepts a target whose right edge is left of the origin's right edge, or that
            // lies wholly left, provided its left edge starts further left than the origin's. The
            // other directions mirror this.
            case 0 -> (origin.x + origin.width > target.x + target.width
                    || origin.x >= target.x + target.width) && origin.x > target.x;
            case 1 -> (origin.y + origin.height > target.y + target.height
                    || origin.y >= target.y + target.height) && origin.y > target.y;
            case 2 -> (origin.x < target.x || origin.x + origin.width <= target.x)
                    && origin.x + origin.width < target.x + target.width;
            default -> (origin.y < target.y || origin.y + origin.height <= target.y)
                    && origin.y + origin.height < target.y + target.height;
        };
    }

    /** Whether the ranges overlap on the axis perpendicular to the motion. */
    private static boolean beam(Rectangle origin, Rectangle target, int direction) {
        if (direction == 0 || direction == 2) {
            // Strict comparisons: rectangles that merely share an edge do not count as
            // overlapping.
            return target.y + target.height > origin.y && target.y < origin.y + origin.height;
        }
        return target.x + target.width > origin.x && target.x < origin.x + origin.width;
    }

    private static long majorDistance(Rectangle origin, Rectangle target, int direction) {
        return switch (direction) {
            // Overlapping rectangles give 0 rather than a negative distance.
            case 0 -> Math.max(0, origin.x - (target.x + target.width));
            case 1 -> Math.max(0, origin.y - (target.y + target.height));
            case 2 -> Math.max(0, target.x - (origin.x + origin.width));
            default -> Math.max(0, target.y - (origin.y + origin.height));
        };
    }

    /** Distance from the origin to the target's far edge in the direction of motion. */
    private static long farEdge(Rectangle origin, Rectangle target, int direction) {
        return switch (direction) {
            case 0 -> Math.max(1, origin.x - target.x);
            case 1 -> Math.max(1, origin.y - target.y);
            case 2 -> Math.max(1, (target.x + target.width) - (origin.x + origin.width));
            default -> Math.max(1, (target.y + target.height) - (origin.y + origin.height));
        };
    }

    private static long minorDistance(Rectangle origin, Rectangle target, int direction) {
        // Centers are compared with integer halving, so odd sizes round down by one half pixel.
        return direction == 0 || direction == 2
                ? Math.abs((origin.y + origin.height / 2) - (target.y + target.height / 2))
                : Math.abs((origin.x + origin.width / 2) - (target.x + target.width / 2));
    }
}
