/*
 * Holds the flag that MtgInitListener sets and SplashManager checks before mtg requests.
 */
package com.pelvonia.ad.manager;

public final class MtgManager {

    public static volatile boolean initialized = false;
}
