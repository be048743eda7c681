/*
 * Debug-logs a message under the caller's tag; a null message prints as the word null.
 */
package com.pelvonia.ad.tools;

import android.util.Log;

public final class AdLogger {

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
