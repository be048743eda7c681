/*
 * STAND-IN for the gdt SDK, which can't be had here: an express reward video that loads for a
 * digit-only position id and, when shown, puts a placeholder over the activity and grants its reward.
 */
package com.qq.e.ads.rewardvideo2;

import android.app.Activity;

import com.qq.e.comm.util.AdError;

import java.util.Collections;

import stubs.StubAd;

public class ExpressRewardVideoAD {

    private final Activity activity;
    private final String posId;
    private final ExpressRewardVideoAdListener listener;
    private boolean loaded;

    public ExpressRewardVideoAD(Activity activity, String posId, ExpressRewardVideoAdListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        StubAd.later(() -> {
            loaded = StubAd.fills(posId);
            if (!loaded) {
                listener.onError(new AdError(404, "gdt: no reward video for position id " + posId));
                return;
            }
            listener.onAdLoaded();
            listener.onVideoCached();
        });
    }

    /** Shows over the given activity, or over the one the ad was made with when it is null. */
    public void showAD(Activity over) {
        if (!loaded) {
            return;
        }
        Activity target = over != null ? over : activity;
        StubAd.later(() -> {
            StubAd.showOver(target, StubAd.view(target, "gdt", posId, listener::onClick), listener::onClose);
            listener.onShow();
            listener.onExpose();
            // onVideoComplete and onReward come at once on show in this stub, not after the video
            // plays as in the gdt SDK.
            listener.onVideoComplete();
            listener.onReward(Collections.singletonMap("posId", posId));
        });
    }
}
