/*
 * Keeps one MVT imagery entry, named LAYER_NAME, in JOSM's imagery layer list, set from a
 * user-supplied URL. URLs are normalized first by removing an optional "mvt:" or "mvt[n]:" prefix
 * and rewriting {z} to {zoom}. Entries matching by name, or by the new or previous URL, collapse
 * into one rebuilt entry, or are removed when the URL is empty. The list is rebuilt by clearing
 * and re-adding, then saved through reflection, and a short notification can report the result.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.ImageIcon;

import org.openstreetmap.josm.data.imagery.ImageryInfo;
import org.openstreetmap.josm.data.imagery.ImageryLayerInfo;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.Notification;
import org.openstreetmap.josm.tools.ImageProvider;

public final class CnefeImageryManager {

    public static final String LAYER_NAME = "CNEFE 2022 / IBGE";
    public static final int DEFAULT_MAX_ZOOM = 25;

    private CnefeImageryManager() {
    }

    public static String normalizeMvtUrl(String url) {
        if (url == null) {
            return "";
        }
        String normalized = url.trim();
        if (normalized.isEmpty()) {
            return "";
        }
        normalized = normalized.replaceFirst("(?i)^mvt(\\[\\d+\\])?:", "").trim();
        normalized = normalized.replaceAll("([?&]z=)\\{z\\}", "$1{zoom}");
        if (!normalized.contains("{zoom}") && normalized.contains("{z}")) {
            normalized = normalized.replace("{z}", "{zoom}");
        }
        return normalized;
    }

    /**
     * Only the scheme prefix is checked, ignoring case.
     */
    public static boolean isValidHttpUrl(String url) {
        if (url == null || url.isBlank()) {
            return false;
        }
        String normalized = url.trim().toLowerCase();
        return normalized.startsWith("https://") || normalized.startsWith("http://");
    }

    /**
     * An empty new URL means remove. A URL that is not http or https throws
     * IllegalArgumentException before the list is touched. Matching entries collapse into one at
     * the position of the first match, or the entry is appended when none matches. Example: [A,
     * old CNEFE, B, copy with new URL] becomes [A, new entry, B].
     */
    public static void syncImageryEntry(String newUrlRaw, String previousUrlRaw) {
        String newUrl = normalizeMvtUrl(newUrlRaw);
        String previousUrl = normalizeMvtUrl(previousUrlRaw);

        if (newUrl.isEmpty()) {
            removeImageryEntry(previousUrl);
            return;
        }

        if (!isValidHttpUrl(newUrl)) {
            throw new IllegalArgumentException("A URL MVT deve começar com http:// ou https://.");
        }

        ImageryInfo target = buildImageryInfo(newUrl);
        // Copied because the live list is cleared before the filtered entries are re-added.
        List<ImageryInfo> oldEntries = new ArrayList<>(ImageryLayerInfo.instance.getLayers());
        List<ImageryInfo> filtered = new ArrayList<>();
        boolean cnefeAdded = false;

        for (ImageryInfo info : oldEntries) {
            boolean sameName = LAYER_NAME.equalsIgnoreCase(info.getName());
            boolean sameUrl = Objects.equals(normalizeMvtUrl(info.getUrl()), newUrl)
                    || (!previousUrl.isEmpty() && Objects.equals(normalizeMvtUrl(info.getUrl()), previousUrl));

            if (sameName || sameUrl) {
                if (!cnefeAdded) {
                    filtered.add(target);
                    cnefeAdded = true;
                }
                continue;
            }
            filtered.add(info);
        }

        if (!cnefeAdded) {
            filtered.add(target);
        }

        ImageryLayerInfo.instance.clear();
        for (ImageryInfo info : filtered) {
            ImageryLayerInfo.instance.add(info);
        }

        persistImageryLayers();
    }

    /**
     * Removes every entry matching by name or by the previous URL; when nothing matches, the list
     * is neither rebuilt nor saved.
     */
    public static void removeImageryEntry(String previousUrlRaw) {
        String previousUrl = normalizeMvtUrl(previousUrlRaw);
        List<ImageryInfo> entries = new ArrayList<>(ImageryLayerInfo.instance.getLayers());
        List<ImageryInfo> filtered = new ArrayList<>();
        boolean removed = false;

        for (ImageryInfo info : entries) {
            boolean same = LAYER_NAME.equalsIgnoreCase(info.getName())
                    || (!previousUrl.isEmpty() && Objects.equals(normalizeMvtUrl(info.getUrl()), previousUrl));
            if (same) {
                removed = true;
                continue;
            }
            filtered.add(info);
        }

        if (!removed) {
            return;
        }

        ImageryLayerInfo.instance.clear();
        for (ImageryInfo info : filtered) {
            ImageryLayerInfo.instance.add(info);
        }

        persistImageryLayers();
    }

    private static ImageryInfo buildImageryInfo(String url) {
        // A new entry is built each time, so the replacement never carries settings over from the
        // old entry.
        ImageryInfo info = new ImageryInfo(LAYER_NAME, url);
        info.setImageryType(ImageryInfo.ImageryType.MVT);
        info.setDefaultMaxZoom(DEFAULT_MAX_ZOOM);
        return info;
    }

    /**
     * Prefers save(boolean) with true, then falls back to the no-argument save; if both fail the
     * change stays only in memory.
     */
    private static void persistImageryLayers() {
        try {
            ImageryLayerInfo.class.getMethod("save", boolean.class).invoke(ImageryLayerInfo.instance, true);
            return;
        } catch (NoSuchMethodException ignored) {
            // Fallback below for compatibility.
        } catch (Exception ignored) {
            // Fallback below for compatibility.
        }

        try {
            ImageryLayerInfo.class.getMethod("save").invoke(ImageryLayerInfo.instance);
        } catch (Exception ignored) {
            // Best effort only.
        }
    }

    /**
     * Does nothing without a main frame. The message follows a bold HTML title and stays for 5000
     * ms; a missing icon only drops the icon.
     */
    public static void notifyImageryUpdated(String message) {
        if (MainApplication.getMainFrame() == null) {
            return;
        }
        Notification notification = new Notification("<b>CNEFE 2022</b><br>" + message).setDuration(5000);
        try {
            ImageIcon icon = ImageProvider.get("info.small");
            if (icon != null) {
                notification.setIcon(icon);
            }
        } catch (Throwable ignored) {
            // Optional visual icon only.
        }
        notification.show();
    }
}
