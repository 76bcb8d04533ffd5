/*
 * Finds pairs of likely duplicate address or point-of-interest features and offers to merge each
 * pair. The visit methods collect every non-deleted node or way that carries an address, IBGE code
 * or classification tag. endTest then compares each collected pair once. A pair is reported if its
 * IBGE codes overlap, or if it lies within the distance threshold and has similar names or an
 * equal value on a shared tag. startTest must run before the visits so the lists from an earlier
 * run are emptied.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openstreetmap.josm.command.SequenceCommand;
import org.openstreetmap.josm.data.coor.LatLon;
import org.openstreetmap.josm.data.osm.Node;
import org.openstreetmap.josm.data.osm.OsmPrimitive;
import org.openstreetmap.josm.data.osm.Way;
import org.openstreetmap.josm.data.validation.Severity;
import org.openstreetmap.josm.data.validation.Test;
import org.openstreetmap.josm.data.validation.TestError;
import org.openstreetmap.josm.gui.progress.ProgressMonitor;
import org.openstreetmap.josm.spi.preferences.Config;

/**
 * CNEFE 2022 Quality Assurance Validator.
 * <p>
 * Compares the distance between collected nodes and ways against a configurable threshold,
 * matching geometric proximity with identifying tags, names and IBGE codes.
 * Each reported pair offers a merge fix.
 */
public class CnefeValidatorTest extends Test {

    /**
     * Candidates gathered by the visit methods; they are compared pairwise in endTest and then
     * cleared.
     */
    private final List<OsmPrimitive> collectedPrimitives = new ArrayList<>();
    /**
     * Copy of every error added to the inherited errors list, kept until the next startTest so
     * getDetectedErrors can still return it after endTest.
     */
    private final List<TestError> detectedErrors = new ArrayList<>();

    /**
     * Tokens ignored when comparing names. Entries holding "/" or "." can never match, because
     * normalization turns those characters into spaces first.
     */
    private static final Set<String> STOP_WORDS = new HashSet<>(Arrays.asList(
            "loja", "lojas", "ltda", "me", "epp", "sa", "s/a", "advogados", "advogado", 
            "comercio", "com", "de", "da", "do", "e", "e/ou", "servicos", "servico", "ltda."
    ));

    /**
     * Constructs the CnefeValidatorTest QA check.
     */
    public CnefeValidatorTest() {
        super("CNEFE 2022", "Flags close geometries sharing identical classification or identity tags based on configured threshold.");
    }

    @Override
    public void startTest(ProgressMonitor monitor) {
        super.startTest(monitor);
        // Both lists are cleared here so a rerun does not compare against, or report, primitives
        // and errors from the previous run.
        collectedPrimitives.clear();
        detectedErrors.clear();
    }

    /**
     * Retrieves an unmodifiable list of active validation errors.
     *
     * @return an immutable list of detected test errors.
     */
    public List<TestError> getDetectedErrors() {
        return Collections.unmodifiableList(detectedErrors);
    }

    @Override
    public void visit(Node n) {
        if (!n.isDeleted() && hasTargetTag(n)) {
            collectedPrimitives.add(n);
        }
    }

    @Override
    public void visit(Way w) {
        if (!w.isDeleted() && hasTargetTag(w)) {
            collectedPrimitives.add(w);
        }
    }

