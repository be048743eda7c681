/*
 * STAND-IN for the gdt SDK, which can't be had here: the interstitial's callbacks, in the order
 * onADReceive, onVideoCached (or onNoAD); on show onADOpened, onADExposure, onADClicked, onADClosed.
 */
package com.qq.e.ads.interstitial2;

import com.qq.e.comm.util.AdError;

public interface UnifiedInterstitialADListener {
    void onADReceive();

    void onVideoCached();

    void onNoAD(AdError error);

    void onADOpened();

    void onADExposure();

    void onADClicked();

    void onADClosed();

    void onADLeftApplication();
}
