/*
 * Holds the flag that tells whether the kuaishou SDK has finished starting.
 */
package com.pelvonia.ad.manager;

public final class KsManager {

    /**
     * Set by the kuaishou SDK init (AdConfigManager); every kuaishou load checks it.
     */
    public static volatile boolean initialized = false;
}
