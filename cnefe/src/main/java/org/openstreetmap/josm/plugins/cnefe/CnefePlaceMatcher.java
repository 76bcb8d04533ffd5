/*
 * Stateless helpers that decide whether two place features probably name the same place. An object
 * qualifies if it is a complete, non-deleted node or way with a non-blank place tag and at least
 * one name. Its position is the node's coordinate or the plain mean of the way's node coordinates.
 * Names come from several name keys split on semicolons, then are normalized and stripped of
 * generic words. evaluatePair applies a distance limit and then two tiers: DUPLICATE for equal
 * cleaned or normalized names, and SIMILAR for containment or a small edit distance. Callers cache
 * getPosition and extractNames per candidate, call evaluatePair per pair, then sortMatches to pick
 * the best.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.openstreetmap.josm.data.coor.LatLon;
import org.openstreetmap.josm.data.osm.Node;
import org.openstreetmap.josm.data.osm.OsmPrimitive;
import org.openstreetmap.josm.data.osm.Way;

public final class CnefePlaceMatcher {
    /**
     * Radius of the sphere used by haversineMeters.
     */
    private static final double EARTH_RADIUS_METERS = 6_371_008.8d;
    /**
     * Key order matters: extractNames keeps the first spelling seen for each cleaned name, so
     * values under name win over alt_name and the rest.
     */
    private static final List<String> NAME_KEYS = Arrays.asList(
        "name",
        "alt_name",
        "old_name",
        "official_name",
        "short_name",
        "loc_name"
    );
    /**
     * Compared after normalizeText, so entries are lowercase with no accents; "Sítio Boa Vista"
     * and "Fazenda Boa Vista" both clean to "boa vista".
     */
    private static final Set<String> IGNORED_WORDS = new HashSet<>(Arrays.asList(
        "de", "da", "do", "das", "dos", "e",
        "fazenda", "sitio", "povoado", "chacara", "corrego", "comunidade",
        "vila", "assentamento", "lugarejo", "sede", "rio", "propriedade",
        "bairro", "quadra", "regiao", "aldeia", "estancia", "igarape",
        "loteamento", "aglomerado", "lote", "rancho", "serra", "condominio"
    ));

    /**
     * sortMatches ranks by declaration order, so DUPLICATE sorts ahead of SIMILAR.
     */
    public enum MatchLevel {
        DUPLICATE("Nome idêntico"),
        SIMILAR("Nome similar");

        private final String label;

        MatchLevel(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    public static final class MatchResult {
        private final OsmPrimitive candidate;
        private final MatchLevel level;
        private final String subjectName;
        private final String candidateName;
        private final double distanceMeters;

        public MatchResult(
            OsmPrimitive candidate,
            MatchLevel level,
            String subjectName,
            String candidateName,
            double distanceMeters
        ) {
            this.candidate = candidate;
            this.level = level;
            this.subjectName = subjectName;
            this.candidateName = candidateName;
            this.distanceMeters = distanceMeters;
        }

        public OsmPrimitive getCandidate() {
            return candidate;
        }

        public MatchLevel getLevel() {
            return level;
        }

        public String getSubjectName() {
            return subjectName;
        }

        public String getCandidateName() {
            return candidateName;
        }

        public double getDistanceMeters() {
            return distanceMeters;
        }
    }

    private CnefePlaceMatcher() {
    }

    /**
     * Relations never qualify; calling extractNames means a place whose name tags hold only blanks
     * or semicolons is excluded too.
     */
    public static boolean isEligiblePlace(OsmPrimitive primitive) {
        if (primitive == null || primitive.isDeleted() || primitive.isIncomplete()) {
            return false;
        }
        if (!(primitive instanceof Node) && !(primitive instanceof Way)) {
            return false;
        }
        String place = primitive.get("place");
        if (place == null || place.trim().isEmpty()) {
            return false;
        }
        return !extractNames(primitive).isEmpty();
    }

    public static LatLon getPosition(OsmPrimitive primitive) {
        if (primitive == null) {
            return null;
        }

        if (primitive instanceof Node) {
            Node node = (Node) primitive;
            if (!node.isLatLonKnown()) {
                return null;
            }
            LatLon coor = node.getCoor();
            // Valida se as coordenadas são válidas (não NaN)
            if (coor == null || Double.isNaN(coor.lat()) || Double.isNaN(coor.lon())) {
                return null;
            }
            return coor;
        }

        // A way's position is the unweighted mean of its node coordinates; a closed way repeats
        // its first node, so that node counts twice: for nodes (0,0),(0,2),(0,0) the result is (0,
        // 0.667).
        if (primitive instanceof Way) {
            Way way = (Way) primitive;
            double latSum = 0.0d;
            double lonSum = 0.0d;
            int used = 0;

            for (Node node : way.getNodes()) {
                if (node == null || node.isIncomplete() || !node.isLatLonKnown()) {
                    continue;
                }
                LatLon coor = node.getCoor();
                // Valida se as coordenadas são válidas
                if (coor == null || Double.isNaN(coor.lat()) || Double.isNaN(coor.lon())) {
                    continue;
                }
                latSum += coor.lat();
                lonSum += coor.lon();
                used++;
            }

            // With no usable node the result is null, which evaluatePair treats as no match.
            if (used == 0) {
                return null;
            }

            return new LatLon(latSum / used, lonSum / used);
        }

        return null;
    }

    /**
     * Great-circle distance on a sphere. Clamping q to [0,1] keeps rounding from making sqrt
     * return NaN. Points one degree of latitude apart give c ≈ 0.017453 rad, or about 111,195 m.
     */
    public static double haversineMeters(LatLon a, LatLon b) {
        double lat1 = Math.toRadians(a.lat());
        double lat2 = Math.toRadians(b.lat());
        double dLat = Math.toRadians(b.lat() - a.lat());
        double dLon = Math.toRadians(b.lon() - a.lon());

        double sinDLat = Math.sin(dLat / 2.0d);
        double sinDLon = Math.sin(dLon / 2.0d);
        double q = sinDLat * sinDLat + Math.cos(lat1) * Math.cos(lat2) * sinDLon * sinDLon;
        double c = 2.0d * Math.atan2(Math.sqrt(Math.min(1.0d, q)), Math.sqrt(Math.max(0.0d, 1.0d - q)));
        return EARTH_RADIUS_METERS * c;
    }

    /**
     * Returns the original trimmed spellings, deduplicated by cleaned name: name="Fazenda Boa
     * Vista" with alt_name="Boa Vista" yields only "Fazenda Boa Vista". A name made only of
     * ignored words, such as "Sede", is deduplicated by its lowercase text instead.
     */
    public static List<String> extractNames(OsmPrimitive primitive) {
        Map<String, String> names = new LinkedHashMap<>();
        for (String key : NAME_KEYS) {
            String value = primitive.get(key);
            if (value == null || value.trim().isEmpty()) {
                continue;
            }
            String[] split = value.split(";");
            for (String part : split) {
                String trimmed = part.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                String cleanName = buildCleanName(trimmed);
                String dedupeKey = cleanName.isEmpty() ? trimmed.toLowerCase(Locale.ROOT) : cleanName;
                names.putIfAbsent(dedupeKey, trimmed);
            }
        }
        return new ArrayList<>(names.values());
    }

    /**
     * NFD splits accented letters so the marks can be removed; everything else outside a-z0-9
     * becomes a space, so "São João-d'Oeste" becomes "sao joao d oeste".
     */
    public static String normalizeText(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9\\s]", " ")
            .replaceAll("\\s+", " ")
            .trim();
        return normalized;
    }

    /**
     * Normalizes, then drops ignored words: "Sítio do Pica-Pau" becomes "sitio do pica pau" and
     * then "pica pau".
     */
    public static String buildCleanName(String value) {
        String normalized = normalizeText(value);
        if (normalized.isEmpty()) {
            return "";
        }

        String[] words = normalized.split("\\s+");
        List<String> filtered = new ArrayList<>();
        for (String word : words) {
            String trimmed = word.trim();
            if (trimmed.isEmpty() || IGNORED_WORDS.contains(trimmed)) {
                continue;
            }
            filtered.add(trimmed);
        }

        return String.join(" ", filtered);
    }

    private static boolean isExactSameName(String a, String b) {
        String cleanA = buildCleanName(a);
        String cleanB = buildCleanName(b);

        // Nome idêntico após remover as palavras ignoradas
        if (!cleanA.isEmpty() && cleanA.equals(cleanB)) {
            return true;
        }

        // Alternativa: igualdade do texto normalizado, mantendo as palavras ignoradas
        String normalizedA = normalizeText(a);
        String normalizedB = normalizeText(b);
        return normalizedA.equals(normalizedB) && !normalizedA.isEmpty();
    }

    private static boolean isSimilarName(String a, String b) {
        String cleanA = buildCleanName(a);
        String cleanB = buildCleanName(b);

        if (cleanA.isEmpty() || cleanB.isEmpty()) {
            return false;
        }

        // Nomes idênticos
        if (cleanA.equals(cleanB)) {
            return true;
        }

        // Lengths are those of the cleaned strings, spaces included.
        int minLen = Math.min(cleanA.length(), cleanB.length());
        int maxLen = Math.max(cleanA.length(), cleanB.length());

        // Nomes muito curtos: evita falso positivo
        if (minLen < 4) {
            return false;
        }

        // Contenção substancial
        if (minLen >= 5 && (cleanA.contains(cleanB) || cleanB.contains(cleanA))) {
            return true;
        }

        // Distância de edição
        int distance = levenshteinDistance(cleanA, cleanB);
        int diffLen = Math.abs(cleanA.length() - cleanB.length());

        // Since edit distance is never less than the length difference, the first two branches
        // together accept any distance of 2 or less; the third adds distance 3 for names of 8 or
        // more characters whose lengths differ by at most 1. For example, "boa vista" and "boa
        // visto" are at distance 1, so they match.
        if (diffLen <= 2) {
            if (maxLen <= 6 && distance <= 2) {
                return true;
            }
            if (maxLen > 6 && distance <= 2) {
                return true;
            }
            if (maxLen >= 8 && distance <= 3 && diffLen <= 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Two-row dynamic programming using O(len b) memory. Rows are swapped after each pass, so dp0
     * holds the last computed row when the method returns; "casa" and "case" give 1.
     */
    private static int levenshteinDistance(String a, String b) {
        int[] dp0 = new int[b.length() + 1];
        int[] dp1 = new int[b.length() + 1];

        for (int j = 0; j <= b.length(); j++) {
            dp0[j] = j;
        }

        for (int i = 1; i <= a.length(); i++) {
            dp1[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = (a.charAt(i - 1) == b.charAt(j - 1)) ? 0 : 1;
                int deletion = dp0[j] + 1;
                int insertion = dp1[j - 1] + 1;
                int substitution = dp0[j - 1] + cost;
                dp1[j] = Math.min(Math.min(deletion, insertion), substitution);
            }
            int[] tmp = dp0;
            dp0 = dp1;
            dp1 = tmp;
        }

        return dp0[b.length()];
    }

    /**
     * Returns null for any rejected pair. The check is distance > farMeters, so exactly farMeters
     * still passes. The exact tier runs over all name pairs before the similar tier, so an exact
     * hit on an alt_name outranks a similar hit on name. Within a tier the first pair in name
     * order wins.
     */
    public static MatchResult evaluatePair(
        OsmPrimitive subject,
        LatLon subjectPosition,
        List<String> subjectNames,
        OsmPrimitive candidate,
        LatLon candidatePosition,
        List<String> candidateNames,
        double farMeters
    ) {
        if (subject == null || candidate == null || subject == candidate) {
            return null;
        }
        // Equal ids count as the same object only within one data set; copies in different layers
        // are compared like any other pair.
        if (subject.getPrimitiveId().equals(candidate.getPrimitiveId()) && subject.getDataSet() == candidate.getDataSet()) {
            return null;
        }
        if (candidate.getDataSet() == null) {
            return null;
        }
        if (subjectPosition == null || candidatePosition == null) {
            return null;
        }
        if (subjectNames == null || subjectNames.isEmpty() || candidateNames == null || candidateNames.isEmpty()) {
            return null;
        }

        double distance = haversineMeters(subjectPosition, candidatePosition);
        if (distance > farMeters) {
            return null;
        }

        for (String a : subjectNames) {
            for (String b : candidateNames) {
                if (isExactSameName(a, b)) {
                    return new MatchResult(candidate, MatchLevel.DUPLICATE, a, b, distance);
                }
            }
        }

        for (String a : subjectNames) {
            for (String b : candidateNames) {
                if (isSimilarName(a, b)) {
                    return new MatchResult(candidate, MatchLevel.SIMILAR, a, b, distance);
                }
            }
        }

        return null;
    }

    public static void sortMatches(List<MatchResult> matches) {
        // List.sort is stable, so matches equal in level and distance keep their candidate order.
        matches.sort((m1, m2) -> {
            int byLevel = Integer.compare(m1.getLevel().ordinal(), m2.getLevel().ordinal());
            if (byLevel != 0) {
                return byLevel;
            }
            return Double.compare(m1.getDistanceMeters(), m2.getDistanceMeters());
        });
    }
}
