/*
 * Provides a JOSM action that merges two selected nodes or two selected ways into one, keeping the
 * object judged older and deleting the other. actionPerformed checks the selection, picks the
 * survivor with selectSurvivor and copies tags that exist only on the removed object. For keys
 * whose values differ, showConflictResolutionDialog asks the user which value to keep. All tag
 * changes, the moves of the removed object's way and relation references to the survivor, and the
 * deletion go into one SequenceCommand, so a single undo restores both objects.
 * updateEnabledState applies the same selection rules, so the action is disabled when they fail.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.command.ChangeMembersCommand;
import org.openstreetmap.josm.command.ChangeNodesCommand;
import org.openstreetmap.josm.command.ChangePropertyCommand;
import org.openstreetmap.josm.command.Command;
import org.openstreetmap.josm.command.DeleteCommand;
import org.openstreetmap.josm.command.SequenceCommand;
import org.openstreetmap.josm.data.UndoRedoHandler;
import org.openstreetmap.josm.data.osm.Node;
import org.openstreetmap.josm.data.osm.OsmPrimitive;
import org.openstreetmap.josm.data.osm.Relation;
import org.openstreetmap.josm.data.osm.RelationMember;
import org.openstreetmap.josm.data.osm.Way;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.tools.Shortcut;

public class CnefeMergeAction extends JosmAction {

    /**
     * Single shared instance, created when the class loads; getInstance always returns it.
     */
    private static final CnefeMergeAction INSTANCE = new CnefeMergeAction();

    private CnefeMergeAction() {
        // The final true lets JosmAction keep the enabled state in step with the selection through
        // updateEnabledState.
        super("Mesclar preservando ID mais antigo",
                "merge",
                "Mescla dois objetos selecionados preservando o mais antigo com base no ID",
                Shortcut.registerShortcut("cnefe:merge", "CNEFE: Mesclar Mais Antigo", KeyEvent.VK_M,
                        Shortcut.ALT_CTRL),
                true,
                "cnefe-merge", true);
    }

    public static CnefeMergeAction getInstance() {
        return INSTANCE;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The order of the two primitives does not affect the result, because selectSurvivor
        // decides by newness and id alone.
        List<OsmPrimitive> selected = getSelectedOsmPrimitives();

        // Validação 1: Exatamente dois objetos
        if (selected.size() != 2)
            return;

        OsmPrimitive p1 = selected.get(0);
        OsmPrimitive p2 = selected.get(1);

        // Validação 2: Tipos idênticos (ex: Node com Node)
        if (p1.getClass() != p2.getClass()) {
            JOptionPane.showMessageDialog(MainApplication.getMainFrame(),
                    "A mesclagem automática só é permitida entre objetos do mesmo tipo (Node com Node ou Way com Way).",
                    "CNEFE - Tipos Incompatíveis", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Validação 3: Ignorar Relations
        if (p1 instanceof Relation) {
            JOptionPane.showMessageDialog(MainApplication.getMainFrame(),
                    "A mesclagem automática de Relações não é suportada por segurança estrutural.",
                    "CNEFE - Operação Não Suportada", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Determinar o mais antigo (Survivor) e o novo (Removed)
        OsmPrimitive survivor = selectSurvivor(p1, p2);
        OsmPrimitive removed = (survivor == p1) ? p2 : p1;

        Map<String, String> conflictsToResolve = new LinkedHashMap<>();
        Map<String, String> commandsToAdd = new LinkedHashMap<>();

        // Verifica conflitos de tags mantendo os existentes do survivor
        for (String key : removed.keySet()) {
            String valRemoved = removed.get(key);
            if (!survivor.hasKey(key)) {
                commandsToAdd.put(key, valRemoved);
            } else {
                String valSurvivor = survivor.get(key);
                if (valSurvivor != null && !valSurvivor.equals(valRemoved)) {
                    // The map stores the removed object's value; the survivor's value is read
                    // again from survivor when the dialog is built.
                    conflictsToResolve.put(key, valRemoved);
                }
            }
        }

        Map<String, String> userResolutions = new LinkedHashMap<>();
        if (!conflictsToResolve.isEmpty()) {
            // Cancel aborts before any command is created, so nothing changes in the data set.
            if (!showConflictResolutionDialog(survivor, removed, conflictsToResolve, userResolutions)) {
                return; // Usuário cancelou
            }
        }

        List<Command> seqCmds = new ArrayList<>();

        // Adiciona novas tags no survivor
        for (Map.Entry<String, String> entry : commandsToAdd.entrySet()) {
            // Each tag change is its own ChangePropertyCommand inside the sequence; a null value
            // in the next loop removes the key from the survivor.
            seqCmds.add(new ChangePropertyCommand(survivor, entry.getKey(), entry.getValue()));
        }

        // Aplica resoluções dos conflitos
        for (Map.Entry<String, String> entry : userResolutions.entrySet()) {
            String key = entry.getKey();
            String res = entry.getValue();
            // Null comes from the "<Excluir tag>" choice; choosing the survivor's own value still
            // adds a command, which leaves the tag unchanged.
            if (res == null) {
                seqCmds.add(new ChangePropertyCommand(survivor, key, null)); // Exclui tag
            } else {
                seqCmds.add(new ChangePropertyCommand(survivor, key, res)); // Seta valor
            }
        }

        // Ways and relations that hold the removed object hold the survivor instead
        for (OsmPrimitive referrer : removed.getReferrers()) {
            if (referrer instanceof Way && removed instanceof Node) {
                List<Node> nodes = new ArrayList<>(((Way) referrer).getNodes());
                nodes.replaceAll(n -> n == removed ? (Node) survivor : n);
                seqCmds.add(new ChangeNodesCommand((Way) referrer, nodes));
            } else if (referrer instanceof Relation) {
                List<RelationMember> members = new ArrayList<>(((Relation) referrer).getMembers());
                members.replaceAll(m -> m.getMember() == removed ? new RelationMember(m.getRole(), survivor) : m);
                seqCmds.add(new ChangeMembersCommand((Relation) referrer, members));
            }
        }

        // Exclui o mais novo
        seqCmds.add(new DeleteCommand(removed));

        // Example: merging new object -3 into existing object 1234 gives "CNEFE: Mesclar #-3 em
        // #1234 (Preservando mais antigo)"; new objects carry negative ids.
        SequenceCommand cmd = new SequenceCommand(
                String.format("CNEFE: Mesclar #%d em #%d (Preservando mais antigo)", removed.getId(),
                        survivor.getId()),
                seqCmds);

        // Adding the command to UndoRedoHandler executes the sequence and records it as one
        // undoable step.
        UndoRedoHandler.getInstance().add(cmd);
    }

    /**
     * Fills resolutions with one entry per conflicting key and returns true on OK. It returns
     * false, leaving resolutions empty, on cancel or when the dialog is closed.
     */
    private boolean showConflictResolutionDialog(OsmPrimitive survivor, OsmPrimitive removed,
            Map<String, String> conflicts, Map<String, String> resolutions) {
        // Row 0 holds the heading across both columns and row 1 a spacer. Each conflict then gets
        // its own row from row 2, with the key label in column 0 and a combo box in column 1,
        // which takes all extra width through weightx 1.0.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 6, 4, 6);
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;

        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 2;
        panel.add(new JLabel(String.format(
                "<html><b>Conflito de tags entre Antigo (#%d) e Novo (#%d):</b><br>Selecione o valor desejado para cada tag:</html>",
                survivor.getId(), removed.getId())), gc);

        gc.gridy = 1;
        panel.add(Box.createVerticalStrut(8), gc);

        Map<String, JComboBox<String>> combos = new LinkedHashMap<>();
        int y = 2;

        for (Map.Entry<String, String> entry : conflicts.entrySet()) {
            String key = entry.getKey();
            String valSurvivor = survivor.get(key);
            String valRemoved = entry.getValue();

            gc.gridx = 0;
            gc.gridy = y;
            gc.gridwidth = 1;
            gc.weightx = 0.0;
            panel.add(new JLabel(key + ":"), gc);

            gc.gridx = 1;
            gc.weightx = 1.0;

            // Example: survivor name="Rua A" and removed name="Rua B" offer "Rua A", "Rua B", "Rua
            // A;Rua B" and "<Excluir tag>". The switch below maps the chosen index back to a
            // value, so this option order must match it.
            String[] options = {
                    valSurvivor, // Opção 1: manter existente
                    valRemoved, // Opção 2: substituir pelo novo
                    valSurvivor + ";" + valRemoved, // Opção 3: concatenar
                    "<Excluir tag>" // Opção 4: remover a tag
            };

            JComboBox<String> combo = new JComboBox<>(options);
            combos.put(key, combo);
            panel.add(combo, gc);
            y++;
        }

        JScrollPane scrollPane = new JScrollPane(panel);
        scrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // The fixed preferred size makes a long list of conflicts scroll vertically; horizontal
        // scrolling is turned off.
        scrollPane.setPreferredSize(new Dimension(500, 260)); // Altura fixa rolável
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        int option = JOptionPane.showConfirmDialog(MainApplication.getMainFrame(),
                scrollPane,
                "CNEFE - Resolução de Conflitos de Tags",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);

        if (option != JOptionPane.OK_OPTION)
            return false;

        for (Map.Entry<String, JComboBox<String>> entry : combos.entrySet()) {
            String key = entry.getKey();
            int idx = entry.getValue().getSelectedIndex();
            String valSurvivor = survivor.get(key);
            String valRemoved = conflicts.get(key);
            String resolvedVal = null; // Null indica ChangePropertyCommand(key, null) → Excluir

            // Index 0 keeps the survivor's value, 1 takes the removed object's value and 2 joins
            // both with ";". Any other index, including 3, maps to null, which deletes the key.
            switch (idx) {
                case 0:
                    resolvedVal = valSurvivor;
                    break;
                case 1:
                    resolvedVal = valRemoved;
                    break;
                case 2:
                    resolvedVal = valSurvivor + ";" + valRemoved;
                    break;
                default:
                    resolvedVal = null;
                    break;
            }

            resolutions.put(key, resolvedVal);
        }

        return true;
    }

    @Override
    protected void updateEnabledState(Collection<? extends OsmPrimitive> selection) {
        // Mirrors the checks in actionPerformed: exactly two objects of the same class, and not
        // relations.
        if (selection == null || selection.size() != 2) {
            setEnabled(false);
            return;
        }
        Iterator<? extends OsmPrimitive> it = selection.iterator();
        // The size check above guarantees two elements for these next() calls.
        OsmPrimitive p1 = it.next();
        OsmPrimitive p2 = it.next();
        setEnabled(p1.getClass() == p2.getClass() && !(p1 instanceof Relation));
    }

    /**
     * Prefers an object already uploaded over a new one; if both are new or both are uploaded, the
     * numerically lower id wins. Examples: uploaded 100 and 250 keep 100, new -1 and -5 keep -5,
     * and new -1 with uploaded 250 keeps 250.
     */
    private OsmPrimitive selectSurvivor(OsmPrimitive p1, OsmPrimitive p2) {
        long id1 = p1.getId();
        long id2 = p2.getId();

        boolean isNew1 = p1.isNew();
        boolean isNew2 = p2.isNew();

        if (isNew1 && !isNew2)
            return p2;
        if (!isNew1 && isNew2)
            return p1;

        return (id1 <= id2) ? p1 : p2;
    }

    private List<OsmPrimitive> getSelectedOsmPrimitives() {
        List<OsmPrimitive> prims = new ArrayList<>();
        // With no active data set the list stays empty, and actionPerformed exits at its size
        // check.
        if (MainApplication.getLayerManager().getActiveData() != null) {
            // The selection is filtered to OsmPrimitive so the rest of the action works with that
            // one type.
            for (Object o : MainApplication.getLayerManager().getActiveData().getSelected()) {
                if (o instanceof OsmPrimitive) {
                    prims.add((OsmPrimitive) o);
                }
            }
        }
        return prims;
    }
}
