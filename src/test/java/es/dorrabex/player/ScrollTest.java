package es.dorrabex.player;

import static es.dorrabex.player.Swing.edt;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The page scroller, with text that only outgrows the pane once it wraps, and a strip inside it;
 *  and a dialog body that grows when a field shows its error line. */
class ScrollTest {
    @Test void theWheelScrollsAPageOfWrappedTextAlsoOverAStrip() throws Exception {
        edt(() -> {
            Lin page = Lin.v();
            for (int i = 0; i < 6; i++)
                page.add(Txt.of("Una línea larga que a este ancho se parte en varias líneas y hace la página más alta " + i,
                        16, -1, false), LP.of(-1, -2));
            Lin cards = Lin.h();
            for (int i = 0; i < 20; i++) cards.add(Txt.of("Tarjeta " + i, 16, -1, false), LP.dp(120, 60));
            JScrollPane strip = Scroll.horizontal(cards);
            // A horizontal strip sits inside the vertical page. The wheel over it must still move
            // the page.
            page.add(strip, LP.dp(-1, 60));
            Scroll scroll = Scroll.vertical(page, false);
            JFrame frame = new JFrame();
            frame.add(scroll);
            // At 300 px the wrapped lines make the page taller than the frame, so there is
            // something to scroll.
            frame.setSize(300, 300);
            frame.setVisible(true);
            // Layout has to run before the wheel, or the page has no height to scroll.
            frame.validate();
            try {
                wheel(page);
                int y = scroll.getViewport().getViewPosition().y;
                assertTrue(y > 0, "the wheel scrolls the page");
                wheel(cards);
                // The strip lets the vertical wheel pass on to the page.
                assertTrue(scroll.getViewport().getViewPosition().y > y, "the wheel over the strip scrolls the page");
            } finally {
                frame.dispose();
            }
        });
    }

    @Test void aDialogGrowsWithTheErrorLineOfItsField() throws Exception {
        JFrame frame = new JFrame();
        edt(() -> {
            frame.setSize(900, 700);
            frame.setVisible(true);
        });
        try {
            Field[] field = {null};
            int[] before = {0};
            edt(() -> {
                Lin box = Lin.v();
                field[0] = MainWindow.pinField(box, "PIN parental");
                Alert.with(frame).title("Ajustes protegidos").view(box).positiveKeep("Aceptar", () -> { }).width(440).show();
            });
            edt(() -> {
                // The card's height is taken before the error line exists.
                before[0] = Alert.topScope().getHeight();
                field[0].setError("PIN incorrecto");
            });
            // The layout that the error line queues has run by now, as it would in the program.
            edt(() -> {
                assertTrue(Alert.topScope().getHeight() > before[0], "the card grows by the error line");
                JScrollPane body = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, field[0]);
                // The card grew to fit the error line, rather than hiding it behind a scrollbar.
                assertFalse(body.getVerticalScrollBar().isVisible(), "nothing is left to scroll to");
                Alert.dismissAll();
            });
        } finally {
            edt(frame::dispose);
        }
    }

    /** Wrapped text keeps to its width: a long word after others is split, and a layer measures its
     *  wrapping child at the width it lays it out with, margins and maxWidth taken off. */
    @Test void wrappedTextKeepsToItsWidthAndItsLayerToItsHeight() throws Exception {
        edt(() -> {
            java.awt.Font f = Ui.font(16, false);
            // A long word after other words is split, so that every line fits within 120 px.
            for (String line : Ui.wrap("Ver https://proveedor.example/una/ruta/muy/larga/sin/espacios/que/no/cabe", f, 120, 0))
                assertTrue(Ui.width(f, line) <= 120, line);
            Layers layer = new Layers();
            Txt text = layer.add(Txt.of("Una línea larga que a este ancho se parte en varias líneas y hace la capa más alta",
                    16, -1, false), LP.of(LP.WRAP, LP.WRAP).margins(40, 0, 40, 0).maxWidth(200));
            // The height measured for 400 px is the size the layer is then laid out at.
            int h = layer.heightForWidth(400);
            layer.setSize(400, h);
            layer.doLayout();
            // The height given to the text must cover what it needs at the width it actually got.
            assertTrue(text.getHeight() >= text.heightForWidth(text.getWidth()), "the text is not clipped");
        });
    }

    private static void wheel(JComponent over) {
        // One unit-scroll notch, with positive rotation, scrolls down.
        over.dispatchEvent(new MouseWheelEvent(over, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
    }
}
