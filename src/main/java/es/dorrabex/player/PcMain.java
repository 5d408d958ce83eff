package es.dorrabex.player;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * Entrada del reproductor de escritorio: prepara datos, idioma, escala y
 * libVLC y abre la ventana principal.
 */
public final class PcMain {
    private PcMain() {}

    public static void main(String[] args) {
        // Idioma del sistema -> idioma de la app.
        Tr.deviceLanguage = java.util.Locale.getDefault().getLanguage();
        // Locale por defecto hasta leer el idioma guardado.
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("es-ES"));
        // Texto nítido desde el primer pintado.
        System.setProperty("sun.java2d.d3d", "true");
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("swing.aatext", "true");

        // ── Ubicación de datos: la predeterminada o la indicada con --data ──
        File dataDir = DataStore.defaultDir();
        // The loop stops one before the end so "--data" always has a following value; a trailing
        // "--data" is ignored.
        for (int i = 0; i < args.length - 1; i++)
            if ("--data".equals(args[i])) dataDir = new File(args[i + 1]);

        // Una sola instancia: con una ya abierta, el clic solo la trae al frente.
        if (!SingleInstance.acquire(dataDir)) { System.exit(0); return; }

        DataStore app = new DataStore(dataDir);
        Tr.init(app);
        // Locale del idioma guardado.
        java.util.Locale.setDefault(Tr.locale());

        // ── Escala de la interfaz: automática o un ajuste guardado ──
        int s = app.number("ui_scale", 0);
        // A saved value is a percentage, for example 125 gives 1.25; 0 or less means automatic
        // scale.
        Ui.scale = s > 0 ? s / 100f : Ui.autoScale();

        VlcRuntime runtime = new VlcRuntime();
        // libVLC is started before the window exists; a failure does not stop startup and is
        // explained once the frame is shown.
        boolean vlcOk = runtime.init(app.flag("hw_decoding", true));

        SwingUtilities.invokeLater(() -> {
            installLook();
            MainWindow win = new MainWindow(app, runtime);
            win.start();
            // Show requests from another instance may arrive on any thread, so they are moved to
            // the Swing thread.
            SingleInstance.onShow(() -> SwingUtilities.invokeLater(win::bringToFront));
            // Posted again so the explanation appears after the window has been fully shown.
            if (!vlcOk) SwingUtilities.invokeLater(() -> runtime.explain(win.frame));
        });
    }

    /** Apariencia oscura de FlatLaf con la paleta de la app. */
    static void installLook() {
        // Carga las fuentes propias de la interfaz.
        es.dorrabex.player.Ui.loadFonts();
        Map<String, String> p = new LinkedHashMap<>();
        p.put("@background", "#020714");
        p.put("@foreground", "#e8f2fb");
        p.put("@accentColor", "#35d6ff");
        p.put("@componentBackground", "#0b1a2e");
        p.put("@selectionBackground", "#0b5b7a");
        // Extra defaults must be set before setup so FlatLaf builds its theme with this palette.
        FlatLaf.setGlobalExtraDefaults(p);
        FlatDarkLaf.setup();
        // Fuente base de la interfaz.
        UIManager.put("defaultFont", es.dorrabex.player.Ui.font(14f, false));
        // Tooltips con los colores oscuros de la app.
        UIManager.put("ToolTip.background", new java.awt.Color(0x10243D));
        UIManager.put("ToolTip.foreground", java.awt.Color.WHITE);
        UIManager.put("ToolTip.font", es.dorrabex.player.Ui.font(12.5f, false));
        UIManager.put("ToolTip.border", javax.swing.BorderFactory.createCompoundBorder(
                javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0x2F5580)),
                javax.swing.BorderFactory.createEmptyBorder(4, 8, 4, 8)));
        UIManager.put("Component.focusWidth", 0);
        UIManager.put("Component.innerFocusWidth", 0);
        UIManager.put("ScrollPane.border", javax.swing.BorderFactory.createEmptyBorder());
        // Fully transparent so list panels show the background of their container.
        UIManager.put("List.background", new java.awt.Color(0, 0, 0, 0));
        UIManager.put("Panel.background", new java.awt.Color(0x020714));
        // Los campos de texto NO se seleccionan al recibir el foco.
        UIManager.put("TextComponent.selectAllOnFocusPolicy", "never");
        // Retardo inicial de los tooltips: 700 ms.
        ToolTipManager.sharedInstance().setInitialDelay(700);
    }
}
