/*
 * STAND-IN for the Toutiao (bytedance) ad SDK, which can't be had here: shows a placeholder over
 * the activity, reports show, completion and the slot's reward, a click when tapped, close on close.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import stubs.StubAd;

final class StubRewardVideoAd implements TTRewardVideoAd {

    private final AdSlot slot;
    private RewardAdInteractionListener listener;

    StubRewardVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    @Override
    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void showRewardVideoAd(Activity activity) {
        StubAd.showOver(activity, StubAd.view(activity, "toutiao", slot.codeId, () -> listener.onAdVideoBarClick()),
                () -> listener.onAdClose());
        // Show, completion and a verified reward all come at once, unlike the SDK, where
        // completion and reward follow the actual playback.
        StubAd.later(() -> {
            listener.onAdShow();
            listener.onVideoComplete();
            listener.onRewardVerify(true, slot.rewardAmount, slot.rewardName, 0, "");
        });
    }
}
