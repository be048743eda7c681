/*
 * STAND-IN for the gdt SDK, which can't be had here: a half-screen interstitial that loads for a
 * digit-only position id and, when shown, puts a placeholder over the activity.
 */
package com.qq.e.ads.interstitial3;

import android.app.Activity;

import com.qq.e.ads.nativ.express2.VideoOption2;
import com.qq.e.comm.util.AdError;

import stubs.StubAd;

public class ExpressInterstitialAD {

    private final String posId;
    private final ExpressInterstitialAdListener listener;
    private boolean loaded;

    public ExpressInterstitialAD(Activity activity, String posId, ExpressInterstitialAdListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    /** The placeholder plays no video, so the options change nothing. */
    public void setVideoOption(VideoOption2 option) {
    }

    public void loadHalfScreenAD() {
        StubAd.later(() -> {
            loaded = StubAd.fills(posId);
            if (!loaded) {
                listener.onError(new AdError(404, "gdt: no interstitial ad for position id " + posId));
                return;
            }
            listener.onAdLoaded();
            listener.onVideoCached();
        });
    }

    public void showHalfScreenAD(Activity activity) {
        if (!loaded) {
            return;
        }
        StubAd.later(() -> {
            StubAd.showOver(activity, StubAd.view(activity, "gdt", posId, listener::onClick), listener::onClose);
            listener.onShow();
            listener.onExpose();
            // onVideoComplete comes at once on show in this stub, not when a video ends as in the
            // gdt SDK.
            listener.onVideoComplete();
        });
    }
}
