/*
 * Runs the editor action that checks the current selection and opens CnefeNameOrganizerDialog only
 * when the selection is consistent. It reads the selection from the active data layer and picks a
 * scope from the first object, either highway ways or place objects. It then rejects the selection
 * if the other objects fall outside that scope, or if any of the six name tags differ after
 * trimming. The public static helpers apply the same tag-presence, scope and name-comparison
 * rules, so callers outside this class can reuse them.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JOptionPane;

import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.data.osm.Node;
import org.openstreetmap.josm.data.osm.OsmPrimitive;
import org.openstreetmap.josm.data.osm.Way;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.tools.Shortcut;

/**
 * CNEFE 2022 - Organizador de Nomes
 *
 * Ferramenta para padronizar nomes em:
 * - Ruas (type:way com highway=*)
 * - Lugares (place=*)
 *
 * Fluxo:
 * - Seleção de 1 ou mais objetos (todos do mesmo grupo: todos com highway=* ou todos com place=*),
 * - Validação de tags de nome compatíveis,
 * - Abertura do diálogo do organizador.
 */
public class CnefeNameOrganizerAction extends JosmAction {

    /**
     * Built once when the class loads; because the constructor is private, getInstance is the only
     * way to reach the action.
     */
    private static final CnefeNameOrganizerAction INSTANCE = new CnefeNameOrganizerAction();

    public enum ScopeType { STREETS_HIGHWAY, PLACES }

    /**
     * The keys compared, in this order; the order decides which differing tag the mismatch warning
     * names first. The list is unmodifiable, so callers cannot change the compared set.
     */
    public static final List<String> NAME_TAGS = Collections.unmodifiableList(Arrays.asList(
            "name", "alt_name", "old_name", "loc_name", "official_name", "short_name"
    ));

    private CnefeNameOrganizerAction() {
        // VK_UNDEFINED with Shortcut.NONE registers the shortcut id without binding any key.
        super("Organizador de nomes", "name_sign",
                "Organiza nomes de ruas (type:way highway=*) ou lugares (place=*) com as mesmas tags de nome",
                Shortcut.registerShortcut("cnefe:nameOrganizer", "CNEFE: Organizador de nomes", KeyEvent.VK_UNDEFINED, Shortcut.NONE),
                true);
    }

    public static CnefeNameOrganizerAction getInstance() { return INSTANCE; }

    /** Verifica se a primitiva tem tag não-vazia. */
    public static boolean hasNonEmptyTag(OsmPrimitive osm, String key) {
        // A deleted primitive is treated as having no tags at all.
        if (osm == null || osm.isDeleted()) return false;
        if (!osm.hasTag(key)) return false;
        String v = osm.get(key);
        // A whitespace-only value counts as absent, so highway=" " does not qualify.
        return v != null && !v.trim().isEmpty();
    }

    /** Verifica se a primitiva pertence ao escopo escolhido. */
    public static boolean matchesScope(OsmPrimitive osm, ScopeType scope) {
        if (osm == null || osm.isDeleted() || scope == null) return false;
        if (scope == ScopeType.STREETS_HIGHWAY) {
            // Only ways qualify; a node tagged highway=crossing is out of scope.
            return (osm instanceof Way) && hasNonEmptyTag(osm, "highway");
        } else {
            // Any primitive type with a non-blank place tag qualifies: node, way or relation.
            return hasNonEmptyTag(osm, "place");
        }
    }

    /** Validação adicional para lista de selecionados (apenas Ways para highway). */
    public static boolean matchesSelectionScope(OsmPrimitive osm, ScopeType scope) {
        // This is stricter than matchesScope for places, because it also requires a Node; a way
        // tagged place passes matchesScope but fails here.
        if (osm == null || osm.isDeleted() || scope == null) return false;
        if (scope == ScopeType.STREETS_HIGHWAY) {
            return (osm instanceof Way) && hasNonEmptyTag(osm, "highway");
        } else {
            // place= aceita apenas Nodes
            return (osm instanceof Node) && hasNonEmptyTag(osm, "place");
        }
    }

    /** Compara todas as tags de nome (name, alt_name, old_name etc.) entre proposta e primitiva. */
    public static boolean hasIdenticalAllNameTags(OsmPrimitive osm, Map<String,String> proposal) {
        if (osm == null || osm.isDeleted() || proposal == null) return false;
        for (String key : NAME_TAGS) {
            // Both sides are normalized, so a missing key, an empty value and a blank value all
            // compare equal; a proposal without alt_name matches an object with alt_name="  ".
            String pv = normalizeTagForComparison(proposal.get(key));
            String ov = normalizeTagForComparison(osm.get(key));
            if (!Objects.equals(pv, ov)) return false;
        }
        return true;
    }

