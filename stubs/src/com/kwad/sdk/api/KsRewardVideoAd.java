/*
 * STAND-IN for the Kuaishou ad SDK, which can't be had here: a reward video that, when shown, puts
 * the placeholder over the activity and reports play start, play end, the reward, click and close.
 */
package com.kwad.sdk.api;

import android.app.Activity;
import android.view.View;

import stubs.StubAd;

public final class KsRewardVideoAd {

    private final String posId;
    private RewardAdInteractionListener listener;

    KsRewardVideoAd(String posId) {
        this.posId = posId;
    }

    public interface RewardAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoPlayStart();

        void onRewardVerify();
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /** The config may be null (the placeholder has no settings to apply). */
    public void showRewardVideoAd(Activity activity, KsVideoPlayConfig config) {
        View ad = StubAd.view(activity, "kuaishou", posId, () -> listener.onAdClicked());
        StubAd.showOver(activity, ad, () -> listener.onPageDismiss());
        StubAd.later(() -> {
            listener.onVideoPlayStart();
            listener.onVideoPlayEnd();
            listener.onRewardVerify();
        });
    }
}
