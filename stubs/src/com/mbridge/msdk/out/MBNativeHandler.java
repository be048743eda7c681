/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * A unit id of digits loads one Campaign; the library draws it, and the view it registers
 * reports the impression once shown, and clicks.
 */
package com.mbridge.msdk.out;

import android.app.Activity;
import android.view.View;

import com.mbridge.msdk.MBridgeConstans;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubs.StubAd;

public class MBNativeHandler {

    private final String unitId;
    private NativeListener.NativeAdListener listener;

    /** A modifiable map holding both ids. */
    public static Map<String, Object> getNativeProperties(String placementId, String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(MBridgeConstans.PLACEMENT_ID, placementId);
        properties.put("unit_id", unitId);
        return properties;
    }

    public MBNativeHandler(Map<String, Object> properties, Activity activity) {
        this.unitId = String.valueOf(properties.get("unit_id"));
    }

    public void setAdListener(NativeListener.NativeAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        StubAd.later(() -> {
            if (StubAd.fills(unitId)) {
                listener.onAdLoaded(Collections.singletonList(new Campaign(unitId)), 0);
            } else {
                listener.onAdLoadError("no ad for unit id " + unitId);
            }
        });
    }

    /** The view now shows the campaign: reports the impression once it is shown, and clicks on it. */
    public void registerView(View view, Campaign campaign) {
        view.setOnClickListener(v -> listener.onAdClick(campaign));
        StubAd.whenShown(view, () -> listener.onLoggingImpression(0));
    }

    /** The stand-in holds nothing that needs freeing. */
    public void release() {
    }
}
