/*
 * Wraps one private SharedPreferences file. Every call looks the file up again through AppContext,
 * so AppContext.set() must have run first. Writes use apply(), which updates memory at once and
 * saves to disk later, so a read right after a put already sees the new value.
 */
package com.pelvonia.ad.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's SharedPreferences: the values of the remote config (AdKeys names) and the daily
 * counters.
 */
public final class SpManager {

    private static SharedPreferences sp() {
        return AppContext.getContext().getSharedPreferences("pelvonia_ad", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return sp().getString(key, def);
    }

    public static int getInt(String key, int def) {
        return sp().getInt(key, def);
    }

    public static long getLong(String key, long def) {
        return sp().getLong(key, def);
    }

    public static void putString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public static void putInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }
}
