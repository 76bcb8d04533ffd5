/*
 * A modal window that lists the tags of two primitives side by side. It lets the user pick which
 * one keeps the IBGE codes they share, then rewrites the code tag on both. The constructor
 * computes both objects' code sets and their intersection once, and chooses a default target. The
 * two choice buttons change selectedTarget, and three parts read it: the cell renderer,
 * styleSelectionButtons and executeAssignment. Applying builds one ChangePropertyCommand per
 * object and wraps them in a single SequenceCommand. The result is a single undo step, and Cancel
 * closes the window without changing anything.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.openstreetmap.josm.command.ChangePropertyCommand;
import org.openstreetmap.josm.command.SequenceCommand;
import org.openstreetmap.josm.data.UndoRedoHandler;
import org.openstreetmap.josm.data.osm.Node;
import org.openstreetmap.josm.data.osm.OsmPrimitive;
import org.openstreetmap.josm.data.osm.Relation;
import org.openstreetmap.josm.data.osm.Way;
import org.openstreetmap.josm.gui.MainApplication;

/**
 * Diálogo interativo para mesclar/decidir à quem atribuir o identificador de endereço (IBGE:COD_UNICO_ENDERECO)
 * quando dois objetos compartilham o mesmo código.
 */
public class CnefeSplitDialog extends JDialog {
    private final OsmPrimitive obj1;
    private final OsmPrimitive obj2;

    private JTable comparisonTable;
    private DefaultTableModel tableModel;

    private JButton btnChooseObj1;
    private JButton btnChooseObj2;

    /**
     * Read by the cell renderer, by styleSelectionButtons and by executeAssignment; only the two
     * choice buttons change it after construction.
     */
    private int selectedTarget = 1; // 1 para primeiro objeto, 2 para segundo objeto

    /**
     * These sets are computed once in the constructor and are not re-read from the tags while the
     * dialog is open.
     */
    private Set<Long> codes1;
    private Set<Long> codes2;
    private Set<Long> conflictingCodes;

    /** The parts of each code tag that expandIbgeToNumbers leaves as written; applying keeps them. */
    private final List<String> unexpanded1 = new ArrayList<>();
    private final List<String> unexpanded2 = new ArrayList<>();

    /**
     * Construtor principal do diálogo.
     * @param p1 Objeto 1 selecionado.
     * @param p2 Objeto 2 selecionado.
     */
    public CnefeSplitDialog(OsmPrimitive p1, OsmPrimitive p2) {
        super(MainApplication.getMainFrame(), "CNEFE - Resolução de Conflito de Identificadores", true);
        this.obj1 = p1;
        this.obj2 = p2;

        // Expande valores
        this.codes1 = expandIbgeToNumbers(getIbgeValue(obj1), unexpanded1);
        this.codes2 = expandIbgeToNumbers(getIbgeValue(obj2), unexpanded2);

        // Calcula conflitantes
        this.conflictingCodes = new TreeSet<>(codes1);
        this.conflictingCodes.retainAll(codes2);

        // Define o destino preferencial por padrão com base na exclusividade
        if (codes1.equals(conflictingCodes) && !codes2.equals(conflictingCodes)) {
            // Todos de p1 são conflitantes, p2 tem códigos exclusivos
            this.selectedTarget = 1;
        } else if (codes2.equals(conflictingCodes) && !codes1.equals(conflictingCodes)) {
            // Todos de p2 são conflitantes, p1 tem códigos exclusivos
            this.selectedTarget = 2;
        }

        setSize(900, 550);
        setLocationRelativeTo(MainApplication.getMainFrame());
        // selectedTarget must already be set here, because initUI styles the buttons from it.
        // initUI must run before loadData, which fills the tableModel that initUI creates.
        initUI();
        loadData();
    }

    /**
     * Obtém o rótulo legível amigável do tipo da primitiva OSM.
     */
    private String getPrimitiveTypeName(OsmPrimitive p) {
        // Any primitive that is not a node, way or relation gets the generic label.
        if (p instanceof Node) return "Node";
        if (p instanceof Way) return "Way";
        if (p instanceof Relation) return "Relation";
        return "Objeto";
    }

