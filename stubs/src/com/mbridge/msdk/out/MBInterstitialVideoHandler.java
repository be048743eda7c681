/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * A unit id of digits loads one placeholder full-screen video; shown over the activity, it plays
 * to the end at once.
 */
package com.mbridge.msdk.out;

import android.app.Activity;

import stubs.StubAd;

public class MBInterstitialVideoHandler {

    private final Activity activity;
    private final String placementId;
    private final String unitId;
    private InterstitialVideoListener listener;
    private boolean loaded;

    public MBInterstitialVideoHandler(Activity activity, String placementId, String unitId) {
        this.activity = activity;
        this.placementId = placementId;
        this.unitId = unitId;
    }

    public void setInterstitialVideoListener(InterstitialVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        StubAd.later(() -> {
            if (StubAd.fills(unitId)) {
                loaded = true;
                listener.onVideoLoadSuccess(placementId, unitId);
            } else {
                listener.onVideoLoadFail("no ad for unit id " + unitId);
            }
        });
    }

    /** Shows a loaded ad once; does nothing otherwise. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        StubAd.later(() -> {
            StubAd.showOver(activity,
                    StubAd.view(activity, "mtg", unitId, () -> listener.onVideoAdClicked(placementId, unitId)),
                    () -> listener.onAdClose(true));
            listener.onAdShow();
            listener.onVideoComplete(placementId, unitId);
        });
    }
}
