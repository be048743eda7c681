/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * A unit id of digits loads one placeholder interstitial, shown over the activity.
 */
package com.mbridge.msdk.out;

import android.app.Activity;

import java.util.Map;

import stubs.StubAd;

public class MBInterstitialHandler {

    private final Activity activity;
    private final String unitId;
    private InterstitialListener listener;
    private boolean loaded;

    /** The unit id is read from the properties under "unit_id". */
    public MBInterstitialHandler(Activity activity, Map<String, Object> properties) {
        this.activity = activity;
        this.unitId = String.valueOf(properties.get("unit_id"));
    }

    public void setInterstitialListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void preload() {
        StubAd.later(() -> {
            if (StubAd.fills(unitId)) {
                loaded = true;
                listener.onInterstitialLoadSuccess();
            } else {
                listener.onInterstitialLoadFail("no ad for unit id " + unitId);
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
                    StubAd.view(activity, "mtg", unitId, () -> listener.onInterstitialAdClick()),
                    () -> listener.onInterstitialClosed());
            listener.onInterstitialShowSuccess();
        });
    }
}
