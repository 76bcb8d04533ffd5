/*
 * Shows the plugin's "About" box as a modal information dialog. One shared instance is created
 * when the class loads and is handed out by getInstance. Each time the action fires, it builds a
 * fixed HTML text, puts it in a padded label and shows it over JOSM's main window.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.border.EmptyBorder;

import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.gui.MainApplication;

/**
 * Janela "Sobre" do plugin.
 */
public class CnefeAboutAction extends JosmAction {
    /**
     * Built eagerly at class load, so every menu or toolbar that calls getInstance shares this one
     * action object.
     */
    private static final CnefeAboutAction INSTANCE = new CnefeAboutAction();

    private CnefeAboutAction() {
        // The two nulls give no icon and no shortcut, and the trailing false keeps the action out
        // of toolbar registration.
        super("Sobre o CNEFE 2022", null,
                "Exibe informações sobre o plugin CNEFE 2022", null, false);
    }

    public static CnefeAboutAction getInstance() {
        return INSTANCE;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The fixed body width makes Swing's HTML renderer wrap the text at about 410 pixels,
        // instead of stretching the dialog into one long line.
        String html = ""
                + "<html><body style='width: 410px; font-family: sans-serif; line-height: 1.4;'>"
                + "<h2 style='margin: 0 0 6px 0;'>CNEFE 2022 para OpenStreetMap - JOSM</h2>"
                + "<p style='margin: 0 0 10px 0;'>"
                + "Ferramenta de auxílio ao mapeamento, à validação e à resolução de conflitos com dados "
                + "provenientes do CNEFE 2022 / IBGE."
                + "</p>"
                + "<p style='margin: 0 0 10px 0;'>"
                + "<b>Desenvolvimento:</b> mapeador-exemplo<br>"
                + "<b>Versão:</b> 1.0.0"
                + "</p>"
                + "<p style='margin: 0 0 4px 0;'><b>Créditos e referências:</b></p>"
                + "<ul style='margin: 2px 0 10px 18px; padding: 0;'>"
                + "<li>Detecção de nomes similares de lugares/bairros inspirada no plugin <b>bairrodup.jar</b>, "
                + "de <b>colaborador-exemplo</b>.</li>"
                + "</ul>"
                + "<p style='margin: 0; font-size: 11px; color: #555555;'>"
                + "<i>Aviso:</i> Esta ferramenta não foi criada nem mantida pelo IBGE, e os dados utilizados "
                + "são adaptados para o fluxo de edição no OSM."
                + "</p>"
                + "</body></html>";

        // JLabel renders the string as HTML because it starts with "<html>". The 6-pixel empty
        // border keeps the text off the dialog edges.
        JLabel content = new JLabel(html);
        content.setBorder(new EmptyBorder(6, 6, 6, 6));

        // Passing the main frame as parent centres the dialog on JOSM. The call blocks until the
        // user closes it.
        JOptionPane.showMessageDialog(
                MainApplication.getMainFrame(),
                content,
                "Sobre o CNEFE 2022",
                JOptionPane.INFORMATION_MESSAGE
        );
    }
}
