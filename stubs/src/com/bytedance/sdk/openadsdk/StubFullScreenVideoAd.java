/*
 * STAND-IN for the Toutiao (bytedance) ad SDK, which can't be had here: shows a placeholder over
 * the activity, reports show and completion, a click when tapped, close on close.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import stubs.StubAd;

final class StubFullScreenVideoAd implements TTFullScreenVideoAd {

    private final AdSlot slot;
    private FullScreenVideoAdInteractionListener listener;

    StubFullScreenVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    @Override
    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void showFullScreenVideoAd(Activity activity) {
        StubAd.showOver(activity, StubAd.view(activity, "toutiao", slot.codeId, () -> listener.onAdVideoBarClick()),
                () -> listener.onAdClose());
        // Show and completion come together just after the show, with no playing time between
        // them, unlike the SDK, where completion follows the actual playback.
        StubAd.later(() -> {
            listener.onAdShow();
            listener.onVideoComplete();
        });
    }
}
