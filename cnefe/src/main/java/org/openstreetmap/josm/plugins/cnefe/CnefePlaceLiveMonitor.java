/*
 * Watches every open OSM data layer for edits that touch objects carrying a place tag, and
 * collects them in a queue. After 700 ms with no further edits, it compares each queued object
 * against every eligible place in all layers using CnefePlaceMatcher, and shows a notification for
 * the best match. The layer listener keeps dataset listener registrations in step with the open
 * layers, and start must be called once to set this up. Listener callbacks fill pendingSubjects,
 * the Swing timer drains it, and notifiedKeys remembers which pairs were already shown. The
 * plugins.cnefe.places.live preference gates both queueing and flushing.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.openstreetmap.josm.data.coor.LatLon;
import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.data.osm.OsmPrimitive;
import org.openstreetmap.josm.data.osm.event.AbstractDatasetChangedEvent;
import org.openstreetmap.josm.data.osm.event.DataChangedEvent;
import org.openstreetmap.josm.data.osm.event.DataSetListener;
import org.openstreetmap.josm.data.osm.event.NodeMovedEvent;
import org.openstreetmap.josm.data.osm.event.PrimitivesAddedEvent;
import org.openstreetmap.josm.data.osm.event.PrimitivesRemovedEvent;
import org.openstreetmap.josm.data.osm.event.RelationMembersChangedEvent;
import org.openstreetmap.josm.data.osm.event.TagsChangedEvent;
import org.openstreetmap.josm.data.osm.event.WayNodesChangedEvent;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.Notification;
import org.openstreetmap.josm.gui.layer.LayerManager;
import org.openstreetmap.josm.gui.layer.OsmDataLayer;
import org.openstreetmap.josm.spi.preferences.Config;
import org.openstreetmap.josm.tools.ImageProvider;

public final class CnefePlaceLiveMonitor implements DataSetListener, LayerManager.LayerChangeListener {
    /**
     * Single eagerly built instance, so the object removed as a listener is always the same one
     * that was added.
     */
    private static final CnefePlaceLiveMonitor INSTANCE = new CnefePlaceLiveMonitor();

    /**
     * Sets backed by ConcurrentHashMap let listener callbacks and the timer read and write them
     * without external locking.
     */
    private final Set<DataSet> attachedDataSets;
    private final Set<OsmPrimitive> pendingSubjects;
    /**
     * Nothing in this class clears this set, so a pair that was shown once stays silent for the
     * rest of the session.
     */
    private final Set<String> notifiedKeys;
    private final Timer debounceTimer;

    private CnefePlaceLiveMonitor() {
        this.attachedDataSets = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.pendingSubjects = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.notifiedKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());
        // Non-repeating timer: each restart pushes the deadline back, so a burst of edits yields
        // one flush 700 ms after the last edit, and the action runs on the Swing event thread.
        this.debounceTimer = new Timer(700, event -> flushPending());
        this.debounceTimer.setRepeats(false);
    }

    public static CnefePlaceLiveMonitor getInstance() {
        return INSTANCE;
    }

    public void start() {
        // Without a layer manager nothing is registered, and the monitor stays inactive.
        if (MainApplication.getLayerManager() == null) {
            return;
        }

        MainApplication.getLayerManager().addLayerChangeListener(this);
        syncLayers();
    }

    /**
     * Reconciles listener registrations with the open layers; the set's add returns false for a
     * dataset already attached, so two layers sharing one dataset register the listener only once.
     */
    public void syncLayers() {
        if (MainApplication.getLayerManager() == null) {
            return;
        }

        Set<DataSet> currentDataSets = new HashSet<>();
        for (OsmDataLayer layer : MainApplication.getLayerManager().getLayersOfType(OsmDataLayer.class)) {
            if (layer.getDataSet() == null) {
                continue;
            }

            currentDataSets.add(layer.getDataSet());
            if (attachedDataSets.add(layer.getDataSet())) {
                layer.getDataSet().addDataSetListener(this);
            }
        }

        // Remove os listeners de camadas que não estão mais abertas.
        for (DataSet dataSet : new ArrayList<>(attachedDataSets)) {
            if (!currentDataSets.contains(dataSet)) {
                dataSet.removeDataSetListener(this);
                attachedDataSets.remove(dataSet);
            }
        }
    }

    private boolean isLiveEnabled() {
        return Config.getPref().getBoolean("plugins.cnefe.places.live", true);
    }

    /**
     * Only a cheap filter runs here (non-null, not deleted, has a place key); the full eligibility
     * check is deferred to flushPending so that bursts stay inexpensive.
     */
    private void scheduleCheck(Iterable<? extends OsmPrimitive> primitives) {
        if (!isLiveEnabled() || primitives == null) {
            return;
        }

        boolean enqueued = false;
        for (OsmPrimitive primitive : primitives) {
            if (primitive == null || primitive.isDeleted() || !primitive.hasKey("place")) {
                continue;
            }
            pendingSubjects.add(primitive);
            enqueued = true;
        }

        if (enqueued) {
            // The restart goes through the Swing event queue, so it runs on the EDT whichever
            // thread delivered the dataset event.
            SwingUtilities.invokeLater(debounceTimer::restart);
        }
    }

    private void flushPending() {
        // While live checking is disabled, queued objects are dropped rather than kept for later.
        if (!isLiveEnabled()) {
            pendingSubjects.clear();
            return;
        }

        // The queue is snapshotted before clearing so that the loop below works on a fixed list.
        List<OsmPrimitive> subjects = new ArrayList<>(pendingSubjects);
        pendingSubjects.clear();
        if (subjects.isEmpty()) {
            return;
        }

        // The default limit is 3000 m; pairs farther apart than this are never matched.
        double farMeters = Config.getPref().getDouble("plugins.cnefe.places.far_meters", 3000.0d);
        List<OsmPrimitive> candidates = new ArrayList<>();
        for (OsmDataLayer layer : MainApplication.getLayerManager().getLayersOfType(OsmDataLayer.class)) {
            if (layer.getDataSet() == null) {
                continue;
            }
            // Candidates are rebuilt from every layer on each flush, so the cost grows with the
            // total number of primitives loaded.
            for (OsmPrimitive primitive : layer.getDataSet().allNonDeletedPrimitives()) {
                if (CnefePlaceMatcher.isEligiblePlace(primitive)) {
                    candidates.add(primitive);
                }
            }
        }

        // Position and names are computed once per candidate; subjects are looked up in the same
        // maps, so a subject that is not among the candidates gets null and is skipped below.
        Map<OsmPrimitive, LatLon> positionCache = new LinkedHashMap<>();
        Map<OsmPrimitive, List<String>> nameCache = new LinkedHashMap<>();
        for (OsmPrimitive candidate : candidates) {
            positionCache.put(candidate, CnefePlaceMatcher.getPosition(candidate));
            nameCache.put(candidate, CnefePlaceMatcher.extractNames(candidate));
        }

        for (OsmPrimitive subject : subjects) {
            // Eligibility is checked again because tags may have changed, or names been removed,
            // since the object was queued.
            if (!CnefePlaceMatcher.isEligiblePlace(subject)) {
                continue;
            }

            LatLon subjectPosition = positionCache.get(subject);
            List<String> subjectNames = nameCache.get(subject);
            if (subjectPosition == null || subjectNames == null || subjectNames.isEmpty()) {
                continue;
            }

            List<CnefePlaceMatcher.MatchResult> matches = new ArrayList<>();
            for (OsmPrimitive candidate : candidates) {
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

            // After sorting, index 0 is the best match: DUPLICATE before SIMILAR, then the
            // nearest.
            CnefePlaceMatcher.sortMatches(matches);
            CnefePlaceMatcher.MatchResult best = matches.get(0);
            // The key includes the match level, so a pair first reported as SIMILAR is shown again
            // if it later becomes DUPLICATE; the order is subject then candidate, so A→B and B→A
            // are separate keys.
            String key = String.valueOf(subject.getPrimitiveId()) + "|"
                + String.valueOf(best.getCandidate().getPrimitiveId()) + "|" + best.getLevel().name();

            // Evita reexibir o mesmo par repetidamente.
            if (!notifiedKeys.add(key)) {
                continue;
            }

            // %.0f rounds the distance to whole meters, so 1234.6 is shown as "1235 m"; the text
            // is HTML and stays on screen for 6000 ms.
            String message = String.format(
                "<b>CNEFE 2022 - Poss\u00edveis Nomes de lugares duplicados</b><br>%s: \"%s\" \u2194 \"%s\" (%.0f m)",
                best.getLevel().getLabel(),
                best.getSubjectName(),
                best.getCandidateName(),
                best.getDistanceMeters()
            );
            new Notification(message)
                .setIcon(ImageProvider.get("warning-small"))
                .setDuration(6000)
                .show();
        }
    }

    @Override
    public void primitivesAdded(PrimitivesAddedEvent event) {
        // Added primitives, for example from a download or a paste, are all passed through the
        // place-key filter.
        scheduleCheck(event.getPrimitives());
    }

    @Override
    public void tagsChanged(TagsChangedEvent event) {
        scheduleCheck(Collections.singletonList(event.getPrimitive()));
    }

    @Override
    public void nodeMoved(NodeMovedEvent event) {
        // Only the moved node itself is queued, and only if it carries a place tag; a way is
        // queued through wayNodesChanged.
        scheduleCheck(Collections.singletonList(event.getNode()));
    }

    @Override
    public void wayNodesChanged(WayNodesChangedEvent event) {
        scheduleCheck(Collections.singletonList(event.getChangedWay()));
    }

    /**
     * Removals and relation changes need no check: deleted objects drop out of the candidates at
     * the next flush through allNonDeletedPrimitives.
     */
    @Override
    public void relationMembersChanged(RelationMembersChangedEvent event) {
    }

    @Override
    public void primitivesRemoved(PrimitivesRemovedEvent event) {
    }

    @Override
    public void otherDatasetChange(AbstractDatasetChangedEvent event) {
    }

    @Override
    public void dataChanged(DataChangedEvent event) {
        if (event == null || event.getDataset() == null) {
            return;
        }
        // A bulk change re-queues every place-tagged object in that dataset.
        scheduleCheck(event.getDataset().allNonDeletedPrimitives());
    }

    @Override
    public void layerAdded(LayerManager.LayerAddEvent event) {
        syncLayers();
    }

    @Override
    public void layerRemoving(LayerManager.LayerRemoveEvent event) {
        // The layer is still listed while it is being removed, so the sync runs after the removal.
        SwingUtilities.invokeLater(this::syncLayers);
    }

    @Override
    public void layerOrderChanged(LayerManager.LayerOrderChangeEvent event) {
        syncLayers();
    }
}
