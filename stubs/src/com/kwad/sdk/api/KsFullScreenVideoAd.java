/*
 * STAND-IN for the Kuaishou ad SDK, which can't be had here: a full-screen video that, when shown,
 * puts the placeholder over the activity and reports play start, play end, click and close.
 */
package com.kwad.sdk.api;

import android.app.Activity;
import android.view.View;

import stubs.StubAd;

public final class KsFullScreenVideoAd {

    private final String posId;
    private FullScreenVideoAdInteractionListener listener;

    KsFullScreenVideoAd(String posId) {
        this.posId = posId;
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoPlayStart();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    /** The config may be null (the placeholder has no settings to apply). */
    public void showFullScreenVideoAd(Activity activity, KsVideoPlayConfig config) {
        View ad = StubAd.view(activity, "kuaishou", posId, () -> listener.onAdClicked());
        StubAd.showOver(activity, ad, () -> listener.onPageDismiss());
        // Start and end are reported back to back with no playing time between them, unlike the
        // SDK, where the end comes once the video has played.
        StubAd.later(() -> {
            listener.onVideoPlayStart();
            listener.onVideoPlayEnd();
        });
    }
}
