/*
 * STAND-IN for the Toutiao (bytedance) ad SDK, which can't be had here: init answers success for a
 * non-empty app id, and the manager hands out loaders of placeholder ads.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import stubs.StubAd;

public final class TTAdSdk {

    /** Code passed to InitCallback.fail when the app id is missing. */
    static final int NO_APP_ID = 1;

    private static final TTAdManager MANAGER = new StubAdManager();

    private TTAdSdk() {
    }

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    /** Answers the callback after this call returns: success for a non-empty app id. */
    public static void init(Context context, String appId, InitCallback callback) {
        StubAd.later(() -> {
            if (StubAd.inits(appId)) {
                callback.success();
            } else {
                callback.fail(NO_APP_ID, "app id is empty");
            }
        });
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
