/*
 * STAND-IN for the gdt SDK, which can't be had here: the banner's callbacks, in the order
 * onADReceive (or onNoAD), onADExposure, onADClicked, onADClosed.
 */
package com.qq.e.ads.banner2;

import com.qq.e.comm.util.AdError;

public interface UnifiedBannerADListener {
    void onADReceive();

    void onNoAD(AdError error);

    void onADExposure();

    void onADClosed();

    void onADClicked();

    void onADLeftApplication();

    void onADOpenOverlay();

    void onADCloseOverlay();
}