    @Override
    public void endTest() {
        try {
            final double distanceThreshold = Config.getPref().getDouble("plugins.cnefe.distance.threshold", 30.0);
            final boolean checkIbgeDuplicates = Config.getPref().getBoolean("plugins.cnefe.check.duplicate.ibge", false);
            final boolean checkIbge102103 = Config.getPref().getBoolean("plugins.cnefe.require.ibge.102.103", true);

            // Each unordered pair is visited exactly once because j starts at i + 1, so the work
            // grows with the square of the candidate count.
            for (int i = 0; i < collectedPrimitives.size(); i++) {
                OsmPrimitive p1 = collectedPrimitives.get(i);
                LatLon c1 = getCenter(p1);
                // A node without coordinates gives a null center and is left out of every
                // comparison.
                if (c1 == null) continue;

                for (int j = i + 1; j < collectedPrimitives.size(); j++) {
                    OsmPrimitive p2 = collectedPrimitives.get(j);
                    LatLon c2 = getCenter(p2);
                    if (c2 == null) continue;

                    String hn1 = p1.get("addr:housenumber");
                    String hn2 = p2.get("addr:housenumber");
                    boolean hn1Valid = hn1 != null && !hn1.trim().isEmpty();
                    boolean hn2Valid = hn2 != null && !hn2.trim().isEmpty();
                    // Missing or blank numbers count as compatible. Only two non-blank values that
                    // differ skip the pair. The values are not trimmed, so "12 " and "12" count as
                    // different.
                    boolean sameHousenumber = !hn1Valid || !hn2Valid || hn1.equals(hn2);

                    if (!sameHousenumber) continue;

                    // Taken in meters and compared with the threshold, which defaults to 30.
                    double d = c1.greatCircleDistance(c2);
                    
                    boolean duplicateIbge = false;
                    // The IBGE overlap check is not limited by distance, so matching codes are
                    // reported however far apart the two features are.
                    if (checkIbgeDuplicates) {
                        String ibge1 = getIbgeCode(p1);
                        String ibge2 = getIbgeCode(p2);
                        if (ibge1 != null && ibge2 != null) {
                            Set<String> set1 = parseIbgeCodes(ibge1);
                            Set<String> set2 = parseIbgeCodes(ibge2);
                            if (!Collections.disjoint(set1, set2)) {
                                duplicateIbge = true;
                            }
                        }
                    }

                    boolean hasCode1 = hasCodUnicoEndereco(p1);
                    boolean hasCode2 = hasCodUnicoEndereco(p2);
                    // True only when exactly one of the two carries a non-blank
                    // IBGE:COD_UNICO_ENDERECO. With the require option on, pairs where both or
                    // neither have it never get a name or tag match.
                    boolean sameCodUnicoState = hasCode1 ^ hasCode2;

                    boolean ibgeAllowed = true;
                    if (checkIbge102103) {
                        ibgeAllowed = sameCodUnicoState;
                    }

                    boolean nameMatch = false;
                    if (d <= distanceThreshold && ibgeAllowed) {
                        nameMatch = areNamesSimilar(p1.get("name"), p2.get("name"));
                    }

                    boolean tagMatch = false;
                    if (d <= distanceThreshold && ibgeAllowed) {
                        tagMatch = shareMatchingTag(p1, p2);
                    }

                    if (duplicateIbge || nameMatch || tagMatch) {
                        TestError error;
                        // IBGE is CODE 101, Names are CODE 102, Tags are CODE 103.
                        OsmPrimitive keepPrimitive = p1.getId() < p2.getId() ? p1 : p2;
                        OsmPrimitive absorbPrimitive = (p1.getId() < p2.getId()) ? p2 : p1;

                        // When several conditions hold, the error code is chosen in order of
                        // precedence: an IBGE overlap (101) beats a name match (102), which beats
                        // a tag match (103).
                        if (duplicateIbge) {
                            error = TestError.builder(this, Severity.WARNING, 101)
                                    .message("CNEFE 2022 - IBGE:COD_UNICO_ENDERECO — resolver valor duplicado")
                                    .primitives(Arrays.asList(p1, p2))
                                    .fix(() -> buildMergeCommand(keepPrimitive, absorbPrimitive))
                                    .build();
                        } else if (nameMatch) {
                            error = TestError.builder(this, Severity.WARNING, 102)
                                    .message(String.format("CNEFE 2022 - Nomes Similares (<%.0fm)", distanceThreshold), 
                                             "Nomes similares / potenciais duplicados — Verificar similaridade")
                                    .primitives(Arrays.asList(p1, p2))
                                    .fix(() -> buildMergeCommand(keepPrimitive, absorbPrimitive))
                                    .build();
                        } else {
                            error = TestError.builder(this, Severity.WARNING, 103)
                                    .message(String.format("CNEFE 2022 - Proximidade e Tags Comuns (<%.0fm)", distanceThreshold),
                                             "Proximidade e tags comuns — Fundir duplicado")
                                    .primitives(Arrays.asList(p1, p2))
                                    .fix(() -> buildMergeCommand(keepPrimitive, absorbPrimitive))
                                    .build();
                        }
                        // Added to the inherited list that the validator reports, and mirrored in
                        // detectedErrors for getDetectedErrors.
                        errors.add(error);
                        detectedErrors.add(error);
                    }
                }
            }
        } finally {
            // Runs even if comparison throws, so collected primitives are never held past the
            // test.
            collectedPrimitives.clear();
            super.endTest();
        }
    }

    private boolean hasCodUnicoEndereco(OsmPrimitive p) {
        String code = p.get("IBGE:COD_UNICO_ENDERECO");
        return code != null && !code.trim().isEmpty();
    }

    /**
     * Copies only the keys the kept primitive lacks, so its existing values always win. The
     * deletion comes last, so the tags are read from the absorbed primitive while it still exists.
     */
    private SequenceCommand buildMergeCommand(OsmPrimitive keep, OsmPrimitive absorb) {
        List<org.openstreetmap.josm.command.Command> cmds = new ArrayList<>();
        
        for (String key : absorb.keySet()) {
            if (!keep.hasKey(key)) {
                cmds.add(new org.openstreetmap.josm.command.ChangePropertyCommand(keep, key, absorb.get(key)));
            }
        }
        
        cmds.add(new org.openstreetmap.josm.command.DeleteCommand(absorb));
        
        return new SequenceCommand(String.format("CNEFE: Fundir (Manter ID #%d, Absorver ID #%d)", 
                keep.getId(), absorb.getId()), cmds);
    }

