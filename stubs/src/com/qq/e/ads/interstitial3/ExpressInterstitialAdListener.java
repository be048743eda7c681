/*
 * STAND-IN for the gdt SDK, which can't be had here: the express interstitial's callbacks, in the
 * order onAdLoaded, onVideoCached (or onError); on show onShow, onExpose, onVideoComplete, onClick,
 * onClose.
 */
package com.qq.e.ads.interstitial3;

import com.qq.e.comm.util.AdError;

public interface ExpressInterstitialAdListener {
    void onAdLoaded();

    void onError(AdError error);

    void onVideoCached();

    void onShow();

    void onExpose();

    void onClick();

    void onVideoComplete();

    void onClose();
}
