/*
 * STAND-IN for the Kuaishou ad SDK, which can't be had here: init answers from the app id, and the
 * load manager hands out placeholder ads (see stubs.StubAd).
 */
package com.kwad.sdk.api;

import android.content.Context;

import stubs.StubAd;

public final class KsAdSDK {

    private static final KsLoadManager LOAD_MANAGER = new KsLoadManager();

    private KsAdSDK() {
    }

    public interface InitCallback {
        void onSuccess();

        void onFail(int code, String msg);
    }

    /** Succeeds for a non-empty app id; the answer comes after this call returns. */
    public static void init(Context context, String appId, InitCallback callback) {
        StubAd.later(() -> {
            if (StubAd.inits(appId)) {
                callback.onSuccess();
            } else {
                callback.onFail(1, "empty kuaishou app id");
            }
        });
    }

    public static KsLoadManager getLoadManager() {
        return LOAD_MANAGER;
    }
}
