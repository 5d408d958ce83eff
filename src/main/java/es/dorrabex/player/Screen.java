package es.dorrabex.player;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base de cada pantalla de la pila de {@link MainWindow}: un panel que llena
 * su raíz (Layers o Lin) y recibe los avisos de la pila.
 */
abstract class Screen extends JPanel {
    final MainWindow app;

    Screen(MainWindow app) {
        super(new BorderLayout());
        this.app = app;
        // Not opaque, so whatever is behind the screen in the window shows around its root.
        setOpaque(false);
    }

    /** La raíz llena la pantalla; los atajos y el foco dependen de que cuelgue de ella. */
    void setRoot(JComponent root) {
        // Only one root is kept. Swapping children needs revalidate and repaint to take effect.
        removeAll();
        add(root, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    /** Título de la ventana mientras la pantalla está arriba; vacío deja solo el nombre de la app. */
    String title() { return ""; }

    /** Componente que recibe el foco al mostrarse; null deja que la ventana elija el primero navegable. */
    Component initialFocus() { return null; }

    /** Pasa a ser la cima visible (también al volver a ella). */
    void shown() { }

    /** Deja de ser la cima visible. */
    void hidden() { }

    /** Sale de la pila; puede llamarse más de una vez. */
    void closed() { }

    /** true si la pantalla atendió el retroceso ella misma. */
    boolean back() { return false; }

    /** true si Esc no debe sacar de la pantalla completa. */
    boolean immersive() { return false; }
}
