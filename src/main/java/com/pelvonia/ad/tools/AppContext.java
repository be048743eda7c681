/*
 * Holds the application Context for code that has no Activity at hand; getContext() returns null
 * until set() has run.
 */
package com.pelvonia.ad.tools;

import android.content.Context;

/**
 * Holds the application Context, set once by the start (AmJyManager).
 */
public final class AppContext {

    private static Context context;

    public static void set(Context c) {
        context = c.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