    /**
     * Falls back to the alternate key spelling when the primary one is absent or blank. It returns
     * null when neither holds a value.
     */
    private String getIbgeCode(OsmPrimitive p) {
        String code = p.get("IBGE:COD_UNICO_ENDERECO");
        if (code != null && !code.trim().isEmpty()) return code;
        code = p.get("IBGE:CODIGO_UNICO_ENDERECO");
        if (code != null && !code.trim().isEmpty()) return code;
        return null;
    }

    /**
     * Two names match when they share one significant token, or when two tokens of at least four
     * characters contain each other. "Padaria Central" and "Padarias" match through "padaria" in
     * "padarias". "ab" and "abc" do not, being too short for containment.
     */
    private boolean areNamesSimilar(String n1, String n2) {
        if (n1 == null || n2 == null) return false;
        
        Set<String> tok1 = extractSignificantTokens(n1);
        Set<String> tok2 = extractSignificantTokens(n2);
        
        if (tok1.isEmpty() || tok2.isEmpty()) return false;
        
        for (String t1 : tok1) {
            for (String t2 : tok2) {
                if (t1.equals(t2)) return true;
                if (t1.length() >= 4 && t2.length() >= 4) {
                    if (t1.contains(t2) || t2.contains(t1)) return true;
                }
            }
        }
        return false;
    }

    private Set<String> extractSignificantTokens(String name) {
        Set<String> tokens = new HashSet<>();
        if (name == null) return tokens;
        // Decomposes accents and strips them, lowercases, then replaces anything outside a-z, 0-9
        // and whitespace with a space. "Loja São João Ltda" becomes "loja sao joao ltda".
        String normalized = java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9\\s]", " ");
        String[] split = normalized.split("\\s+");
        for (String s : split) {
            String trimmed = s.trim();
            // Single characters and stop words are dropped, leaving {sao, joao} for the example
            // above.
            if (trimmed.length() > 1 && !STOP_WORDS.contains(trimmed)) {
                tokens.add(trimmed);
            }
        }
        return tokens;
    }

    /**
     * Splits on ";" and expands small numeric ranges. "100-103;200" yields {100, 101, 102, 103,
     * 200}.
     */
    private Set<String> parseIbgeCodes(String codeStr) {
        Set<String> expanded = new HashSet<>();
        if (codeStr == null || codeStr.trim().isEmpty()) return expanded;

        String[] parts = codeStr.split(";");
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.contains("-")) {
                String[] range = trimmed.split("-");
                if (range.length == 2) {
                    try {
                        long startRange = Long.parseLong(range[0].trim());
                        long endRange = Long.parseLong(range[1].trim());
                        // Reversed ranges, or ranges spanning more than 1000 values, are kept as
                        // one literal string instead of being expanded. This bounds the set size.
                        if (startRange <= endRange && (endRange - startRange) <= 1000) {
                            for (long i = startRange; i <= endRange; i++) {
                                expanded.add(String.valueOf(i));
                            }
                        } else {
                            expanded.add(trimmed);
                        }
                    } catch (NumberFormatException e) {
                        // Non-numeric pieces such as "a-b", and pieces with more than one dash,
                        // fall back to the raw trimmed text.
                        expanded.add(trimmed);
                    }
                } else {
                    expanded.add(trimmed);
                }
            } else {
                expanded.add(trimmed);
            }
        }
        return expanded;
    }

    private LatLon getCenter(OsmPrimitive p) {
        if (p instanceof Node) {
            return ((Node) p).getCoor();
        } else if (p instanceof Way) {
            // A way is placed at the center of its bounding box, which can lie outside the shape
            // itself.
            return p.getBBox().getCenter();
        }
        return null;
    }

    /**
     * Decides which primitives the visit methods collect. Of the place values, only place=farm
     * qualifies.
     */
    private boolean hasTargetTag(OsmPrimitive p) {
        return p.hasKey("addr:housenumber") ||
               p.hasKey("IBGE:COD_UNICO_ENDERECO") ||
               p.hasKey("IBGE:CODIGO_UNICO_ENDERECO") ||
               p.hasKey("amenity") ||
               p.hasKey("craft") ||
               p.hasKey("office") ||
               p.hasKey("shop") ||
               p.hasKey("tourism") ||
               p.hasKey("healthcare") ||
               "farm".equals(p.get("place"));
    }

    private boolean shareMatchingTag(OsmPrimitive p1, OsmPrimitive p2) {
        // The set also includes place and brand. A pair therefore matches on any equal, non-empty
        // value of these keys, and the comparison is exact and case-sensitive.
        Set<String> matchTags = new HashSet<>(Arrays.asList("addr:housenumber", "amenity", "craft", "office", "shop", "tourism", "healthcare", "place", "brand"));
        for (String key : matchTags) {
            String v1 = p1.get(key);
            String v2 = p2.get(key);
            if (v1 != null && !v1.isEmpty() && v1.equals(v2)) {
                return true;
            }
        }
        return false;
    }
}
