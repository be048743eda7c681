/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * A unit id of digits loads one placeholder video; shown over the activity, it plays to the end
 * at once and grants its reward when closed.
 */
package com.mbridge.msdk.out;

import android.app.Activity;

import stubs.StubAd;

public class MBRewardVideoHandler {

    private final Activity activity;
    private final String placementId;
    private final String unitId;
    private RewardVideoListener listener;
    private boolean loaded;

    public MBRewardVideoHandler(Activity activity, String placementId, String unitId) {
        this.activity = activity;
        this.placementId = placementId;
        this.unitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        StubAd.later(() -> {
            if (StubAd.fills(unitId)) {
                loaded = true;
                listener.onLoadSuccess(placementId, unitId);
                listener.onVideoLoadSuccess(placementId, unitId);
            } else {
                listener.onVideoLoadFail("no ad for unit id " + unitId);
            }
        });
    }

    /** Shows a loaded ad once; does nothing otherwise. The two arguments are not used. */
    public void show(String rewardId, String userId) {
        if (!loaded) {
            return;
        }
        loaded = false;
        StubAd.later(() -> {
            StubAd.showOver(activity,
                    StubAd.view(activity, "mtg", unitId, () -> listener.onVideoAdClicked(placementId, unitId)),
                    () -> listener.onAdClose(true, "reward", 1f));
            listener.onAdShow();
            listener.onVideoComplete(placementId, unitId);
            listener.onEndcardShow(placementId, unitId);
        });
    }
}
