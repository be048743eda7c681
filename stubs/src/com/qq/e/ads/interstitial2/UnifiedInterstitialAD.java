/*
 * STAND-IN for the gdt SDK, which can't be had here: an interstitial (as a popup or full screen)
 * that loads for a digit-only position id and, when shown, puts a placeholder over the activity.
 */
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.comm.util.AdError;

import stubs.StubAd;

public class UnifiedInterstitialAD {

    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private boolean loaded;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        StubAd.later(() -> {
            loaded = StubAd.fills(posId);
            if (!loaded) {
                listener.onNoAD(new AdError(404, "gdt: no interstitial ad for position id " + posId));
                return;
            }
            listener.onADReceive();
            listener.onVideoCached();
        });
    }

    public void showAsPopupWindow(Activity activity) {
        if (!loaded) {
            return;
        }
        StubAd.later(() -> {
            StubAd.showOver(activity, StubAd.view(activity, "gdt", posId, listener::onADClicked), listener::onADClosed);
            listener.onADOpened();
            listener.onADExposure();
        });
    }
}
