/*
 * Provides one modeless dialog that reads, edits and writes postal-code tags on the eligible ways
 * of the current selection, under three schemes: one general key, even/odd side keys, and
 * left/right keys. Field edits, tab switches and checkbox toggles all pass through onInputChanged
 * into refreshPreviewAndApplyState, which rebuilds the tag map with buildTargetTagMap and shows it
 * in the preview. applyChanges rebuilds the same map from the fields and turns it into one
 * undoable command. Programmatic field updates set internalUpdate, so the preview is rebuilt once
 * at the end instead of after each field. While a left or right field is active, an inner map
 * layer draws a glow offset to that side of each selected way and follows the selection live.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.openstreetmap.josm.command.ChangePropertyCommand;
import org.openstreetmap.josm.command.Command;
import org.openstreetmap.josm.command.SequenceCommand;
import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.data.UndoRedoHandler;
import org.openstreetmap.josm.data.coor.EastNorth;
import org.openstreetmap.josm.data.osm.DataSelectionListener;
import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.data.osm.Node;
import org.openstreetmap.josm.data.osm.OsmPrimitive;
import org.openstreetmap.josm.data.osm.Way;
import org.openstreetmap.josm.data.osm.event.SelectionEventManager;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.MapView;
import org.openstreetmap.josm.gui.Notification;
import org.openstreetmap.josm.gui.layer.MapViewPaintable;
import org.openstreetmap.josm.tools.GBC;
import org.openstreetmap.josm.tools.Logging;

/**
 * Kept as one shared instance through activeInstance and showDialog. It listens to selection
 * changes from registration in the constructor until windowClosed removes it.
 */
@SuppressWarnings("serial")
public class CnefePostalCodeOrganizerDialog extends JDialog implements DataSelectionListener {

    private static final String MANUAL_URL =
            "https://manual.example/tutoriais/pdf/ceps_manual.pdf";
    private static final String DEFAULT_SOURCE_VALUE = "CNEFE 2022 / IBGE";
    /**
     * Checked against the rebuilt form only when a token has exactly eight digits. The rebuilt
     * form is returned only if it matches; otherwise the trimmed input is kept.
     */
    private static final Pattern STRICT_CEP_PATTERN = Pattern.compile("^\\d{5}-\\d{3}$");

    private static final String KEY_GENERAL = "postal_code";
    private static final String KEY_EVEN = "postal_code:side:even";
    private static final String KEY_ODD = "postal_code:side:odd";
    private static final String KEY_LEFT = "postal_code:left";
    private static final String KEY_RIGHT = "postal_code:right";
    /**
     * The order decides which source:* tag a way contributes in loadFromCurrentSelection: the
     * first non-blank one in this order.
     */
    private static final String[] ALL_CEP_KEYS = {
            KEY_GENERAL, KEY_EVEN, KEY_ODD, KEY_LEFT, KEY_RIGHT
    };

    /**
     * Selects which side of the ways the glow layer draws; NONE means the layer is removed and
     * paint draws nothing.
     */
    private enum HighlightSide { NONE, LEFT, RIGHT }

    /**
     * Read and written only inside invokeLater and window callbacks, so all access happens on the
     * event thread. windowClosed clears it only if it still points to that dialog.
     */
    private static CnefePostalCodeOrganizerDialog activeInstance;

    // ---- UI ----
    private final JLabel selectionStatusLabel = new JLabel();
    /**
     * Made visible only when part of the selection is not an eligible way.
     */
    private final JLabel scopeWarningLabel = new JLabel();
    /**
     * Made visible only when the multiple-scheme box is checked and more than one scheme yields
     * tags.
     */
    private final JLabel multiSchemeWarningLabel = new JLabel();

    private final JTabbedPane tabbedPane = new JTabbedPane();

    private final JTextField generalField = new JTextField(28);

    private final JTextField evenField = new JTextField(24);
    private final JTextField oddField = new JTextField(24);
    private final JButton suggestEvenOddBtn = new JButton("Sugerir por último dígito");

    private final JTextField leftField = new JTextField(24);
    private final JTextField rightField = new JTextField(24);
    private final JButton swapLeftRightBtn = new JButton("Inverter Left ↔ Right");

    /**
     * When unchecked, only the fields of the selected tab feed the tag map. The other tabs keep
     * their text but are neither previewed nor written.
     */
    private final JCheckBox allowMultipleSchemesCheck = new JCheckBox(
            "Permitir combinar múltiplas tags de CEP simultaneamente (opcional)");
    private final JCheckBox autoSourceCheck = new JCheckBox(
            "Preencher tags source:* automaticamente:", true);
    /**
     * A blank value here falls back to DEFAULT_SOURCE_VALUE when tags are built.
     */
    private final JTextField sourceValueField = new JTextField(DEFAULT_SOURCE_VALUE, 20);

    private final JTextPane previewPane = new JTextPane();

    // ---- Botões ----
    private final JButton reloadFromSelectionBtn = new JButton("Ler da seleção");
    private final JButton applyBtn = new JButton("Aplicar nas vias selecionadas");
    private final JButton closeBtn = new JButton("Fechar");

