/*
 * Receives the mtg SDK init result: success sets MtgManager.initialized and tells AdConfigManager
 * mtg is ready, while failure only logs.
 */
package com.pelvonia.ad.manager;

import com.pelvonia.ad.tools.AdLogger;
import com.mbridge.msdk.out.SDKInitStatusListener;

final class MtgInitListener implements SDKInitStatusListener {
    
    @Override
    public final void onInitFail() {
        AdLogger.log("---MtgManager---", "onInitFail");
    }

    @Override
    public final void onInitSuccess() {
        AdLogger.log("---MtgManager---", "onInitSuccess");
        // SplashManager skips mtg until this is set.
        MtgManager.initialized = true;
        AdConfigManager.sdkReady("mtg");
    }
}
