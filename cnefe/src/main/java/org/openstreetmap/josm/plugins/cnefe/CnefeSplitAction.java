/*
 * Decides whether two selected map objects share any IBGE address code, and opens CnefeSplitDialog
 * to resolve the overlap. Both updateEnabledState and actionPerformed follow the same path. They
 * read the code tag from each primitive with getIbgeValue, expand it into a set of numbers with
 * expandIbgeToNumbers, and intersect the two sets. The action stays disabled unless the preference
 * is on, exactly two primitives are selected and the intersection is non-empty. actionPerformed
 * repeats every check at run time and shows a message when the feature is off or there is no
 * conflict.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;

import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.data.osm.OsmPrimitive;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.spi.preferences.Config;
import org.openstreetmap.josm.tools.Shortcut;

/**
 * Ação que resolve a duplicação do identificador único de endereço (IBGE:COD_UNICO_ENDERECO)
 * entre dois objetos selecionados no mapa, apresentando o diálogo de resolução visual.
 */
public class CnefeSplitAction extends JosmAction {
    /**
     * Single shared instance, created once when the class loads.
     */
    private static final CnefeSplitAction INSTANCE = new CnefeSplitAction();

    private CnefeSplitAction() {
        // The final argument installs JosmAction's listeners, which call updateEnabledState
        // whenever the selection or the active layer changes.
        super(
                "Resolver IBGE:COD_UNICO_ENDERECO duplicado",
                "cue",
                "Resolve a sobreposição de códigos IBGE entre dois objetos selecionados",
                Shortcut.registerShortcut("cnefe:split", "CNEFE: Resolver IDs", KeyEvent.VK_W, Shortcut.ALT_CTRL),
                true,
                "cnefe-split",
                true
        );
        // Starts disabled until the first selection update proves that two conflicting objects are
        // selected.
        setEnabled(false);
    }

    /**
     * Obtém a instância única da ação.
     * @return A instância da CnefeSplitAction.
     */
    public static CnefeSplitAction getInstance() {
        return INSTANCE;
    }

    /**
     * Verifica se a verificação de identificadores duplicados está habilitada nas preferências.
     * @return true se a funcionalidade de duplicatas estiver ativa.
     */
    private boolean isDuplicateIbgeEnabled() {
        // Off unless the preference has been set explicitly, so by default both the enabled state
        // and actionPerformed stop at this check.
        return Config.getPref().getBoolean("plugins.cnefe.check.duplicate.ibge", false);
    }

    /**
     * Obtém a lista das primitivas OSM selecionadas e atualiza o estado de habilitação.
     */
    public void refreshEnabledState() {
        updateEnabledState(getSelectedOsmPrimitives());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The shortcut can still fire while the preference is off, so the check is repeated here
        // and a message is shown instead of doing nothing.
        if (!isDuplicateIbgeEnabled()) {
            JOptionPane.showMessageDialog(MainApplication.getMainFrame(),
                    "Esta funcionalidade está desativada por padrão nas configurações do CNEFE 2022.",
                    "CNEFE - Funcionalidade Desativada", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        List<OsmPrimitive> selected = getSelectedOsmPrimitives();
        if (selected.size() != 2) {
            return; // A habilitação já deve ter bloqueado, mas validamos por segurança.
        }

        OsmPrimitive p1 = selected.get(0);
        OsmPrimitive p2 = selected.get(1);

        // Checa se realmente há conflito de identificadores entre eles
        String val1 = getIbgeValue(p1);
        String val2 = getIbgeValue(p2);

        Set<Long> numbers1 = expandIbgeToNumbers(val1);
        Set<Long> numbers2 = expandIbgeToNumbers(val2);

        // Copies numbers1 so that retainAll does not change the set it was built from.
        Set<Long> intersection = new TreeSet<>(numbers1);
        intersection.retainAll(numbers2);

        // Example: "10-12" against "12;13" intersects to {12}, which opens the dialog; "10"
        // against "11" gives an empty set and only shows the warning.
        if (intersection.isEmpty()) {
            JOptionPane.showMessageDialog(MainApplication.getMainFrame(),
                    "Não há conflito de IDs IBGE entre os dois objetos selecionados.",
                    "CNEFE - Sem Conflito", JOptionPane.WARNING_MESSAGE);
            return;
        }

        CnefeSplitDialog dialog = new CnefeSplitDialog(p1, p2);
        // The dialog is modal, so this call returns only after it is disposed.
        dialog.setVisible(true);
    }

    @Override
    protected void updateEnabledState(Collection<? extends OsmPrimitive> selection) {
        if (!isDuplicateIbgeEnabled() || selection == null || selection.size() != 2) {
            setEnabled(false);
            return;
        }

        List<OsmPrimitive> list = new ArrayList<>(selection);

        // Verifica se os dois objetos selecionados possuem o mesmo identificador IBGE em alguma parte do intervalo
        OsmPrimitive p1 = list.get(0);
        OsmPrimitive p2 = list.get(1);

        String val1 = getIbgeValue(p1);
        String val2 = getIbgeValue(p2);

        Set<Long> numbers1 = expandIbgeToNumbers(val1);
        Set<Long> numbers2 = expandIbgeToNumbers(val2);

        Set<Long> intersection = new TreeSet<>(numbers1);
        intersection.retainAll(numbers2);

        setEnabled(!intersection.isEmpty());
    }

    /**
     * Obtém o valor do identificador unificado não formatado do objeto.
     */
    private String getIbgeValue(OsmPrimitive p) {
        String val = p.get("IBGE:COD_UNICO_ENDERECO");
        // A missing or blank short key falls back to the long-form key. When neither key is
        // present the result is "", which expands to an empty set and can never conflict.
        if (val == null || val.trim().isEmpty()) {
            val = p.get("IBGE:CODIGO_UNICO_ENDERECO");
        }
        return val != null ? val : "";
    }

    /**
     * Converte a string formatada do IBGE em um conjunto sequencial individual de números Long.
     */
    private Set<Long> expandIbgeToNumbers(String ibgeStr) {
        Set<Long> numbers = new TreeSet<>();
        // Parts are separated by ";", and each part is either a single number or an inclusive
        // "start-end" range. Example: "100-102;200" gives {100,101,102,200}.
        if (ibgeStr == null || ibgeStr.isEmpty()) {
            return numbers;
        }
        String[] parts = ibgeStr.split(";");
        for (String part : parts) {
            part = part.trim();
            if (part.contains("-")) {
                String[] range = part.split("-");
                try {
                    long start = Long.parseLong(range[0].trim());
                    long end = Long.parseLong(range[1].trim());
                    // Só expande intervalos com no máximo 10000 de diferença
                    if (start <= end && (end - start) <= 10000) {
                        for (long i = start; i <= end; i++) {
                            numbers.add(i);
                        }
                    }
                } catch (Exception e) {
                    // Ignora intervalos inválidos
                }
            } else {
                try {
                    numbers.add(Long.parseLong(part));
                } catch (Exception e) {
                    // Ignora números inválidos
                }
            }
        }
        return numbers;
    }

    /**
     * Obtém a lista de primitivas OSM selecionadas no editor atual.
     */
    private List<OsmPrimitive> getSelectedOsmPrimitives() {
        List<OsmPrimitive> list = new ArrayList<>();
        // With no active data layer the list is empty, so actionPerformed returns at its size
        // check.
        if (MainApplication.getLayerManager().getActiveData() != null) {
            for (Object obj : MainApplication.getLayerManager().getActiveData().getSelected()) {
                if (obj instanceof OsmPrimitive) {
                    list.add((OsmPrimitive) obj);
                }
            }
        }
        return list;
    }
}
