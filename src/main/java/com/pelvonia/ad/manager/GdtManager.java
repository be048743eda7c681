/*
 * Holds the flag that tells whether the gdt SDK has finished starting.
 */
package com.pelvonia.ad.manager;

public final class GdtManager {

    /**
     * Set by the gdt SDK init (AdConfigManager); every gdt and gdt2 load checks it.
     */
    public static volatile boolean initialized = false;
}
