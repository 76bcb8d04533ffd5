package org.openstreetmap.josm.plugins.cnefe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openstreetmap.josm.actions.AutoScaleAction;
import org.openstreetmap.josm.command.ChangePropertyCommand;
import org.openstreetmap.josm.command.Command;
import org.openstreetmap.josm.command.SequenceCommand;
import org.openstreetmap.josm.data.UndoRedoHandler;
import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.data.osm.OsmPrimitive;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.Notification;
import org.openstreetmap.josm.tools.Logging;

public class CnefeNameOrganizerDialog extends JDialog {

    private static final List<String> NAME_TAGS = CnefeNameOrganizerAction.NAME_TAGS;

    private static final String CARD_DRAG_PREFIX = "CNEFE_NAME_CARD" + '\u0000';

    private static final String DRAG_SEP = "" + '\u0000';

    private static final Pattern STREET_PREFIX_PATTERN = Pattern.compile(
            "^(rua|r\\.?|avenida|av\\.?|travessa|tv\\.?|alameda|al\\.?|rodovia|rod\\.?|estrada|est\\.?|"
                    + "pra[cç]a|p[cç]\\.?|largo|lg\\.?|beco|viela|servid[aã]o|via|rampa|passagem)\\b.*",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    private static final Color DUP_BG      = new Color(0xFF, 0xF3, 0xCD);
    private static final Color DUP_BORDER  = new Color(0xE6, 0xA1, 0x00);
    private static final Color STREET_BG   = new Color(0xE3, 0xF2, 0xFD);
    private static final Color STREET_BORDER = new Color(0x15, 0x65, 0xC0);
    private static final Color NAME_EMPTY_BG = new Color(0xFF, 0xEB, 0xEE);
    private static final Color NAME_EMPTY_BORDER = new Color(0xD3, 0x2F, 0x2F);
    private static final Color NORMAL_BG   = Color.WHITE;
    private static final Color NORMAL_BORDER = new Color(0x9B, 0xB2, 0xCD);

    private final List<OsmPrimitive> primitives;
    private OsmPrimitive referencePrimitive;

    private final CnefeNameOrganizerAction.ScopeType scope;

    private final Map<String, List<String>> tagValues = new LinkedHashMap<>();

    private final Map<String, JPanel>      sectionPanels        = new LinkedHashMap<>();
    private final Map<String, JLabel>      sectionStatusLabels  = new LinkedHashMap<>();
    private final Map<String, JPanel>      sectionCardContainers = new LinkedHashMap<>();
    private final Map<String, JTextField>  sectionAddFields     = new LinkedHashMap<>();

    private JLabel  lblHeaderInfo;
    private JTextField activeManualNameField;
    private JLabel  lblDuplicateSummary;
    private JButton btnApply;

    public CnefeNameOrganizerDialog(List<OsmPrimitive> selectedPrimitives, CnefeNameOrganizerAction.ScopeType scope) {
        super(MainApplication.getMainFrame(), "CNEFE 2022 - Organizador de Nomes", false);
        this.primitives = new ArrayList<>(selectedPrimitives);
        this.referencePrimitive = this.primitives.get(0);
        this.scope = scope;
        loadInitialValuesFromPrimitive();

        setSize(680, 620);
        setMinimumSize(new Dimension(500, 440));
        setLocationRelativeTo(MainApplication.getMainFrame());

        initUI();
        rebuildAllSections();
    }

    private void loadInitialValuesFromPrimitive() {
        tagValues.clear();

        for (String tag : NAME_TAGS) {
            List<String> values = splitSemicolonValuesKeepDuplicates(referencePrimitive.get(tag));

            if ("name".equals(tag) && values.size() > 1) {
                String singleName = values.get(0);
                List<String> altNameValues = new ArrayList<>(values.subList(1, values.size()));
                tagValues.put("name", new ArrayList<>(Collections.singletonList(singleName)));
                tagValues.computeIfAbsent("alt_name", key -> new ArrayList<>()).addAll(altNameValues);
            } else {
                tagValues.computeIfAbsent(tag, key -> new ArrayList<>()).addAll(values);
            }
        }
    }

    /**
     * Atualiza o texto do cabeçalho com o escopo, o objeto de referência (ou a quantidade
     * de objetos selecionados) e o nome atual do objeto de referência.
     */
    private void refreshHeaderInfoText() {
        if (lblHeaderInfo == null) {
            return;
        }

        String scopeLabel = (scope == CnefeNameOrganizerAction.ScopeType.STREETS_HIGHWAY)
                ? "Ruas (type:way highway=*)"
                : "Lugares (place=*)";

        String headerText;
        if (primitives.size() == 1) {
            String displayedName = referencePrimitive.get("name");
            headerText = String.format(
                "%s — %s #%d%s",
                scopeLabel,
                referencePrimitive.getType().getAPIName(),
                referencePrimitive.getId(),
                (displayedName != null && !displayedName.isBlank()) ? " — \"" + displayedName + "\"" : ""
            );
        } else {
            String displayedName = referencePrimitive.get("name");
            headerText = String.format(
                "%s — %d objetos selecionados%s",
                scopeLabel,
                primitives.size(),
                (displayedName != null && !displayedName.isBlank()) ? " — \"" + displayedName + "\"" : ""
            );
        }
        lblHeaderInfo.setText(headerText);
    }

    private static List<String> splitSemicolonValuesKeepDuplicates(String value) {
        List<String> result = new ArrayList<>();

        if (value == null || value.trim().isEmpty()) {
            return result;
        }

        String[] parts = value.split(";");
        for (String part : parts) {
            String trimmedPart = part.trim();
            if (!trimmedPart.isEmpty()) {
                result.add(trimmedPart);
            }
        }

        return result;
    }

    private static String joinSemicolonValues(List<String> values) {
        if (values == null || values.isEmpty()) {
            return null;
        }

        List<String> cleanedValues = new ArrayList<>();
        for (String value : values) {
            if (value == null) {
                continue;
            }

            String trimmedValue = value.trim();
            if (trimmedValue.isEmpty()) {
                continue;
            }

            if (!cleanedValues.contains(trimmedValue)) {
                cleanedValues.add(trimmedValue);
            }
        }

        if (cleanedValues.isEmpty()) {
            return null;
        }

        return String.join(";", cleanedValues);
    }

    /**
     * Normaliza um valor para comparação de duplicidade: colapsa espaços múltiplos,
     * remove espaços nas bordas e baixa tudo para lowercase. Usado na detecção de
     * duplicados dos cards e no resumo do topo.
     */
    private static String normalizeForDuplicateCheck(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
    }

    private static boolean isStreetName(String value) {
        if (value == null) {
            return false;
        }
        String clean = value.replaceAll("\\s+", " ").trim();
        if (clean.isEmpty()) {
            return false;
        }
        return STREET_PREFIX_PATTERN.matcher(clean).matches();
    }

    private String getEffectivePrimaryName() {
        List<String> nameValues = tagValues.get("name");
        if (nameValues != null && !nameValues.isEmpty()) {
            String first = nameValues.get(0);
            if (first != null && !first.trim().isEmpty()) {
                return first.trim();
            }
        }
        if (activeManualNameField != null) {
            String draft = activeManualNameField.getText().trim();
            if (!draft.isEmpty()) {
                return draft;
            }
        }
        return "";
    }

    private boolean isNameTagEmpty() {
        return getEffectivePrimaryName().isEmpty();
    }

    /** Habilita/desabilita Aplicar com base em name e atualiza o visual da seção 'name' e o resumo. */
    private void syncDraftNameState() {
        boolean nameEmpty = isNameTagEmpty();
        if (btnApply != null) {
            btnApply.setEnabled(!nameEmpty);
            btnApply.setToolTipText(nameEmpty
                    ? "Preencha a tag 'name' para habilitar Aplicar"
                    : "Aplicar alterações");
        }

        JPanel namePanel = sectionPanels.get("name");
        JLabel nameStatus = sectionStatusLabels.get("name");

        if (namePanel != null) {
            if (nameEmpty) {
                namePanel.setBackground(NAME_EMPTY_BG);
                namePanel.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(NAME_EMPTY_BORDER, 2),
                        BorderFactory.createEmptyBorder(4, 6, 4, 6)));
            } else {
                namePanel.setBackground(new Color(0xF4, 0xF9, 0xFF));
                namePanel.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(new Color(0x21, 0x96, 0xF3), 2),
                        BorderFactory.createEmptyBorder(4, 6, 4, 6)));
            }
        }

        if (nameStatus != null) {
            if (nameEmpty) {
                nameStatus.setText("(vazio — obrigatório)");
                nameStatus.setForeground(NAME_EMPTY_BORDER);
                nameStatus.setFont(nameStatus.getFont().deriveFont(Font.BOLD, 10.5f));
            } else {
                nameStatus.setText("(obrigatório, máx. 1)");
                nameStatus.setForeground(new Color(0x64, 0x64, 0x64));
                nameStatus.setFont(nameStatus.getFont().deriveFont(Font.ITALIC, 10.5f));
            }
        }

        updateSummaryBanner();
    }

    /** Atualiza só o resumo do topo (duplicados combinados com o estado da name). */
    private void updateSummaryBanner() {
        if (lblDuplicateSummary == null) {
            return;
        }

        boolean nameEmpty = isNameTagEmpty();
        Set<String> duplicates = findDuplicateNormalizedValues();
        List<String> summaryParts = new ArrayList<>();

        if (nameEmpty) {
            summaryParts.add("⚠ 'name' está vazio (Aplicar desativado)");
        }
        if (!duplicates.isEmpty()) {
            summaryParts.add("⚠ " + duplicates.size() + " nome(s) duplicado(s)");
        }

        lblDuplicateSummary.setText(summaryParts.isEmpty() ? " " : String.join("  |  ", summaryParts));
    }

    private Set<String> findDuplicateNormalizedValues() {
        Map<String, Integer> occurrences = new HashMap<>();

        for (String tag : NAME_TAGS) {
            for (String value : tagValues.getOrDefault(tag, Collections.emptyList())) {
                String normalized = normalizeForDuplicateCheck(value);
                if (normalized.isEmpty()) {
                    continue;
                }
                occurrences.put(normalized, occurrences.getOrDefault(normalized, 0) + 1);
            }
        }

        Set<String> duplicates = new HashSet<>();
        for (Map.Entry<String, Integer> entry : occurrences.entrySet()) {
            if (entry.getValue() > 1) {
                duplicates.add(entry.getKey());
            }
        }
        return duplicates;
    }

    private void initUI() {
        setLayout(new BorderLayout(4, 4));

        // ── Cabeçalho ──────────────────────────────────────────────────────────
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.Y_AXIS));
        headerPanel.setBorder(BorderFactory.createEmptyBorder(6, 10, 2, 10));

        lblHeaderInfo = new JLabel(" ");
        lblHeaderInfo.setFont(lblHeaderInfo.getFont().deriveFont(Font.BOLD, 12.5f));
        lblHeaderInfo.setAlignmentX(Component.LEFT_ALIGNMENT);
        refreshHeaderInfoText();

        JLabel lblHint = new JLabel(
                "Edite direto no card ou arraste pela alça (⠿) para outra tag. " +
                "\"name\" é obrigatório e aceita 1 valor.");
        lblHint.setFont(lblHint.getFont().deriveFont(Font.PLAIN, 11f));
        lblHint.setForeground(new Color(0x55, 0x55, 0x55));
        lblHint.setAlignmentX(Component.LEFT_ALIGNMENT);

        lblDuplicateSummary = new JLabel(" ");
        lblDuplicateSummary.setFont(lblDuplicateSummary.getFont().deriveFont(Font.BOLD, 11f));
        lblDuplicateSummary.setForeground(new Color(0xAF, 0x69, 0x00));
        lblDuplicateSummary.setAlignmentX(Component.LEFT_ALIGNMENT);

        headerPanel.add(lblHeaderInfo);
        headerPanel.add(lblHint);
        headerPanel.add(lblDuplicateSummary);
        add(headerPanel, BorderLayout.NORTH);

        // ── Seções de tags ──────────────────────────────────────────────────────
        JPanel sectionsPanel = new JPanel();
        sectionsPanel.setLayout(new BoxLayout(sectionsPanel, BoxLayout.Y_AXIS));
        sectionsPanel.setBorder(BorderFactory.createEmptyBorder(2, 8, 4, 8));

        for (int i = 0; i < NAME_TAGS.size(); i++) {
            JPanel section = buildTagSection(NAME_TAGS.get(i));
            section.setAlignmentX(Component.LEFT_ALIGNMENT);
            sectionsPanel.add(section);
            if (i < NAME_TAGS.size() - 1) {
                sectionsPanel.add(Box.createRigidArea(new Dimension(0, 5)));
            }
        }

        JScrollPane scrollPane = new JScrollPane(sectionsPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        add(scrollPane, BorderLayout.CENTER);

        // ── Botões ──────────────────────────────────────────────────────────────
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 4));

        JButton btnRestore = new JButton("Restaurar");
        JButton btnCancel  = new JButton("Cancelar");
        btnApply = new JButton("Aplicar");
        btnApply.setBackground(new Color(0x2E, 0x7D, 0x32));
        btnApply.setForeground(Color.WHITE);
        btnApply.setFont(btnApply.getFont().deriveFont(Font.BOLD, 11.5f));

        btnRestore.addActionListener(e -> {
            loadInitialValuesFromPrimitive();
            rebuildAllSections();
        });

        btnCancel.addActionListener(e -> dispose());
        btnApply.addActionListener(e -> applyChangesToPrimitives());

        buttonPanel.add(btnRestore);
        buttonPanel.add(btnCancel);
        buttonPanel.add(btnApply);

        add(buttonPanel, BorderLayout.SOUTH);
    }

    private JPanel buildTagSection(String tag) {
        boolean isName = "name".equals(tag);
        SectionDropTransferHandler dropHandler = new SectionDropTransferHandler(tag);

        JPanel panel = new JPanel(new BorderLayout(4, 3));
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(isName ? new Color(0x21, 0x96, 0xF3) : new Color(0xC3, 0xC3, 0xC3), isName ? 2 : 1),
                BorderFactory.createEmptyBorder(4, 6, 4, 6)));
        panel.setBackground(isName ? new Color(0xF4, 0xF9, 0xFF) : new Color(0xFA, 0xFA, 0xFA));
        panel.setTransferHandler(dropHandler);
        sectionPanels.put(tag, panel);

        JPanel headerRow = new JPanel(new BorderLayout(4, 0));
        headerRow.setOpaque(false);
        headerRow.setTransferHandler(dropHandler);

        JPanel labelsRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        labelsRow.setOpaque(false);

        JLabel lblTag = new JLabel(tag);
        lblTag.setFont(lblTag.getFont().deriveFont(Font.BOLD, 12f));

        JLabel lblStatus = new JLabel(isName ? "(obrigatório, máx. 1)" : "(múltiplos)");
        lblStatus.setFont(lblStatus.getFont().deriveFont(Font.ITALIC, 10.5f));
        lblStatus.setForeground(new Color(0x64, 0x64, 0x64));
        sectionStatusLabels.put(tag, lblStatus);

        labelsRow.add(lblTag);
        labelsRow.add(lblStatus);

        headerRow.add(labelsRow, BorderLayout.WEST);

        if (isName) {
            JPanel nameActions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
            nameActions.setOpaque(false);

            JButton btnSelectSame = new JButton("Selecionar trechos + zoom");
            btnSelectSame.setFont(btnSelectSame.getFont().deriveFont(11f));
            btnSelectSame.setMargin(new Insets(1, 6, 1, 6));
            btnSelectSame.setToolTipText(
                    "Seleciona apenas os objetos do mesmo tipo com todas as tags de nome idênticas e aproxima o zoom");
            btnSelectSame.addActionListener(e -> selectAllSegmentsWithIdenticalNameTagsAndZoom());

            JButton btnCopyName = new JButton("Copiar nome para a ferramenta web");
            btnCopyName.setFont(btnCopyName.getFont().deriveFont(11f));
            btnCopyName.setMargin(new Insets(1, 6, 1, 6));
            btnCopyName.setToolTipText("Copia o valor atual de 'name' para a área de transferência");
            btnCopyName.addActionListener(e -> copyNameToClipboard());

            nameActions.add(btnSelectSame);
            nameActions.add(btnCopyName);
            headerRow.add(nameActions, BorderLayout.EAST);
        }

        panel.add(headerRow, BorderLayout.NORTH);

        JPanel cardContainer = new JPanel();
        cardContainer.setLayout(new BoxLayout(cardContainer, BoxLayout.Y_AXIS));
        cardContainer.setOpaque(false);
        cardContainer.setTransferHandler(dropHandler);
        sectionCardContainers.put(tag, cardContainer);

        panel.add(cardContainer, BorderLayout.CENTER);

        if (!isName) {
            JPanel addRow = new JPanel(new BorderLayout(4, 0));
            addRow.setOpaque(false);

            JTextField field = new JTextField();
            field.setFont(field.getFont().deriveFont(11.5f));
            field.setToolTipText("Novo valor para " + tag + " (Enter ou +)");
            field.setTransferHandler(new RejectCardDropTextFieldTransferHandler(field.getTransferHandler()));

            field.addActionListener(e -> addValueFromField(tag));

            JButton btnAdd = new JButton("+");
            btnAdd.setFont(btnAdd.getFont().deriveFont(Font.BOLD, 11.5f));
            btnAdd.setMargin(new Insets(1, 7, 1, 7));
            btnAdd.setToolTipText("Adicionar valor em " + tag);
            btnAdd.addActionListener(e -> addValueFromField(tag));

            sectionAddFields.put(tag, field);
            addRow.add(field, BorderLayout.CENTER);
            addRow.add(btnAdd, BorderLayout.EAST);
            panel.add(addRow, BorderLayout.SOUTH);
        }

        return panel;
    }

    private void selectAllSegmentsWithIdenticalNameTagsAndZoom() {
        String currentName = getEffectivePrimaryName();
        if (currentName.isEmpty()) {
            JOptionPane.showMessageDialog(
                    this,
                    "A tag 'name' está vazia no momento.",
                    "Nada para selecionar",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        Map<String, String> identicalTagsToMatch = new LinkedHashMap<>();
        for (String tagKey : NAME_TAGS) {
            if ("name".equals(tagKey)) {
                identicalTagsToMatch.put("name", currentName);
            } else {
                identicalTagsToMatch.put(tagKey, joinSemicolonValues(tagValues.get(tagKey)));
            }
        }

        DataSet dataSet =
                MainApplication.getLayerManager() != null
                        ? MainApplication.getLayerManager().getActiveDataSet()
                        : null;

        if (dataSet == null) {
            JOptionPane.showMessageDialog(
                    this,
                    "Nenhuma camada de dados OSM ativa encontrada.",
                    "CNEFE 2022 - Organizador de Nomes",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        String normalizedCurrentName = CnefeNameOrganizerAction.normalizeTagForComparison(currentName);
        List<OsmPrimitive> exactMatches = new ArrayList<>();
        int sameNameOnly = 0;

        for (OsmPrimitive candidate : dataSet.allPrimitives()) {
            if (candidate == null || candidate.isDeleted()) {
                continue;
            }
            if (!CnefeNameOrganizerAction.matchesSelectionScope(candidate, scope)) {
                continue;
            }

            if (CnefeNameOrganizerAction.hasIdenticalAllNameTags(candidate, identicalTagsToMatch)) {
                exactMatches.add(candidate);
            } else if (Objects.equals(
                    CnefeNameOrganizerAction.normalizeTagForComparison(candidate.get("name")),
                    normalizedCurrentName)) {
                sameNameOnly++;
            }
        }

        if (exactMatches.isEmpty()) {
            String warning = "Nenhum objeto do mesmo tipo possui todas as tags de nome idênticas.";
            if (sameNameOnly > 0) {
                warning += "\n\nAtenção: há " + sameNameOnly
                        + " objeto(s) do mesmo tipo com name=\"" + currentName
                        + "\" que ficaram de fora por terem outras tags de nome diferentes — ajuste manualmente.";
            }
            JOptionPane.showMessageDialog(
                    this, warning, "CNEFE 2022 - Organizador de Nomes", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        dataSet.setSelected(exactMatches);

        primitives.clear();
        primitives.addAll(exactMatches);
        referencePrimitive = exactMatches.get(0);
        refreshHeaderInfoText();

        final StringBuilder notificationHtml = new StringBuilder();
        notificationHtml.append("<b>CNEFE 2022 — Conferência visual</b><br>");
        notificationHtml.append("Selecionados <b>").append(exactMatches.size())
                .append("</b> objeto(s) do mesmo tipo com todas as tags de nome idênticas (<b>name=\"")
                .append(escapeHtml(currentName)).append("\"</b>).<br>");
        notificationHtml.append("Confira visualmente no mapa se todas as geometrias pertencem ao <b>mesmo objeto</b>.");
        if (sameNameOnly > 0) {
            notificationHtml.append("<br><span style='color:#b26a00;'><b>Atenção:</b> ").append(sameNameOnly)
                    .append(" geometria(s) com <b>name=\"").append(escapeHtml(currentName))
                    .append("\"</b> ficaram de fora por terem outras variações de nomes distintas — ajuste manualmente.</span>");
        }

        SwingUtilities.invokeLater(() -> {
            try {
                if (MainApplication.getMap() != null && MainApplication.getMap().mapView != null) {
                    AutoScaleAction.zoomToSelection();
                }
            } catch (Throwable t) {
                Logging.warn("CNEFE 2022: falha ao aproximar para a seleção: " + t.getMessage());
            }

            try {
                new Notification(notificationHtml.toString()).setDuration(9000).show();
            } catch (Throwable ignored) {
            }
        });
    }

    private void addValueFromField(String tag) {
        if ("name".equals(tag)) {
            return;
        }
        JTextField field = sectionAddFields.get(tag);
        if (field == null) {
            return;
        }

        String newValue = field.getText().trim();
        if (newValue.isEmpty()) {
            return;
        }

        assignValueToTag(tag, newValue, null, -1);
        field.setText("");
        rebuildAllSections();
    }

    /**
     * Confirma o texto digitado no campo "name" (vazio). Desde que não esteja vazio, dispara rebuild.
     */
    private void confirmManualPrimaryName() {
        if (activeManualNameField == null) {
            return;
        }
        String newValue = activeManualNameField.getText().trim();
        if (newValue.isEmpty()) {
            return;
        }
        activeManualNameField = null;
        assignValueToTag("name", newValue, null, -1);
        rebuildAllSections();
    }

    /**
     * Atribui um valor a uma tag. Para a tag 'name' só funciona se ela estiver vazia.
     * Drag-and-drop ('name' → 'alt_name') continua permitido mesmo com name já preenchido.
     * Adicionar via campo/Enter para 'name' fica desabilitado (UI cuida).
     */
    private void assignValueToTag(String targetTag, String value, String sourceTag, int sourceIndex) {
        String cleanValue = value != null ? value.trim() : "";
        if (cleanValue.isEmpty()) {
            return;
        }

        if ("name".equals(targetTag)) {
            List<String> nameValues = tagValues.computeIfAbsent("name", key -> new ArrayList<>());
            if (!nameValues.isEmpty() && nameValues.get(0) != null && !nameValues.get(0).trim().isEmpty()) {
                // name já preenchido: recusamos qualquer tentativa de sobrescrever.
                return;
            }
            if (sourceTag != null && sourceIndex >= 0) {
                List<String> sourceValues = tagValues.get(sourceTag);
                if (sourceValues != null && sourceIndex < sourceValues.size()) {
                    sourceValues.remove(sourceIndex);
                }
            }
            nameValues.clear();
            nameValues.add(cleanValue);
            return;
        }

        if (sourceTag != null && sourceIndex >= 0) {
            if (sourceTag.equals(targetTag)) {
                return;
            }
            List<String> sourceValues = tagValues.get(sourceTag);
            if (sourceValues != null && sourceIndex < sourceValues.size()) {
                sourceValues.remove(sourceIndex);
            }
        }

        tagValues.computeIfAbsent(targetTag, key -> new ArrayList<>()).add(cleanValue);
    }

    /**
     * Recria os cards de todas as tags a partir do estado interno, recalcula duplicados,
     * atualiza os rótulos de status e o resumo do topo. Chamado em eventos discretos
     * (add, remove, drag-drop, restore, commit de campo por Enter/focus-out, confirmManualPrimaryName),
     * nunca pelo DocumentListener.
     */
    private void rebuildAllSections() {
        // O campo "name" vazio é recriado abaixo quando necessário; não manter referência antiga.
        activeManualNameField = null;

        boolean nameEmpty = isNameTagEmpty();

        if (btnApply != null) {
            btnApply.setEnabled(!nameEmpty);
            btnApply.setToolTipText(nameEmpty
                    ? "Preencha a tag 'name' para habilitar Aplicar"
                    : "Aplicar alterações");
        }

        Set<String> duplicateValues = findDuplicateNormalizedValues();

        updateSummaryBanner();

        for (String tag : NAME_TAGS) {
            boolean isName = "name".equals(tag);

            JPanel panel = sectionPanels.get(tag);
            JLabel lblStatus = sectionStatusLabels.get(tag);

            // Visual da seção 'name' muda conforme o estado (vazio x preenchido).
            if (panel != null) {
                if (isName && nameEmpty) {
                    panel.setBackground(NAME_EMPTY_BG);
                    panel.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createLineBorder(NAME_EMPTY_BORDER, 2),
                            BorderFactory.createEmptyBorder(4, 6, 4, 6)));
                } else if (isName) {
                    panel.setBackground(new Color(0xF4, 0xF9, 0xFF));
                    panel.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createLineBorder(new Color(0x21, 0x96, 0xF3), 2),
                            BorderFactory.createEmptyBorder(4, 6, 4, 6)));
                } else {
                    panel.setBackground(new Color(0xFA, 0xFA, 0xFA));
                    panel.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createLineBorder(new Color(0xC3, 0xC3, 0xC3), 1),
                            BorderFactory.createEmptyBorder(4, 6, 4, 6)));
                }
            }

            if (lblStatus != null && isName) {
                if (nameEmpty) {
                    lblStatus.setText("(vazio — obrigatório)");
                    lblStatus.setForeground(NAME_EMPTY_BORDER);
                    lblStatus.setFont(lblStatus.getFont().deriveFont(Font.BOLD, 10.5f));
                } else {
                    lblStatus.setText("(obrigatório, máx. 1)");
                    lblStatus.setForeground(new Color(0x64, 0x64, 0x64));
                    lblStatus.setFont(lblStatus.getFont().deriveFont(Font.ITALIC, 10.5f));
                }
            }

            JPanel cardContainer = sectionCardContainers.get(tag);
            if (cardContainer == null) {
                continue;
            }
            cardContainer.removeAll();

            List<String> values = tagValues.getOrDefault(tag, new ArrayList<>());

            if (values.isEmpty()) {
                if (isName) {
                    // Linha única: "Arraste 1 card ou digite:" + campo(vazio) + botão +.
                    // Digitar + Enter/Clique + dispara rebuild; campo some; Aplicar habilita.
                    JPanel nameFallbackRow = new JPanel(new BorderLayout(4, 0));
                    nameFallbackRow.setOpaque(false);
                    nameFallbackRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
                    nameFallbackRow.setAlignmentX(Component.LEFT_ALIGNMENT);
                    nameFallbackRow.setTransferHandler(new SectionDropTransferHandler("name"));

                    JLabel lblFallback = new JLabel("Arraste 1 card ou digite:");
                    lblFallback.setFont(lblFallback.getFont().deriveFont(Font.BOLD, 10.5f));
                    lblFallback.setForeground(NAME_EMPTY_BORDER);
                    lblFallback.setTransferHandler(new SectionDropTransferHandler("name"));

                    JTextField manualNameField = new JTextField();
                    manualNameField.setFont(manualNameField.getFont().deriveFont(11.5f));
                    manualNameField.setToolTipText("Digite o nome para name e clique em + ou pressione Enter");
                    manualNameField.setTransferHandler(
                            new RejectCardDropTextFieldTransferHandler(manualNameField.getTransferHandler()));
                    activeManualNameField = manualNameField;

                    JButton btnAddName = new JButton("+");
                    btnAddName.setFont(btnAddName.getFont().deriveFont(Font.BOLD, 11.5f));
                    btnAddName.setMargin(new Insets(1, 7, 1, 7));
                    btnAddName.setToolTipText("Confirmar valor em name (máx. 1)");
                    btnAddName.addActionListener(e -> confirmManualPrimaryName());

                    // syncDraftNameState() apenas para label + Aplicar.
                    // NÃO chamar rebuildAllSections: reconstruiria campos e tiraria o foco.
                    manualNameField.getDocument().addDocumentListener(new DocumentListener() {
                        @Override
                        public void insertUpdate(DocumentEvent e) {
                            syncDraftNameState();
                        }

                        @Override
                        public void removeUpdate(DocumentEvent e) {
                            syncDraftNameState();
                        }

                        @Override
                        public void changedUpdate(DocumentEvent e) {
                            syncDraftNameState();
                        }
                    });

                    // Quando preenchido, Enter ou clique em + confirma o nome e dispara rebuild.
                    manualNameField.addActionListener(e -> confirmManualPrimaryName());
                    manualNameField.addFocusListener(new FocusAdapter() {
                        @Override
                        public void focusLost(FocusEvent e) {
                            // Mudar o foco para o próprio "+" não dispara confirmação aqui;
                            // a ação do botão cuida disso.
                            if (e.getOppositeComponent() == btnAddName) {
                                return;
                            }
                            if (!manualNameField.getText().trim().isEmpty()) {
                                confirmManualPrimaryName();
                            }
                        }
                    });

                    nameFallbackRow.add(lblFallback, BorderLayout.WEST);
                    nameFallbackRow.add(manualNameField, BorderLayout.CENTER);
                    nameFallbackRow.add(btnAddName, BorderLayout.EAST);
                    cardContainer.add(nameFallbackRow);
                } else {
                    JLabel lblEmpty = new JLabel("Vazio");
                    lblEmpty.setFont(lblEmpty.getFont().deriveFont(Font.ITALIC, 10.5f));
                    lblEmpty.setForeground(new Color(0x91, 0x91, 0x91));
                    lblEmpty.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
                    lblEmpty.setAlignmentX(Component.LEFT_ALIGNMENT);
                    lblEmpty.setTransferHandler(new SectionDropTransferHandler(tag));
                    cardContainer.add(lblEmpty);
                }
            } else {
                for (int i = 0; i < values.size(); i++) {
                    String value = values.get(i);
                    boolean isDuplicate = duplicateValues.contains(normalizeForDuplicateCheck(value));
                    boolean isStreet = isStreetName(value);

                    JPanel card = createInlineEditableCard(tag, i, value, isDuplicate, isStreet);
                    cardContainer.add(card);

                    if (i < values.size() - 1) {
                        cardContainer.add(Box.createRigidArea(new Dimension(0, 3)));
                    }
                }
            }

            cardContainer.revalidate();
            cardContainer.repaint();
        }
    }

    /**
     * Monta um card onde o valor é um JTextField inline, editável direto. Aplica o commit em
     * focus-lost OU Enter. Se o texto ficar vazio, remove o item da lista (equivale a "×").
     */
    private JPanel createInlineEditableCard(String tag, int index, String value, boolean isDuplicate, boolean isStreet) {
        SectionDropTransferHandler dropHandler = new SectionDropTransferHandler(tag);

        Color bgColor     = isDuplicate ? DUP_BG : (isStreet ? STREET_BG : NORMAL_BG);
        Color borderColor = isDuplicate ? DUP_BORDER : (isStreet ? STREET_BORDER : NORMAL_BORDER);
        int   borderWidth = (isDuplicate || isStreet) ? 2 : 1;

        JPanel card = new JPanel(new BorderLayout(4, 0));
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(borderColor, borderWidth),
                BorderFactory.createEmptyBorder(2, 5, 2, 4)));
        card.setBackground(bgColor);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, isStreet ? 32 : 28));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel dragHandle = new JLabel("⠿");
        dragHandle.setFont(dragHandle.getFont().deriveFont(Font.BOLD, 13f));
        dragHandle.setForeground(new Color(0x5F, 0x5F, 0x5F));
        dragHandle.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        dragHandle.setToolTipText("Arraste para mover este card para outra tag");

        JTextField editField = new JTextField(value);
        editField.setFont(editField.getFont().deriveFont(isStreet ? Font.BOLD : Font.PLAIN, isStreet ? 12.5f : 11.5f));
        editField.setForeground(isStreet ? new Color(0x0D, 0x47, 0xA1) : new Color(0x21, 0x21, 0x21));
        editField.setBackground(bgColor);
        editField.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
        editField.setTransferHandler(new RejectCardDropTextFieldTransferHandler(editField.getTransferHandler()));
        editField.setToolTipText(isDuplicate
                ? "Nome duplicado! Edite aqui ou remova."
                : (isStreet ? "Logradouro em destaque — edite aqui" : "Edite diretamente aqui"));

        Runnable commitEdit = () -> {
            List<String> selValues = tagValues.get(tag);
            if (selValues == null || index < 0 || index >= selValues.size()) {
                return;
            }
            String newValue = editField.getText().trim();
            if (newValue.isEmpty()) {
                selValues.remove(index);
                SwingUtilities.invokeLater(this::rebuildAllSections);
                return;
            }
            if (!newValue.equals(selValues.get(index))) {
                selValues.set(index, newValue);
                SwingUtilities.invokeLater(this::rebuildAllSections);
            }
        };

        editField.addActionListener(e -> commitEdit.run());
        editField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitEdit.run();
            }
        });

        JPanel actionsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 0));
        actionsPanel.setOpaque(false);

        if (isDuplicate) {
            JLabel badge = new JLabel("⚠ Duplicado");
            badge.setFont(badge.getFont().deriveFont(Font.BOLD, 10f));
            badge.setForeground(new Color(0xA5, 0x5F, 0x00));
            actionsPanel.add(badge);
        }

        JButton btnRemove = new JButton("×");
        btnRemove.setFont(btnRemove.getFont().deriveFont(Font.BOLD, 11f));
        btnRemove.setMargin(new Insets(0, 5, 0, 5));
        btnRemove.setForeground(new Color(0xB4, 0x1E, 0x1E));
        btnRemove.setToolTipText("Remover");
        btnRemove.addActionListener(e -> {
            List<String> selValues = tagValues.get(tag);
            if (selValues != null && index >= 0 && index < selValues.size()) {
                selValues.remove(index);
                rebuildAllSections();
            }
        });
        actionsPanel.add(btnRemove);

        // A alça ⠿ é a origem do drag: quando o usuário clica e arrasta mais de 3px,
        // exportamos via exportAsDrag com MOVE.
        dragHandle.setTransferHandler(new CardDragTransferHandler(tag, index, value));

        // O card inteiro recebe o drop de outros cards.
        card.setTransferHandler(dropHandler);

        MouseAdapter dragStart = new MouseAdapter() {
            private Point pressPoint;

            @Override
            public void mousePressed(MouseEvent e) {
                pressPoint = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (pressPoint == null) {
                    return;
                }
                if (pressPoint.distance(e.getPoint()) > 3) {
                    JComponent src = (JComponent) e.getSource();
                    TransferHandler th = src.getTransferHandler();
                    if (th != null) {
                        th.exportAsDrag(src, e, TransferHandler.MOVE);
                        pressPoint = null;
                    }
                }
            }
        };
        dragHandle.addMouseListener(dragStart);
        dragHandle.addMouseMotionListener(dragStart);

        card.add(dragHandle, BorderLayout.WEST);
        card.add(editField, BorderLayout.CENTER);
        card.add(actionsPanel, BorderLayout.EAST);
        return card;
    }

    private void copyNameToClipboard() {
        String currentName = getEffectivePrimaryName();

        if (currentName.isEmpty()) {
            JOptionPane.showMessageDialog(
                    this,
                    "A tag 'name' está vazia no momento.",
                    "Nada para copiar",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        StringSelection selection = new StringSelection(currentName);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);

        try {
            new Notification(
                    "<b>CNEFE 2022</b><br>"
                            + "Nome copiado para a área de transferência: <b>"
                            + escapeHtml(currentName)
                            + "</b>")
                    .setDuration(3000)
                    .show();
        } catch (Throwable ignored) {
        }
    }

    private static String escapeHtml(String input) {
        return input.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void applyChangesToPrimitives() {
        // Promove o texto pendente do campo manual de 'name' antes de validar.
        if (activeManualNameField != null) {
            String pending = activeManualNameField.getText().trim();
            if (!pending.isEmpty()) {
                activeManualNameField = null;
                assignValueToTag("name", pending, null, -1);
            }
        }

        if (isNameTagEmpty()) {
            // Sem 'name' nada é aplicado; apenas atualiza a tela.
            rebuildAllSections();
            return;
        }

        List<Command> commands = new ArrayList<>();

        for (OsmPrimitive primitive : primitives) {
            for (String tag : NAME_TAGS) {
                List<String> selectedValues = tagValues.getOrDefault(tag, new ArrayList<>());

                if ("name".equals(tag) && selectedValues.size() > 1) {
                    selectedValues = selectedValues.subList(0, 1);
                }

                String newValue = joinSemicolonValues(selectedValues);
                String oldValue = primitive.get(tag);

                boolean changed = (newValue == null && oldValue != null)
                        || (newValue != null && !newValue.equals(oldValue));

                if (changed) {
                    commands.add(new ChangePropertyCommand(primitive, tag, newValue));
                }
            }
        }

        if (!commands.isEmpty()) {
            String commandName;
            if (primitives.size() == 1) {
                commandName = String.format(
                    "CNEFE: Organizar nomes de %s #%d",
                    referencePrimitive.getType().getAPIName(),
                    referencePrimitive.getId()
                );
            } else {
                commandName = String.format(
                    "CNEFE: Organizar nomes de %d objetos",
                    primitives.size()
                );
            }

            SequenceCommand sequenceCommand = new SequenceCommand(commandName, commands);
            UndoRedoHandler.getInstance().add(sequenceCommand);
        }

        dispose();
    }

    /**
     * Reconhece o payload customizado emitido por {@link CardDragTransferHandler}. Usado pelas
     * zonas de drop das seções e por {@link RejectCardDropTextFieldTransferHandler}, que embrulha
     * o handler nativo dos campos de texto.
     */
    private static boolean isCardPayload(TransferHandler.TransferSupport support) {
        if (!support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            return false;
        }
        try {
            Transferable t = support.getTransferable();
            Object data = t.getTransferData(DataFlavor.stringFlavor);
            return data instanceof String && ((String) data).startsWith(CARD_DRAG_PREFIX);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Bloqueia a absorção de card-payload por campo texto do diálogo, mas continua permitindo
     * cópia de/para texto real (delegando para o handler nativo do Swing). Evita que arrastar
     * o card caia no campo de adicionar/edição e insira o payload do card no conteúdo dele.
     */
    private static final class RejectCardDropTextFieldTransferHandler extends TransferHandler {
        private final TransferHandler delegate;

        RejectCardDropTextFieldTransferHandler(TransferHandler delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean canImport(TransferHandler.TransferSupport support) {
            if (isCardPayload(support)) {
                return false;
            }
            return delegate != null && delegate.canImport(support);
        }

        @Override
        public boolean importData(TransferHandler.TransferSupport support) {
            if (isCardPayload(support)) {
                return false;
            }
            return delegate != null && delegate.importData(support);
        }
    }

    /**
     * Exporter de drag do card, embutido na alça (label ⠿). Produz um payload com
     * tag/index origem + valor. Esse payload é interceptado pelo
     * {@link SectionDropTransferHandler} nas zonas de drop (seções e cards).
     */
    private static final class CardDragTransferHandler extends TransferHandler {
        private final String sourceTag;
        private final int sourceIndex;
        private final String value;

        CardDragTransferHandler(String sourceTag, int sourceIndex, String value) {
            this.sourceTag = sourceTag;
            this.sourceIndex = sourceIndex;
            this.value = value;
        }

        @Override
        public int getSourceActions(JComponent c) {
            return MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            Object payload = CARD_DRAG_PREFIX + sourceTag + DRAG_SEP + sourceIndex + DRAG_SEP + value;
            return new StringSelection((String) payload);
        }
    }

    private final class SectionDropTransferHandler extends TransferHandler {
        private final String targetTag;

        SectionDropTransferHandler(String targetTag) {
            this.targetTag = targetTag;
        }

        @Override
        public boolean canImport(TransferSupport support) {
            if (!isCardPayload(support)) {
                return false;
            }
            // A seção 'name' só aceita drop enquanto estiver vazia — espelho da proteção
            // em assignValueToTag.
            if ("name".equals(targetTag) && !isNameTagEmpty()) {
                return false;
            }
            return true;
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) {
                return false;
            }

            try {
                Transferable t = support.getTransferable();
                String payload = (String) t.getTransferData(DataFlavor.stringFlavor);

                if (payload == null || !payload.startsWith(CARD_DRAG_PREFIX)) {
                    return false;
                }

                String body = payload.substring(CARD_DRAG_PREFIX.length());
                String[] parts = body.split(DRAG_SEP, 3);

                if (parts.length != 3) {
                    return false;
                }

                String sourceTag   = parts[0];
                int    sourceIndex = Integer.parseInt(parts[1]);
                String value       = parts[2];

                assignValueToTag(targetTag, value, sourceTag, sourceIndex);
                rebuildAllSections();
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }
}
