/*
 * STAND-IN for the gdt SDK, which can't be had here: the splash ad's callbacks, in the order
 * onADLoaded, onADPresent, onADExposure, onADClicked, onADDismissed (or onNoAD).
 */
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADLoaded(long expireTimestamp);

    void onADPresent();

    void onADExposure();

    void onADTick(long millisUntilFinished);

    void onADClicked();

    void onADDismissed();

    void onNoAD(AdError error);
}
