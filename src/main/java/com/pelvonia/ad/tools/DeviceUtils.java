package com.pelvonia.ad.tools;

public final class DeviceUtils {

    /**
     * The device level that the "dev" of a cache config entry is compared with; the banner, datu
     * and video cache managers use the same 107.
     */
    public static int getDevLevel() {
        return 107;
    }
}
