/*
 * A JOSM validator test that reports places whose names look duplicated. During a validation run,
 * visit collects the eligible nodes and ways being validated. endTest compares each of them
 * against every eligible place in all open layers through CnefePlaceMatcher. It reports one
 * warning, with code 7300, per unordered pair of a subject and its best match. startTest empties
 * the subject list, and endTest empties it again in a finally block, so a failure cannot leave
 * stale subjects for the next run.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openstreetmap.josm.data.coor.LatLon;
import org.openstreetmap.josm.data.osm.Node;
import org.openstreetmap.josm.data.osm.OsmPrimitive;
import org.openstreetmap.josm.data.osm.Way;
import org.openstreetmap.josm.data.validation.Severity;
import org.openstreetmap.josm.data.validation.Test;
import org.openstreetmap.josm.data.validation.TestError;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.layer.OsmDataLayer;
import org.openstreetmap.josm.gui.progress.ProgressMonitor;
import org.openstreetmap.josm.spi.preferences.Config;

public class CnefePlaceValidatorTest extends Test {
    private static final String GROUP_TITLE = "CNEFE 2022 - Possíveis Nomes de lugares duplicados";
    /**
     * Filled by visit between startTest and endTest.
     */
    private final List<OsmPrimitive> subjects;

    public CnefePlaceValidatorTest() {
        super(GROUP_TITLE, "Detecta lugares com nomes iguais ou parecidos nas camadas abertas.");
        this.subjects = new ArrayList<>();
    }

    @Override
    public void startTest(ProgressMonitor progressMonitor) {
        super.startTest(progressMonitor);
        subjects.clear();
    }

    @Override
    public void visit(Node node) {
        if (CnefePlaceMatcher.isEligiblePlace(node)) {
            subjects.add(node);
        }
    }

    @Override
    public void visit(Way way) {
        if (CnefePlaceMatcher.isEligiblePlace(way)) {
            subjects.add(way);
        }
    }

    @Override
    public void endTest() {
        try {
            double farMeters = Config.getPref().getDouble("plugins.cnefe.places.far_meters", 3000.0d);
            // Candidates come from all open layers, not only from the validated data, so a subject
            // can match an object in another layer.
            List<OsmPrimitive> targetCandidates = collectAllLayerCandidates();

            Map<OsmPrimitive, LatLon> positionCache = new LinkedHashMap<>();
            Map<OsmPrimitive, List<String>> nameCache = new LinkedHashMap<>();
            for (OsmPrimitive candidate : targetCandidates) {
                positionCache.put(candidate, CnefePlaceMatcher.getPosition(candidate));
                nameCache.put(candidate, CnefePlaceMatcher.extractNames(candidate));
            }
            Set<String> seenPairKeys = new HashSet<>();

            for (OsmPrimitive subject : subjects) {
                // A subject that is not among the candidates has no cache entry and is skipped.
                LatLon subjectPosition = positionCache.get(subject);
                List<String> subjectNames = nameCache.get(subject);

                if (subjectPosition == null || subjectNames == null || subjectNames.isEmpty()) {
                    continue;
                }

                List<CnefePlaceMatcher.MatchResult> matches = new ArrayList<>();
                for (OsmPrimitive candidate : targetCandidates) {
                    CnefePlaceMatcher.MatchResult match = CnefePlaceMatcher.evaluatePair(
                        subject,
                        subjectPosition,
                        subjectNames,
                        candidate,
                        positionCache.get(candidate),
                        nameCache.get(candidate),
                        farMeters
                    );
                    if (match != null) {
                        matches.add(match);
                    }
                }

                if (matches.isEmpty()) {
                    continue;
                }

                CnefePlaceMatcher.sortMatches(matches);
                CnefePlaceMatcher.MatchResult best = matches.get(0);
                // The key does not depend on argument order, so when A's best match is B and B's
                // best is A, only one warning is raised.
                String pairKey = buildCanonicalPairKey(subject, best.getCandidate());
                if (!seenPairKeys.add(pairKey)) {
                    continue;
                }

                // The message carries only the group title; the names and the distance appear only
                // in the live notification.
                TestError error = TestError.builder(this, Severity.WARNING, 7300)
                    .message(GROUP_TITLE)
                    .primitives(Arrays.asList(subject, best.getCandidate()))
                    .build();

                errors.add(error);
            }
        } finally {
            // Runs even when matching throws, so super.endTest always finishes the run.
            subjects.clear();
            super.endTest();
        }
    }

    /**
     * Each side is identified by its dataset's identity hash, its primitive type and its unique
     * id, so equal ids in different layers stay distinct. The two parts are ordered by plain
     * string comparison, which only needs to be consistent.
     */
    private String buildCanonicalPairKey(OsmPrimitive first, OsmPrimitive second) {
        String firstKey = System.identityHashCode(first.getDataSet()) + ":"
            + first.getPrimitiveId().getType() + ":" + first.getPrimitiveId().getUniqueId();
        String secondKey = System.identityHashCode(second.getDataSet()) + ":"
            + second.getPrimitiveId().getType() + ":" + second.getPrimitiveId().getUniqueId();

        if (firstKey.compareTo(secondKey) <= 0) {
            return firstKey + "|" + secondKey;
        }
        return secondKey + "|" + firstKey;
    }

    private List<OsmPrimitive> collectAllLayerCandidates() {
        List<OsmPrimitive> candidates = new ArrayList<>();
        // Without a layer manager the list is empty, so endTest reports nothing.
        if (MainApplication.getLayerManager() == null) {
            return candidates;
        }

        for (OsmDataLayer layer : MainApplication.getLayerManager().getLayersOfType(OsmDataLayer.class)) {
            if (layer.getDataSet() == null) {
                continue;
            }
            for (OsmPrimitive primitive : layer.getDataSet().allNonDeletedPrimitives()) {
                if (CnefePlaceMatcher.isEligiblePlace(primitive)) {
                    candidates.add(primitive);
                }
            }
        }

        return candidates;
    }
}
