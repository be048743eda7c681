/*
 * Reports a fixed device level; every call returns the same constant.
 */
package com.pelvonia.ad.tools;

public final class DeviceUtils {

    /**
     * The device level that the "dev" of a cache config entry is compared with, by every cache
     * manager.
     */
    public static int getDevLevel() {
        return 107;
    }
}
