/*
 * STAND-IN for the Toutiao (bytedance) ad SDK, which can't be had here: loads one placeholder ad
 * for a code id made of digits, and answers an error for any other id.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.Collections;

import stubs.StubAd;

final class StubAdNative implements TTAdNative {

    /** Code passed to onError when the code id does not fill. */
    static final int NO_FILL = 2;

    private final Context context;

    StubAdNative(Context context) {
        this.context = context;
    }

    private static String noFill(AdSlot slot) {
        return "no ad for code id " + slot.codeId;
    }

    @Override
    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        StubAd.later(() -> {
            if (StubAd.fills(slot.codeId)) {
                listener.onRewardVideoAdLoad(new StubRewardVideoAd(slot));
                listener.onRewardVideoCached();
            } else {
                listener.onError(NO_FILL, noFill(slot));
            }
        });
    }

    @Override
    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
        StubAd.later(() -> {
            if (StubAd.fills(slot.codeId)) {
                listener.onFullScreenVideoAdLoad(new StubFullScreenVideoAd(slot));
                listener.onFullScreenVideoCached();
            } else {
                listener.onError(NO_FILL, noFill(slot));
            }
        });
    }

    @Override
    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener);
    }

    @Override
    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener);
    }

    @Override
    public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener);
    }

    private void loadExpress(AdSlot slot, NativeExpressAdListener listener) {
        StubAd.later(() -> {
            if (StubAd.fills(slot.codeId)) {
                listener.onNativeExpressAdLoad(Collections.singletonList(new StubExpressAd(context, slot)));
            } else {
                listener.onError(NO_FILL, noFill(slot));
            }
        });
    }

    /** The answer always comes at once, so the timeout is never reached. */
    @Override
    public void loadSplashAd(AdSlot slot, SplashAdListener listener, int timeoutMs) {
        StubAd.later(() -> {
            if (StubAd.fills(slot.codeId)) {
                listener.onSplashAdLoad(new StubSplashAd(context, slot.codeId));
            } else {
                listener.onError(NO_FILL, noFill(slot));
            }
        });
    }
}
