/*
 * Hands out the toutiao SDK manager only once initialized is true; otherwise, or if
 * TTAdSdk.getAdManager throws, getAdManager returns null, which SplashManager treats as no ad.
 */
package com.pelvonia.ad.manager;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public final class ToutiaoManager {

    public static volatile boolean initialized = false;

    public static TTAdManager getAdManager() {
        if (initialized) {
            try {
                return TTAdSdk.getAdManager();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