    private static ScopeType detectScope(OsmPrimitive p) {
        boolean isHighway = (p instanceof Way) && hasNonEmptyTag(p, "highway");
        boolean isPlace   = hasNonEmptyTag(p, "place");
        // An object that is both a highway way and tagged place, or is neither, yields null, and
        // the whole selection is then refused.
        if (isHighway && !isPlace) return ScopeType.STREETS_HIGHWAY;
        if (isPlace && !isHighway) return ScopeType.PLACES;
        return null; // ambíguo ou nenhum
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        List<OsmPrimitive> sel = getSelectedPrimitives();
        // An empty list also covers the case of no active dataset, because getSelectedPrimitives
        // returns an empty list then.
        if (sel.isEmpty()) {
            JOptionPane.showMessageDialog(MainApplication.getMainFrame(),
                    "Selecione 1 ou mais objetos: todos type:way com highway=* ou todos com place=* (com as mesmas tags de nome).",
                    "CNEFE 2022 - Organizador de Nomes", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // 1) Detecta o escopo pelo primeiro selecionado
        ScopeType scope = detectScope(sel.get(0));
        // The scope comes only from the first object; a first object with both tags blocks the
        // selection even if all the others are consistent.
        if (scope == null) {
            JOptionPane.showMessageDialog(MainApplication.getMainFrame(),
                    "Esta ferramenta aplica-se apenas a:\n" +
                    "• Todos type:way com highway=*\n" +
                    "• Ou todos com place=*",
                    "CNEFE 2022 - Organizador de Nomes", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // 2) Valida toda a seleção junto com o primeiro
        for (int i = 1; i < sel.size(); i++) {
            // Starts at 1 because the first object already set the scope; uses matchesScope, so
            // place-tagged ways and relations are accepted here.
            if (!matchesScope(sel.get(i), scope)) {
                JOptionPane.showMessageDialog(MainApplication.getMainFrame(),
                        "Todos os objetos selecionados devem pertencer ao mesmo grupo:\n" +
                        "• Todos type:way com highway=*\n" +
                        "• Ou todos com place=*",
                        "CNEFE 2022 - Organizador de Nomes", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // 3) Valida que TODOS têm as mesmas tags de nome
        if (sel.size() > 1) {
            // Pega o primeiro como referência
            OsmPrimitive referencia = sel.get(0);
            
            // Each object is compared only with the first; equality is transitive, so all objects
            // end up with the same normalized values. For example, name="Rua A" matches "Rua A "
            // after trimming, but "rua a" differs because case is kept.
            for (int i = 1; i < sel.size(); i++) {
                OsmPrimitive atual = sel.get(i);

                // Compara todas as tags de nome (name, alt_name, old_name, etc.)
                for (String tagName : NAME_TAGS) {
                    String valorRef = normalizeTagForComparison(referencia.get(tagName));
                    String valorAtual = normalizeTagForComparison(atual.get(tagName));

                    // The first mismatch stops all checking, so only one differing tag and one
                    // pair of objects is reported.
                    if (!Objects.equals(valorRef, valorAtual)) {
                        JOptionPane.showMessageDialog(
                            MainApplication.getMainFrame(),
                            String.format("Os objetos selecionados devem ter as mesmas tags de nome.\n" +
                                         "Diferença na tag '%s' entre %s #%d e %s #%d.",
                                tagName,
                                referencia.getType().getAPIName(), referencia.getId(),
                                atual.getType().getAPIName(), atual.getId()
                            ),
                            "CNEFE 2022 - Organizador de Nomes",
                            JOptionPane.WARNING_MESSAGE
                        );
                        return;
                    }
                }
            }
        }

        // 4) Abre o diálogo do organizador
        new CnefeNameOrganizerDialog(sel, scope).setVisible(true);
    }

    /**
     * Normaliza um valor de tag para comparação.
     * Retorna null se a string for null ou vazia após trim.
     * Não converte case.
     * 
     * @param value Valor da tag a ser normalizado
     * @return Valor normalizado (trim aplicado) ou null se vazio/null
     */
    public static String normalizeTagForComparison(String value) {
        // Returns null instead of "" so that Objects.equals treats missing and blank values
        // identically.
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private List<OsmPrimitive> getSelectedPrimitives() {
        List<OsmPrimitive> out = new ArrayList<>();
        // Without a layer manager or an active dataset the method returns an empty list instead of
        // failing.
        if (MainApplication.getLayerManager() != null
                && MainApplication.getLayerManager().getActiveData() != null) {
            Collection<?> selected = MainApplication.getLayerManager()
                    .getActiveData().getSelected();
            for (Object o : selected) {
                // Only OsmPrimitive entries are kept; anything else in the selection collection is
                // skipped.
                if (o instanceof OsmPrimitive) {
                    out.add((OsmPrimitive) o);
                }
            }
        }
        return out;
    }
}
