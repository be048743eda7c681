/*
 * Keeps per-day request and fill counts for each price tier in SpManager and uses them to refuse
 * tiers whose fill rate has fallen too low; it also reads the datu width that the config stored.
 */
package com.pelvonia.ad.manager;

import com.pelvonia.ad.tools.SpManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Per-day request and fill counts of each price tier ("fenceng"), kept as yyyyMMdd-requests-fills
 * under fenceng_<type>_<source>_<id>, and the datu slot width.
 */
public final class CacheManager {

    private static String key(String type, String source, String id) {
        return "fenceng_" + type + "_" + source + "_" + id;
    }

    /**
     * Today's {requests, fills} of a tier.
     */
    private static int[] counts(String key) {
        String value = SpManager.getString(key, null);
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // A missing value, or a value from an earlier day, gives zeros, so the counts reset at
        // local midnight.
        if (value == null || !value.startsWith(today + "-")) {
            return new int[]{0, 0};
        }
        // split("-") yields the date, the requests and the fills, so parts[0] is skipped.
        String[] parts = value.split("-");
        return new int[]{Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
    }

    /**
     * A tier is refused for the rest of the day once it has had count requests and fewer than
     * low percent of them filled; a count or low of 0 means no limit.
     */
    public static boolean isCanRequsetFenceng(String type, String source, String id, int count, int low) {
        if (count <= 0 || low <= 0) {
            return true;
        }
        int[] counts = counts(key(type, source, id));
        // Example with count 10 and low 20: after 10 requests with 1 fill, 1*100 = 100 is below
        // 20*10 = 200, so the tier is refused; with 2 fills, 200 >= 200 and it passes. Fewer than
        // 10 requests always passes.
        return counts[0] < count || counts[1] * 100 >= low * counts[0];
    }

    /**
     * state 1: a request was sent; 2: it filled.
     */
    public static void updateCacheInfoFenceng(String type, int state, String source, String id) {
        String key = key(type, source, id);
        int[] counts = counts(key);
        // Any state other than 1 counts as a fill.
        counts[state == 1 ? 0 : 1]++;
        SpManager.putString(key, new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-" + counts[0] + "-" + counts[1]);
    }

    /**
     * The datu slot width in dp, from the config's datu_width.
     */
    public static int getDatuWidth() {
        return SpManager.getInt(AdKeys.datuWidth, 340);
    }
}
