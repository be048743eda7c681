/*
 * STAND-IN for the gdt SDK, which can't be had here: a reward video that loads for a digit-only
 * position id and, when shown, puts a placeholder over the activity and grants its reward.
 */
package com.qq.e.ads.rewardvideo;

import android.app.Activity;

import com.qq.e.comm.util.AdError;

import java.util.Collections;

import stubs.StubAd;

public class RewardVideoAD {

    private final String posId;
    private final RewardVideoADListener listener;
    private boolean loaded;

    public RewardVideoAD(Activity activity, String posId, RewardVideoADListener listener) {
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
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public void showAD(Activity activity) {
        if (!loaded) {
            return;
        }
        StubAd.later(() -> {
            StubAd.showOver(activity, StubAd.view(activity, "gdt", posId, listener::onADClick), listener::onADClose);
            listener.onADShow();
            listener.onADExpose();
            // onVideoComplete and onReward come at once on show in this stub, not after the video
            // plays as in the gdt SDK.
            listener.onVideoComplete();
            listener.onReward(Collections.singletonMap("posId", posId));
        });
    }
}