    /**
     * Inicializa os painéis, elementos de layout e tabelas.
     */
    private void initUI() {
        setLayout(new BorderLayout());

        // Painel de Instruções
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        infoPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));

        // Example: conflicts {5,6,7,9} print as "5-7;9". An empty set returns null and uses the
        // fallback text.
        String conflictsText = compactNumbersToIbgeString(conflictingCodes);
        if (conflictsText == null || conflictsText.isEmpty()) conflictsText = "nenhum conflito direto";

        JLabel lblQuestion = new JLabel(String.format("Em qual objeto o identificador único de endereço [%s] deve permanecer?", conflictsText));
        lblQuestion.setFont(lblQuestion.getFont().deriveFont(Font.BOLD, 13f));
        lblQuestion.setAlignmentX(Component.LEFT_ALIGNMENT);
        infoPanel.add(lblQuestion);

        infoPanel.add(Box.createRigidArea(new Dimension(0, 8)));

        JLabel lblInfo = new JLabel("O identificador em comum será mantido no objeto escolhido e removido do outro. Os demais códigos exclusivos de cada objeto serão preservados.");
        lblInfo.setFont(lblInfo.getFont().deriveFont(Font.ITALIC, 12f));
        lblInfo.setAlignmentX(Component.LEFT_ALIGNMENT);
        infoPanel.add(lblInfo);

        add(infoPanel, BorderLayout.NORTH);

        // Cabeçalhos dinâmicos baseados nos tipos reais (Ways, Relations, Nodes)
        String typeName1 = getPrimitiveTypeName(obj1);
        String typeName2 = getPrimitiveTypeName(obj2);

        // HTML markup makes each column header bold and centred, showing the object type and its
        // id.
        String header1 = String.format("<html><center><b>%s #%d</b></center></html>", typeName1, obj1.getId());
        String header2 = String.format("<html><center><b>%s #%d</b></center></html>", typeName2, obj2.getId());

        String[] columns = {"Tag / Propriedade", header1, header2};
        tableModel = new DefaultTableModel(columns, 0) {
            // Every cell is read-only, so the table only displays values.
            @Override public boolean isCellEditable(int row, int col) { return false; }
        };
        comparisonTable = new JTable(tableModel);
        comparisonTable.setRowHeight(28);
        comparisonTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // The renderer component is shared across cells, so every unselected cell gets a
                // background set. Otherwise the green of the chosen column would carry over into
                // other cells.
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Selected rows keep the table's own selection colours.
                if (!isSelected) {
                    // Cores para marcar a coluna selecionada para herdar o ID
                    if (column == 1 && selectedTarget == 1) {
                        c.setBackground(new Color(235, 247, 235)); // Cores claras verdes
                    } else if (column == 2 && selectedTarget == 2) {
                        c.setBackground(new Color(235, 247, 235));
                    } else {
                        c.setBackground(table.getBackground());
                    }
                }
                return c;
            }
        });

        JScrollPane scrollPane = new JScrollPane(comparisonTable);

        // Painel de Escolha Central
        JPanel choicePanel = new JPanel(new GridLayout(1, 2, 10, 0));
        choicePanel.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));

        btnChooseObj1 = new JButton(String.format("Manter ID no %s #%d", typeName1, obj1.getId()));
        btnChooseObj2 = new JButton(String.format("Manter ID no %s #%d", typeName2, obj2.getId()));

        styleSelectionButtons();

        btnChooseObj1.addActionListener(e -> {
            selectedTarget = 1;
            styleSelectionButtons();
            // The repaint makes the renderer recolour the newly chosen column.
            comparisonTable.repaint();
        });

        btnChooseObj2.addActionListener(e -> {
            selectedTarget = 2;
            styleSelectionButtons();
            comparisonTable.repaint();
        });

        choicePanel.add(btnChooseObj1);
        choicePanel.add(btnChooseObj2);

        // Container do grid central
        JPanel centerContainer = new JPanel(new BorderLayout());
        centerContainer.setBorder(BorderFactory.createTitledBorder(" Comparação Detalhada e Escolha de Destino "));
        centerContainer.add(choicePanel, BorderLayout.NORTH);
        centerContainer.add(scrollPane, BorderLayout.CENTER);

        add(centerContainer, BorderLayout.CENTER);

        // Painel Inferior de Botões Finais
        JPanel footerPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnApply = new JButton("Aplicar Alterações");
        JButton btnCancel = new JButton("Cancelar / Não sei");

        btnApply.setBackground(new Color(60, 140, 60));
        btnApply.setForeground(Color.WHITE);

        btnApply.addActionListener(e -> executeAssignment());
        // Closing here adds no command, so the tags stay as they were.
        btnCancel.addActionListener(e -> dispose());

        footerPanel.add(btnApply);
        footerPanel.add(btnCancel);
        add(footerPanel, BorderLayout.SOUTH);
    }

    /**
     * Atualiza as propriedades de clique ativo entre os dois nós/caminhos/relações.
     */
    private void styleSelectionButtons() {
        String typeName1 = getPrimitiveTypeName(obj1);
        String typeName2 = getPrimitiveTypeName(obj2);

        // Both buttons are rewritten on every call, so exactly one carries the marker and bold
        // font. A null background makes the other inherit its parent's colour.
        if (selectedTarget == 1) {
            btnChooseObj1.setText(String.format("▶ [ SELECIONADO ] Manter ID no %s #%d", typeName1, obj1.getId()));
            btnChooseObj1.setFont(btnChooseObj1.getFont().deriveFont(Font.BOLD));
            btnChooseObj1.setBackground(new Color(220, 240, 220));

            btnChooseObj2.setText(String.format("Manter ID no %s #%d", typeName2, obj2.getId()));
            btnChooseObj2.setFont(btnChooseObj2.getFont().deriveFont(Font.PLAIN));
            btnChooseObj2.setBackground(null);
        } else {
            btnChooseObj1.setText(String.format("Manter ID no %s #%d", typeName1, obj1.getId()));
            btnChooseObj1.setFont(btnChooseObj1.getFont().deriveFont(Font.PLAIN));
            btnChooseObj1.setBackground(null);

            btnChooseObj2.setText(String.format("▶ [ SELECIONADO ] Manter ID no %s #%d", typeName2, obj2.getId()));
            btnChooseObj2.setFont(btnChooseObj2.getFont().deriveFont(Font.BOLD));
            btnChooseObj2.setBackground(new Color(220, 240, 220));
        }
    }

    private String getIbgeValue(OsmPrimitive p) {
        String val = p.get("IBGE:COD_UNICO_ENDERECO");
        if (val == null || val.trim().isEmpty()) {
            val = p.get("IBGE:CODIGO_UNICO_ENDERECO");
        }
        return val != null ? val : "";
    }

    /** The key that getIbgeValue reads the codes from. */
    private String getIbgeKey(OsmPrimitive p) {
        String val = p.get("IBGE:COD_UNICO_ENDERECO");
        boolean useLong = (val == null || val.trim().isEmpty()) && p.hasKey("IBGE:CODIGO_UNICO_ENDERECO");
        return useLong ? "IBGE:CODIGO_UNICO_ENDERECO" : "IBGE:COD_UNICO_ENDERECO";
    }

    /**
     * Popula a grade com todas as tags dos dois objetos.
     */
    private void loadData() {
        // Clears any rows first, so the table holds each key only once.
        tableModel.setRowCount(0);

        // The TreeSet holds the union of both key sets, sorted, so each tag appears once. A key
        // missing on one object shows as an empty cell.
        Set<String> allKeys = new TreeSet<>();
        allKeys.addAll(obj1.keySet());
        allKeys.addAll(obj2.keySet());

        for (String key : allKeys) {
            String val1 = obj1.get(key);
            String val2 = obj2.get(key);
            tableModel.addRow(new Object[]{
                    key,
                    val1 != null ? val1 : "",
                    val2 != null ? val2 : ""
            });
        }
    }

    /**
     * Atribui os códigos conflitantes ao objeto escolhido, remove-os do outro e aplica tudo como um único comando.
     */
    private void executeAssignment() {
        // Each object's codes are written back to the key they were read from.
        String idKey1 = getIbgeKey(obj1);
        String idKey2 = getIbgeKey(obj2);

        // Works on copies, so codes1 and codes2 stay as computed in the constructor.
        Set<Long> finalCodes1 = new TreeSet<>(codes1);
        Set<Long> finalCodes2 = new TreeSet<>(codes2);

        // Example: codes1 {5,6} and codes2 {6,7} conflict on {6}. Target 1 yields "5;6" and "7";
        // target 2 yields "5" and "6;7".
        if (selectedTarget == 1) {
            // Transferindo os conflitantes de obj2 para obj1
            finalCodes1.addAll(conflictingCodes);
            finalCodes2.removeAll(conflictingCodes);
        } else {
            // Transferindo os conflitantes de obj1 para obj2
            finalCodes2.addAll(conflictingCodes);
            finalCodes1.removeAll(conflictingCodes);
        }

        String out1 = joinParts(compactNumbersToIbgeString(finalCodes1), unexpanded1);
        String out2 = joinParts(compactNumbersToIbgeString(finalCodes2), unexpanded2);

        List<org.openstreetmap.josm.command.Command> cmds = new ArrayList<>();
        
        // An object left with no codes gets a null value, and the command then removes the tag.
        cmds.add(new ChangePropertyCommand(obj1, idKey1, out1 != null && !out1.isEmpty() ? out1 : null));
        cmds.add(new ChangePropertyCommand(obj2, idKey2, out2 != null && !out2.isEmpty() ? out2 : null));

        SequenceCommand cmd = new SequenceCommand(
                String.format("CNEFE: Resolver conflito do ID IBGE entre %s #%d e %s #%d", 
                        getPrimitiveTypeName(obj1), obj1.getId(), 
                        getPrimitiveTypeName(obj2), obj2.getId()), 
                cmds);
        // The handler executes the sequence and records it, so one undo reverts both tag changes
        // together.
        UndoRedoHandler.getInstance().add(cmd);
        dispose();
    }

    /**
     * Uses the same format as the action: ";"-separated numbers or inclusive ranges. Reversed
     * ranges, ranges wider than 10000 and unparsable parts are left out of the set and added to
     * unexpanded as written.
     */
    private Set<Long> expandIbgeToNumbers(String ibgeStr, List<String> unexpanded) {
        Set<Long> numbers = new TreeSet<>();
        if (ibgeStr == null || ibgeStr.isEmpty()) return numbers;
        String[] parts = ibgeStr.split(";");
        for (String part : parts) {
            part = part.trim();
            if (part.contains("-")) {
                String[] range = part.split("-");
                try {
                    long start = Long.parseLong(range[0].trim());
                    long end = Long.parseLong(range[1].trim());
                    if (start <= end && (end - start) <= 10000) {
                        for (long i = start; i <= end; i++) {
                            numbers.add(i);
                        }
                    } else {
                        unexpanded.add(part);
                    }
                } catch (Exception e) {
                    unexpanded.add(part); // intervalo inválido, mantido como está
                }
            } else {
                try {
                    numbers.add(Long.parseLong(part));
                } catch (Exception e) {
                    // not a number: kept as written unless empty
                    if (!part.isEmpty()) unexpanded.add(part);
                }
            }
        }
        return numbers;
    }

    private String compactNumbersToIbgeString(Set<Long> numbers) {
        // Returns null rather than "" for no codes; callers treat both the same.
        if (numbers == null || numbers.isEmpty()) return null;
        List<Long> sorted = new ArrayList<>(numbers);
        Collections.sort(sorted);
        List<String> parts = new ArrayList<>();
        long start = sorted.get(0);
        long end = start;
        // Walks the sorted values and extends the current run while each value is exactly one more
        // than the last. Example: {5,6,7,9,10} becomes the runs 5–7 and 9–10.
        for (int i = 1; i < sorted.size(); i++) {
            long curr = sorted.get(i);
            if (curr == end + 1) {
                end = curr;
            } else {
                parts.add(formatChunk(start, end));
                start = curr;
                end = curr;
            }
        }
        parts.add(formatChunk(start, end));
        return String.join(";", parts);
    }

    /** Appends the parts kept as written to the compacted codes, which may be null. */
    private String joinParts(String codes, List<String> unexpanded) {
        List<String> parts = new ArrayList<>();
        if (codes != null) parts.add(codes);
        parts.addAll(unexpanded);
        return String.join(";", parts);
    }

    private String formatChunk(long start, long end) {
        // A single value prints alone, two adjacent values print as "9;10", and longer runs print
        // as "5-7". The result expands back to the same set.
        if (start == end) return String.valueOf(start);
        if (end == start + 1) return start + ";" + end;
        return start + "-" + end;
    }
}
