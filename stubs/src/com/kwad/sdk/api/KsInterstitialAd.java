/*
 * STAND-IN for the Kuaishou ad SDK, which can't be had here: an interstitial that, when shown, puts
 * the placeholder over the activity and reports show, video start and end, click and close.
 */
package com.kwad.sdk.api;

import android.app.Activity;
import android.view.View;

import stubs.StubAd;

public final class KsInterstitialAd {

    private final String posId;
    private AdInteractionListener listener;

    KsInterstitialAd(String posId) {
        this.posId = posId;
    }

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onAdClosed();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoPlayStart();

        void onSkippedAd();
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void showInterstitialAd(Activity activity, KsVideoPlayConfig config) {
        View ad = StubAd.view(activity, "kuaishou", posId, () -> listener.onAdClicked());
        StubAd.showOver(activity, ad, () -> {
            listener.onPageDismiss();
            listener.onAdClosed();
        });
        // Show, start and end come together at once, unlike the SDK, where the end of the video
        // follows its actual playback.
        StubAd.later(() -> {
            listener.onAdShow();
            listener.onVideoPlayStart();
            listener.onVideoPlayEnd();
        });
    }
}
