/*
 * Debug-logs a message under one fixed tag; a null message prints as null.
 */
package com.pelvonia.ad.tools;

import android.util.Log;

public final class LogUtil {

    private static final String TAG = "PelvoniaAd";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