    // ---- Estado ----
    private final SideGlowPaintable sideGlowPaintable = new SideGlowPaintable();
    /**
     * Read by SideGlowPaintable.paint on every repaint and by repaintMapView.
     */
    private HighlightSide activeHighlightSide = HighlightSide.NONE;
    /**
     * Set around batches of setText calls. Each setText fires document events; without this flag
     * the preview would be rebuilt after every field from a half-loaded mix of values.
     */
    private boolean internalUpdate = false;

    // ======================================================================
    // Construção / ciclo de vida
    // ======================================================================

    public static void showDialog() {
        SwingUtilities.invokeLater(() -> {
            if (activeInstance != null && activeInstance.isDisplayable()) {
                activeInstance.toFront();
                activeInstance.requestFocus();
                activeInstance.loadFromCurrentSelection();
                return;
            }
            activeInstance = new CnefePostalCodeOrganizerDialog();
            activeInstance.setVisible(true);
        });
    }

    /**
     * Private so that showDialog is the only way in. The fields must be built and their listeners
     * wired before loadFromCurrentSelection runs. Loading comes before pack so the filled fields
     * and labels count in the initial size.
     */
    private CnefePostalCodeOrganizerDialog() {
        super(MainApplication.getMainFrame(),
              "Organizador de múltiplos CEPs por Via — CNEFE 2022",
              Dialog.ModalityType.MODELESS);

        buildUi();
        wireEvents();

        SelectionEventManager.getInstance().addSelectionListener(this);
        // The default close action of a JDialog only hides it, so windowClosing disposes
        // explicitly to make windowClosed fire. Only windowClosed unregisters the selection
        // listener and frees activeInstance.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent e) {
                cleanupMapHighlight();
                SelectionEventManager.getInstance().removeSelectionListener(CnefePostalCodeOrganizerDialog.this);
                if (activeInstance == CnefePostalCodeOrganizerDialog.this) {
                    activeInstance = null;
                }
            }

            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                cleanupMapHighlight();
                dispose();
            }
        });

        loadFromCurrentSelection();

        pack();
        setMinimumSize(new Dimension(560, 520));
        setLocationRelativeTo(MainApplication.getMainFrame());
    }

    /**
     * Places the header at the top, the tabs, options and preview in the center, and the buttons
     * at the bottom. Only the preview row gets vertical weight, so extra height from resizing goes
     * to the preview.
     */
    private void buildUi() {
        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // ---- Cabeçalho (seleção + aviso de escopo + manual clicável) ----
        JPanel topPnl = new JPanel(new GridBagLayout());
        topPnl.setBorder(BorderFactory.createTitledBorder("Seleção e referência"));

        selectionStatusLabel.setFont(selectionStatusLabel.getFont().deriveFont(Font.BOLD));
        scopeWarningLabel.setForeground(new Color(180, 95, 0));
        scopeWarningLabel.setVisible(false);

        // The label renders HTML but has no hyperlink handling of its own, so the mouse listener
        // below does the opening.
        JLabel manualLink = new JLabel(
                "<html>Manual de CEPs (PDF): <a href=\"\">"
                + MANUAL_URL + "</a></html>");
        manualLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        manualLink.setToolTipText("Clique para abrir o manual em PDF no navegador");
        manualLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                openManualPdf();
            }
        });

        topPnl.add(selectionStatusLabel, GBC.eol().fill(GBC.HORIZONTAL).insets(4, 2, 4, 2));
        topPnl.add(scopeWarningLabel, GBC.eol().fill(GBC.HORIZONTAL).insets(4, 0, 4, 2));
        topPnl.add(manualLink, GBC.eol().fill(GBC.HORIZONTAL).insets(4, 2, 4, 2));
        content.add(topPnl, BorderLayout.NORTH);

        // ---- Corpo com abas de esquemas ----
        JPanel center = new JPanel(new GridBagLayout());

        JPanel tabGeneral = buildGeneralTab();
        JPanel tabEvenOdd = buildEvenOddTab();
        JPanel tabLeftRight = buildLeftRightTab();

        // Tab order matters: indexes 0, 1 and 2 are compared by number in wireEvents,
        // loadFromCurrentSelection and buildTargetTagMap.
        tabbedPane.addTab("1. Geral (postal_code)", tabGeneral);
        tabbedPane.addTab("2. Par / Ímpar", tabEvenOdd);
        tabbedPane.addTab("3. Esquerda / Direita", tabLeftRight);

        center.add(tabbedPane, GBC.eol().fill(GBC.HORIZONTAL).weight(1, 0).insets(0, 0, 0, 6));

        center.add(allowMultipleSchemesCheck, GBC.eol().fill(GBC.HORIZONTAL).insets(0, 0, 0, 2));
        multiSchemeWarningLabel.setForeground(new Color(170, 90, 0));
        multiSchemeWarningLabel.setText(
                "<html>⚠ Mais de um esquema ativo ao mesmo tempo. Verifique se o uso combinado faz sentido.</html>");
        multiSchemeWarningLabel.setVisible(false);
        center.add(multiSchemeWarningLabel, GBC.eol().fill(GBC.HORIZONTAL).insets(18, 0, 0, 6));

        JPanel sourcePnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        sourcePnl.add(autoSourceCheck);
        sourcePnl.add(sourceValueField);
        center.add(sourcePnl, GBC.eol().fill(GBC.HORIZONTAL).insets(0, 2, 0, 6));

        previewPane.setEditable(false);
        previewPane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        // Uses the panel background so the read-only preview does not look like an input field.
        previewPane.setBackground(UIManager.getColor("Panel.background"));
        JScrollPane previewScroll = new JScrollPane(previewPane);
        previewScroll.setPreferredSize(new Dimension(480, 125));
        previewScroll.setBorder(BorderFactory.createTitledBorder(
                "Pré-visualização das tags que serão gravadas/atualizadas"));
        center.add(previewScroll, GBC.eol().fill(GBC.BOTH).weight(1, 1));

        content.add(center, BorderLayout.CENTER);

        // ---- Botões inferiores ----
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        bottom.add(reloadFromSelectionBtn);
        bottom.add(applyBtn);
        bottom.add(closeBtn);
        content.add(bottom, BorderLayout.SOUTH);

        setContentPane(content);
    }

    private JPanel buildGeneralTab() {
        JPanel pnl = new JPanel(new GridBagLayout());
        pnl.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        pnl.add(new JLabel("<html><b>Quando usar:</b> na dúvida de onde começa/termina cada CEP ou de "
                + "qual lado fica. E, naturalmente, quando o CEP for para toda a rua, independente "
                + "de lado ou trecho.<br>"
                + "Digite os CEPs separados por <b>ponto-e-vírgula (;)</b>, ex.: <code>96501-466;96501-332</code>.</html>"),
                GBC.eol().fill(GBC.HORIZONTAL).insets(0, 0, 0, 8));
        pnl.add(new JLabel("CEPs (postal_code):"), GBC.std().insets(0, 2, 6, 4));
        generalField.setToolTipText("Separe múltiplos CEPs com ponto-e-vírgula (;). "
                + "Formato padrão: 00000-000");
        pnl.add(generalField, GBC.eol().fill(GBC.HORIZONTAL).weight(1, 0).insets(0, 2, 0, 4));

        return pnl;
    }

    private JPanel buildEvenOddTab() {
        JPanel pnl = new JPanel(new GridBagLayout());
        pnl.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        pnl.add(new JLabel("<html><b>Quando usar:</b> quando os CEPs se dividem por lado par/ímpar. "
                + "Não quebra se inverter o sentido da via.<br>"
                + "Separe vários CEPs do mesmo lado com <b>ponto-e-vírgula (;)</b>.</html>"),
                GBC.eol().fill(GBC.HORIZONTAL).insets(0, 0, 0, 8));

        pnl.add(new JLabel("Lado Par (postal_code:side:even):"), GBC.std().insets(0, 2, 6, 4));
        pnl.add(evenField, GBC.eol().fill(GBC.HORIZONTAL).weight(1, 0).insets(0, 2, 0, 4));

        pnl.add(new JLabel("Lado Ímpar (postal_code:side:odd):"), GBC.std().insets(0, 2, 6, 6));
        pnl.add(oddField, GBC.eol().fill(GBC.HORIZONTAL).weight(1, 0).insets(0, 2, 0, 6));

        suggestEvenOddBtn.setToolTipText("Separa os CEPs informados aqui (ou de postal_code se "
                + "ambos estiverem vazios): final par vai para 'even' e final ímpar para 'odd'");
        pnl.add(suggestEvenOddBtn, GBC.eol().anchor(GBC.WEST));

        return pnl;
    }

    private JPanel buildLeftRightTab() {
        JPanel pnl = new JPanel(new GridBagLayout());
        pnl.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        pnl.add(new JLabel("<html><b>Quando usar:</b> por lado esquerdo/direito conforme o sentido "
                + "desenhado na via. Clicar nos campos acende um brilho no mapa indicando o lado.</html>"),
                GBC.eol().fill(GBC.HORIZONTAL).insets(0, 0, 0, 8));

        pnl.add(new JLabel("Lado Esquerdo (postal_code:left):"), GBC.std().insets(0, 2, 6, 4));
        pnl.add(leftField, GBC.eol().fill(GBC.HORIZONTAL).weight(1, 0).insets(0, 2, 0, 4));

        pnl.add(new JLabel("Lado Direito (postal_code:right):"), GBC.std().insets(0, 2, 6, 6));
        pnl.add(rightField, GBC.eol().fill(GBC.HORIZONTAL).weight(1, 0).insets(0, 2, 0, 6));

        pnl.add(swapLeftRightBtn, GBC.eol().anchor(GBC.WEST));

        return pnl;
    }

    /**
     * One DocumentListener serves all six text fields. Every change goes through onInputChanged,
     * so the internalUpdate guard applies to all of them.
     */
    private void wireEvents() {
        DocumentListener docListener = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { onInputChanged(); }
            @Override public void removeUpdate(DocumentEvent e) { onInputChanged(); }
            @Override public void changedUpdate(DocumentEvent e) { onInputChanged(); }
        };
        generalField.getDocument().addDocumentListener(docListener);
        evenField.getDocument().addDocumentListener(docListener);
        oddField.getDocument().addDocumentListener(docListener);
        leftField.getDocument().addDocumentListener(docListener);
        rightField.getDocument().addDocumentListener(docListener);
        sourceValueField.getDocument().addDocumentListener(docListener);

        // A press lights the side again even when the field already has focus and no new focus
        // event fires, for example after the glow was cleared by a tab change.
        leftField.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { setMapHighlightSide(HighlightSide.LEFT); }
        });
        leftField.addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) { setMapHighlightSide(HighlightSide.LEFT); }
            // The check is deferred so focus has settled. Moving from left to right fires left's
            // focusLost before right's focusGained; the deferred test then sees the right field
            // focused and leaves the RIGHT glow on instead of clearing it.
            @Override public void focusLost(FocusEvent e) {
                SwingUtilities.invokeLater(() -> {
                    if (!rightField.hasFocus()) setMapHighlightSide(HighlightSide.NONE);
                });
            }
        });
        rightField.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { setMapHighlightSide(HighlightSide.RIGHT); }
        });
        rightField.addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) { setMapHighlightSide(HighlightSide.RIGHT); }
            @Override public void focusLost(FocusEvent e) {
                SwingUtilities.invokeLater(() -> {
                    if (!leftField.hasFocus()) setMapHighlightSide(HighlightSide.NONE);
                });
            }
        });

        // Index 2 is the left/right tab. Leaving it removes the glow, and returning restores it
        // only if one of its fields still holds focus. The preview is refreshed because, with
        // multiple schemes off, the tab decides which fields are used.
        tabbedPane.addChangeListener(e -> {
            if (tabbedPane.getSelectedIndex() != 2) {
                setMapHighlightSide(HighlightSide.NONE);
            } else {
                if (leftField.hasFocus()) setMapHighlightSide(HighlightSide.LEFT);
                else if (rightField.hasFocus()) setMapHighlightSide(HighlightSide.RIGHT);
            }
            onInputChanged();
        });

        allowMultipleSchemesCheck.addActionListener(e -> onInputChanged());
        autoSourceCheck.addActionListener(e -> {
            sourceValueField.setEnabled(autoSourceCheck.isSelected());
            onInputChanged();
        });
        suggestEvenOddBtn.addActionListener(e -> suggestEvenOddFromAvailableCeps());
        // The swap runs under internalUpdate so the preview is rebuilt once, after both fields
        // have changed.
        swapLeftRightBtn.addActionListener(e -> {
            String tmp = leftField.getText();
            internalUpdate = true;
            leftField.setText(rightField.getText());
            rightField.setText(tmp);
            internalUpdate = false;
            onInputChanged();
        });

        reloadFromSelectionBtn.addActionListener(e -> loadFromCurrentSelection());
        applyBtn.addActionListener(e -> applyChanges());
        // Clears the glow before disposing, the same as the window's close button does.
        closeBtn.addActionListener(e -> {
            cleanupMapHighlight();
            dispose();
        });
    }

    // ======================================================================
    // Eventos de seleção
    // ======================================================================

    @Override
    public void selectionChanged(SelectionChangeEvent event) {
        // Deferred to the event thread before touching Swing components. Only the header, preview
        // and apply button are refreshed; the fields are not reloaded, so typed values survive a
        // selection change until the reload button is pressed.
        SwingUtilities.invokeLater(() -> {
            updateSelectionHeaderOnly();
            repaintMapView();
        });
    }

    // ======================================================================
    // Destaque visual de lados (esquerda/direita)
    // ======================================================================

    private void setMapHighlightSide(HighlightSide side) {
        // The side is stored even when there is no map view, so repaintMapView and paint see the
        // current choice.
        activeHighlightSide = side;
        MapView mapView = getMapView();
        if (mapView == null) {
            return;
        }
        if (side == HighlightSide.NONE) {
            mapView.removeTemporaryLayer(sideGlowPaintable);
        } else {
            // Removing before adding keeps the paintable registered at most once when the side
            // flips directly from LEFT to RIGHT.
            mapView.removeTemporaryLayer(sideGlowPaintable);
            mapView.addTemporaryLayer(sideGlowPaintable);
        }
        mapView.repaint();
    }

    /**
     * Called on every close path. It resets the side and drops the layer so no glow stays on the
     * map after the dialog goes away.
     */
    private void cleanupMapHighlight() {
        activeHighlightSide = HighlightSide.NONE;
        MapView mapView = getMapView();
        if (mapView != null) {
            mapView.removeTemporaryLayer(sideGlowPaintable);
            mapView.repaint();
        }
    }

    /**
     * Repaints only while a glow is shown. The glow is drawn from the live selection and must
     * follow it; nothing of this dialog is drawn otherwise.
     */
    private void repaintMapView() {
        MapView mapView = getMapView();
        if (mapView != null && activeHighlightSide != HighlightSide.NONE) {
            mapView.repaint();
        }
    }

    /**
     * Returns null when there is no map frame or map view; every caller checks for null.
     */
    private static MapView getMapView() {
        return MainApplication.getMap() != null && MainApplication.getMap().mapView != null
                ? MainApplication.getMap().mapView
                : null;
    }

    // ======================================================================
    // Manual / utilitários de interface
    // ======================================================================

    private void openManualPdf() {
        try {
            // Falls back to a notification carrying the address when the desktop cannot browse.
            // Any failure while browsing, including a malformed address, is logged and reported
            // the same way.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(MANUAL_URL));
            } else {
                new Notification("Manual disponível em: " + MANUAL_URL).setIcon(JOptionPane.INFORMATION_MESSAGE).show();
            }
        } catch (Exception ex) {
            Logging.warn("CNEFE 2022: não foi possível abrir o manual em PDF: " + ex.getMessage());
            new Notification("Acesse o manual em: " + MANUAL_URL).setIcon(JOptionPane.INFORMATION_MESSAGE).show();
        }
    }

    // ======================================================================
    // Estado de seleção
    // ======================================================================

    private List<Way> getSelectedEligibleWays() {
        // With no active data set, returns an immutable empty list. Otherwise it returns a fresh
        // list of the selected primitives accepted by isEligibleHighwayWay; the cast relies on
        // that check accepting only Way objects. It is recomputed on every call, so callers always
        // see the current selection.
        DataSet ds = MainApplication.getLayerManager().getActiveDataSet();
        if (ds == null) return Collections.emptyList();
        List<Way> ways = new ArrayList<>();
        for (OsmPrimitive p : ds.getSelected()) {
            if (CnefePostalCodeOrganizerAction.isEligibleHighwayWay(p)) {
                ways.add((Way) p);
            }
        }
        return ways;
    }

    private void updateSelectionHeaderOnly() {
        DataSet ds = MainApplication.getLayerManager().getActiveDataSet();
        // With no data set, the apply button is disabled and the preview is left as it was.
        if (ds == null) {
            selectionStatusLabel.setText("Nenhuma camada de dados ativa.");
            scopeWarningLabel.setVisible(false);
            applyBtn.setEnabled(false);
            return;
        }
        Collection<OsmPrimitive> sel = ds.getSelected();
        List<Way> eligible = getSelectedEligibleWays();
        // Example: 5 selected objects of which 3 are eligible gives ignored = 2, and the warning
        // label is shown.
        int ignored = sel.size() - eligible.size();

        if (eligible.isEmpty()) {
            selectionStatusLabel.setText("Nenhuma via (highway=*) selecionada.");
        } else if (eligible.size() == 1) {
            String name = eligible.get(0).get("name");
            selectionStatusLabel.setText("1 via selecionada" + (name != null ? " (" + name + ")" : "") + ".");
        } else {
            selectionStatusLabel.setText(eligible.size() + " vias selecionadas.");
        }

        if (ignored > 0) {
            scopeWarningLabel.setText("Ignorando " + ignored + " objeto(s) selecionado(s) que não são vias highway=*.");
            scopeWarningLabel.setVisible(true);
        } else {
            scopeWarningLabel.setVisible(false);
        }

        // Refreshed here because the apply button's enabled state depends on the selection as well
        // as the fields.
        refreshPreviewAndApplyState();
    }

    /**
     * Replaces all five fields with the union of tag values across the eligible ways. With no
     * eligible way, the fields keep their current text.
     */
    private void loadFromCurrentSelection() {
        updateSelectionHeaderOnly();
        List<Way> eligible = getSelectedEligibleWays();
        if (eligible.isEmpty()) return;

        // Linked sets keep first-seen order and drop repeats. Ways with postal_code
        // "96501-466;96501-332" and "96501-332" yield "96501-466;96501-332". Values are copied
        // raw; formatting happens only when the tag map is built.
        Set<String> general = new LinkedHashSet<>();
        Set<String> even = new LinkedHashSet<>();
        Set<String> odd = new LinkedHashSet<>();
        Set<String> left = new LinkedHashSet<>();
        Set<String> right = new LinkedHashSet<>();
        String source = null;

        for (Way w : eligible) {
            general.addAll(splitRawTokens(w.get(KEY_GENERAL)));
            even.addAll(splitRawTokens(w.get(KEY_EVEN)));
            odd.addAll(splitRawTokens(w.get(KEY_ODD)));
            left.addAll(splitRawTokens(w.get(KEY_LEFT)));
            right.addAll(splitRawTokens(w.get(KEY_RIGHT)));
            // The break only leaves the key loop, so each way contributes its first non-blank
            // source:* value. A later way overwrites an earlier one, so the last way with any
            // source wins.
            for (String key : ALL_CEP_KEYS) {
                String s = w.get("source:" + key);
                if (s != null && !s.trim().isEmpty()) {
                    source = s.trim();
                    break;
                }
            }
        }

        internalUpdate = true;
        generalField.setText(String.join(";", general));
        evenField.setText(String.join(";", even));
        oddField.setText(String.join(";", odd));
        leftField.setText(String.join(";", left));
        rightField.setText(String.join(";", right));
        // Without any source tag on the ways, the field resets to the default text.
        sourceValueField.setText(source != null ? source : DEFAULT_SOURCE_VALUE);

        // Counts schemes as buildTargetTagMap does, but on the stored tags. More than one ticks
        // the multiple-schemes box so none of the loaded values is left out of the tag map.
        int activeSchemes = 0;
        if (!general.isEmpty()) activeSchemes++;
        if (!even.isEmpty() || !odd.isEmpty()) activeSchemes++;
        if (!left.isEmpty() || !right.isEmpty()) activeSchemes++;
        allowMultipleSchemesCheck.setSelected(activeSchemes > 1);

        // The tab is switched only when exactly one scheme is present; with none or several, the
        // current tab stays. This still runs under internalUpdate, so the tab listener's refresh
        // is skipped and only the final onInputChanged rebuilds the preview.
        if (activeSchemes == 1) {
            if (!even.isEmpty() || !odd.isEmpty()) tabbedPane.setSelectedIndex(1);
            else if (!left.isEmpty() || !right.isEmpty()) tabbedPane.setSelectedIndex(2);
            else tabbedPane.setSelectedIndex(0);
        }
        internalUpdate = false;
        onInputChanged();
    }

    private void suggestEvenOddFromAvailableCeps() {
        // The pool is built from both side fields. Only when both are empty does it fall back to
        // the postal_code tags on the selected ways, not to the general field's text.
        LinkedHashSet<String> pool = new LinkedHashSet<>();
        pool.addAll(splitRawTokens(evenField.getText()));
        pool.addAll(splitRawTokens(oddField.getText()));
        if (pool.isEmpty()) {
            for (Way w : getSelectedEligibleWays()) {
                pool.addAll(splitRawTokens(w.get(KEY_GENERAL)));
            }
        }
        if (pool.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "Preencha CEPs nos campos Par/Ímpar ou tenha postal_code nas vias "
                    + "selecionadas para sugerir.",
                    "Sem CEPs para sugerir", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        LinkedHashSet<String> even = new LinkedHashSet<>();
        LinkedHashSet<String> odd = new LinkedHashSet<>();
        List<String> warnings = new ArrayList<>();
        for (String cep : pool) {
            // Parity comes from the last digit after stripping non-digits. "96501-466" ends in 6
            // and goes to even; "96501-331" ends in 1 and goes to odd. A token with no digits is
            // dropped from both fields.
            String digits = cep.replaceAll("\\D", "");
            if (digits.isEmpty()) continue;
            // Tokens of exactly eight digits come out as 00000-000. The warnings collected here
            // are discarded, since the preview rebuilt by onInputChanged reports them again.
            String formatted = formatCepForOutput(cep, warnings);
            int lastDigit = Character.digit(digits.charAt(digits.length() - 1), 10);
            if (lastDigit % 2 == 0) even.add(formatted);
            else odd.add(formatted);
        }
        internalUpdate = true;
        evenField.setText(String.join(";", even));
        oddField.setText(String.join(";", odd));
        internalUpdate = false;
        onInputChanged();
    }

    private void onInputChanged() {
        // The single gate for user-driven refreshes; it is skipped while internalUpdate is set.
        if (internalUpdate) return;
        refreshPreviewAndApplyState();
    }

    // ======================================================================
    // Parsing/normalização de CEPs
    // ======================================================================

    private static List<String> splitRawTokens(String text) {
        // Null or blank input gives an immutable empty list. Example: " 96501466 ; ;96501-332"
        // gives ["96501466", "96501-332"]. Empty pieces are dropped, and repeats are kept for
        // callers to merge.
        if (text == null || text.trim().isEmpty()) return Collections.emptyList();
        String[] parts = text.split(";");
        List<String> tokens = new ArrayList<>();
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) tokens.add(trimmed);
        }
        return tokens;
    }

    /**
     * Normalizes one token and appends a format note to warnings for any digit count other than
     * eight. Example: "96.501466" has digits "96501466" and becomes "96501-466". "9650146" has
     * seven digits, gets a warning and is returned trimmed and unchanged. A token with no digits
     * warns with a count of 0.
     */
    private static String formatCepForOutput(String raw, List<String> warnings) {
        String trimmed = raw.trim();
        String digits = trimmed.replaceAll("\\D", "");
        if (digits.length() == 8) {
            String formatted = digits.substring(0, 5) + "-" + digits.substring(5);
            return STRICT_CEP_PATTERN.matcher(formatted).matches() ? formatted : trimmed;
        }
        if (digits.length() < 8) {
            warnings.add("CEP \"" + trimmed + "\" possui menos de 8 dígitos (" + digits.length() + "); será salvo mesmo assim.");
        } else {
            warnings.add("CEP \"" + trimmed + "\" possui " + digits.length() + " dígitos (esperado 8); será salvo mesmo assim.");
        }
        return trimmed;
    }

    /**
     * Returns null for a blank field, so putCepAndSourceIfPresent skips that key. Deduplication
     * runs after formatting, so "96501466;96501-466" collapses to "96501-466".
     */
    private String processField(String text, List<String> warnings) {
        List<String> tokens = splitRawTokens(text);
        if (tokens.isEmpty()) return null;
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String token : tokens) {
            set.add(formatCepForOutput(token, warnings));
        }
        return set.isEmpty() ? null : String.join(";", set);
    }

    // ======================================================================
    // Mapa de tags alvo
    // ======================================================================

    private Map<String, String> buildTargetTagMap(List<String> warnings) {
        // Builds keys in the order general, even, odd, left, right, each followed by its source:*
        // entry when enabled. With multiple schemes off, only the selected tab's fields are
        // parsed, so format warnings from other tabs do not appear.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        boolean allowMultiple = allowMultipleSchemesCheck.isSelected();
        int tab = tabbedPane.getSelectedIndex();
        boolean isGeneral = allowMultiple || tab == 0;
        boolean isEvenOdd = allowMultiple || tab == 1;
        boolean isLeftRight = allowMultiple || tab == 2;

        String general = isGeneral ? processField(generalField.getText(), warnings) : null;
        String even = isEvenOdd ? processField(evenField.getText(), warnings) : null;
        String odd = isEvenOdd ? processField(oddField.getText(), warnings) : null;
        String left = isLeftRight ? processField(leftField.getText(), warnings) : null;
        String right = isLeftRight ? processField(rightField.getText(), warnings) : null;

        int activeSchemes = 0;
        if (general != null) activeSchemes++;
        if (even != null || odd != null) activeSchemes++;
        if (left != null || right != null) activeSchemes++;
        // Updates the warning label as a side effect on every preview refresh and apply. Example:
        // with the box checked and both the general and left fields filled, the count is 2 and the
        // label shows.
        multiSchemeWarningLabel.setVisible(allowMultiple && activeSchemes > 1);

        putCepAndSourceIfPresent(map, KEY_GENERAL, general);
        putCepAndSourceIfPresent(map, KEY_EVEN, even);
        putCepAndSourceIfPresent(map, KEY_ODD, odd);
        putCepAndSourceIfPresent(map, KEY_LEFT, left);
        putCepAndSourceIfPresent(map, KEY_RIGHT, right);
        return map;
    }

    /**
     * Adds nothing for a null or empty value. A cleared field therefore never produces a key, and
     * existing tags of that key on the ways are left untouched.
     */
    private void putCepAndSourceIfPresent(Map<String, String> tags, String key, String value) {
        if (value == null || value.isEmpty()) return;
        tags.put(key, value);
        if (autoSourceCheck.isSelected()) {
            String source = sourceValueField.getText().trim();
            tags.put("source:" + key, source.isEmpty() ? DEFAULT_SOURCE_VALUE : source);
        }
    }

    // ======================================================================
    // Pré-visualização
    // ======================================================================

    private void refreshPreviewAndApplyState() {
        // Rebuilds the whole preview from scratch. It runs on every keystroke and reads only the
        // fields and the selection.
        List<String> warnings = new ArrayList<>();
        Map<String, String> targetTags = buildTargetTagMap(warnings);

        StyledDocument doc = previewPane.getStyledDocument();
        SimpleAttributeSet normalAttrs = new SimpleAttributeSet();
        Color fg = UIManager.getColor("TextPane.foreground");
        StyleConstants.setForeground(normalAttrs, fg != null ? fg : Color.DARK_GRAY);
        SimpleAttributeSet warningAttrs = new SimpleAttributeSet();
        StyleConstants.setForeground(warningAttrs, new Color(195, 25, 25));
        StyleConstants.setBold(warningAttrs, true);

        try {
            doc.remove(0, doc.getLength());

            StringBuilder tagSection = new StringBuilder();
            for (Map.Entry<String, String> e : targetTags.entrySet()) {
                tagSection.append(e.getKey()).append("=").append(e.getValue()).append("\n");
            }
            // The hint appears only when there is neither a tag nor a warning.
            if (targetTags.isEmpty() && warnings.isEmpty()) {
                tagSection.append("(Preencha um campo de CEP para adicionar/atualizar tags sem apagar outras tags da via.)");
            }
            if (tagSection.length() > 0) {
                doc.insertString(doc.getLength(), tagSection.toString(), normalAttrs);
            }

            if (!warnings.isEmpty()) {
                doc.insertString(doc.getLength(), "\nAvisos de formato de CEP:\n", warningAttrs);
                for (String w : warnings) {
                    doc.insertString(doc.getLength(), "• " + w + "\n", warningAttrs);
                }
            }
        } catch (BadLocationException ex) {
            // não deve ocorrer
        }
        // Scrolls back to the top after the text is replaced.
        previewPane.setCaretPosition(0);

        boolean hasWays = !getSelectedEligibleWays().isEmpty();
        // Apply is enabled only with at least one eligible way and at least one tag to write.
        applyBtn.setEnabled(hasWays && !targetTags.isEmpty());
    }

    // ======================================================================
    // Aplicação
    // ======================================================================

    private void applyChanges() {
        // Tags are rebuilt from the fields at click time, with the same rules as the preview,
        // rather than taken from the preview text.
        List<Way> ways = getSelectedEligibleWays();
        if (ways.isEmpty()) return;

        List<String> warnings = new ArrayList<>();
        Map<String, String> targetTags = buildTargetTagMap(warnings);
        if (targetTags.isEmpty()) return;

        List<Command> commands = new ArrayList<>();
        // Creates one command per key, holding only the ways whose current value differs. Example:
        // for three ways where two already have postal_code=96501-466, the command covers only the
        // third. Tags are only set here, never removed.
        for (Map.Entry<String, String> tag : targetTags.entrySet()) {
            String key = tag.getKey();
            String value = tag.getValue();
            List<OsmPrimitive> affected = new ArrayList<>();
            for (Way w : ways) {
                if (!value.equals(w.get(key))) affected.add(w);
            }
            if (!affected.isEmpty()) {
                commands.add(new ChangePropertyCommand(affected, key, value));
            }
        }

        if (commands.isEmpty()) {
            new Notification("As vias selecionadas já possuem exatamente esses valores.")
                    .setIcon(JOptionPane.INFORMATION_MESSAGE)
                    .show();
            return;
        }

        // All commands go in as one SequenceCommand, so a single undo reverts the whole apply.
        UndoRedoHandler.getInstance().add(
                new SequenceCommand("Organizar CEPs (" + ways.size() + " via(s))", commands));

        // Format warnings do not block writing; they are joined with " | " into the notification.
        if (!warnings.isEmpty()) {
            new Notification("CEPs salvos em " + ways.size() + " via(s) com aviso: "
                    + String.join(" | ", warnings))
                    .setIcon(JOptionPane.WARNING_MESSAGE)
                    .show();
        } else {
            new Notification("Tags de CEP atualizadas em " + ways.size() + " via(s).")
                    .setIcon(JOptionPane.INFORMATION_MESSAGE)
                    .show();
        }
    }

    // ======================================================================
    // Camada temporária de "brilho" em um lado da via no mapa
    // ======================================================================

    private final class SideGlowPaintable implements MapViewPaintable {
        /**
         * Redrawn on each map repaint from the current selection and activeHighlightSide, so the
         * layer keeps no state of its own.
         */
        @Override
        public void paint(Graphics2D g, MapView mapView, Bounds bounds) {
            if (activeHighlightSide == HighlightSide.NONE || mapView == null) return;
            List<Way> ways = getSelectedEligibleWays();
            if (ways.isEmpty()) return;

            // Drawing on a copy keeps composite, stroke and hint changes from leaking into other
            // layers; the finally block disposes the copy.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                Color base = activeHighlightSide == HighlightSide.LEFT
                        ? new Color(0, 210, 255)
                        : new Color(255, 190, 0);
                double sign = activeHighlightSide == HighlightSide.LEFT ? -1.0 : 1.0;
                // The offset is in screen pixels, so the glow sits at the same distance from the
                // way at every zoom.
                double offsetPx = 10.0;

                for (Way way : ways) {
                    List<Node> nodes = way.getNodes();
                    if (nodes.size() < 2) continue;

                    Path2D.Double path = new Path2D.Double();
                    boolean started = false;

                    for (int i = 0; i < nodes.size() - 1; i++) {
                        Node a = nodes.get(i);
                        Node b = nodes.get(i + 1);
                        EastNorth ea = a.getEastNorth();
                        EastNorth eb = b.getEastNorth();
                        // Segments with a node lacking coordinates, or shorter than 1e-6 pixels on
                        // screen, are skipped because no direction can be derived from them.
                        if (ea == null || eb == null) continue;

                        Point2D pa = mapView.getPoint2D(ea);
                        Point2D pb = mapView.getPoint2D(eb);
                        double dx = pb.getX() - pa.getX();
                        double dy = pb.getY() - pa.getY();
                        double len = Math.hypot(dx, dy);
                        if (len < 1e-6) continue;

                        // The normal is computed in screen coordinates, where y grows downward.
                        // For RIGHT it is (-dy, dx)/len: a segment drawn eastward with dx=10, dy=0
                        // gives (0, 1), a shift down on screen and to the right of the drawing
                        // direction. LEFT uses the opposite vector, (0, -1).
                        double nx = sign > 0 ? (-dy / len) : (dy / len);
                        double ny = sign > 0 ? (dx / len) : (-dx / len);

                        double ax = pa.getX() + nx * offsetPx;
                        double ay = pa.getY() + ny * offsetPx;
                        double bx = pb.getX() + nx * offsetPx;
                        double by = pb.getY() + ny * offsetPx;

                        // The path starts at the first usable offset point. Each later segment
                        // connects to it with a straight line from the previous offset end, which
                        // bridges the gap at bends.
                        if (!started) {
                            path.moveTo(ax, ay);
                            started = true;
                        } else {
                            path.lineTo(ax, ay);
                        }
                        path.lineTo(bx, by);
                    }
                    // A way with no usable segment draws nothing.
                    if (!started) continue;

                    // Four strokes, from wide and faint to narrow and nearly opaque, are drawn in
                    // that order to build a soft glow around a sharp core line.
                    float[] widths = {18f, 11f, 6f, 2.5f};
                    float[] alphas = {0.14f, 0.28f, 0.55f, 0.95f};
                    for (int i = 0; i < widths.length; i++) {
                        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alphas[i]));
                        g2.setColor(base);
                        g2.setStroke(new BasicStroke(widths[i], BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                        g2.draw(path);
                    }
                }
            } finally {
                g2.dispose();
            }
        }
    }
}
