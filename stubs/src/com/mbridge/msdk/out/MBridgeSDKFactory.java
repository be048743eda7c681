/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * Init succeeds for a non-empty app id and fails otherwise, answered after the call returns.
 */
package com.mbridge.msdk.out;

import android.content.Context;

import stubs.StubAd;

public final class MBridgeSDKFactory {

    private MBridgeSDKFactory() {
    }

    public static void init(Context context, String appId, SDKInitStatusListener listener) {
        StubAd.later(() -> {
            if (StubAd.inits(appId)) {
                listener.onInitSuccess();
            } else {
                listener.onInitFail();
            }
        });
    }
}
