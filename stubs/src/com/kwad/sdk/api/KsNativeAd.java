/*
 * STAND-IN for the Kuaishou ad SDK, which can't be had here: a native ad the library lays out
 * itself; its texts come from the position id, its image and its video are the placeholder.
 */
package com.kwad.sdk.api;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import stubs.StubAd;

public final class KsNativeAd {

    private final String posId;
    private VideoPlayListener videoPlayListener;

    KsNativeAd(String posId) {
        this.posId = posId;
    }

    public interface AdInteractionListener {
        boolean handleDownloadDialog(DialogInterface.OnClickListener listener);

        void onAdClicked(View view, KsNativeAd ad);

        void onAdShow(KsNativeAd ad);
    }

    public interface VideoPlayListener {
        void onVideoPlayStart();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayComplete();
    }

    /** 1 (video) for an even position id, 2 (image) for an odd one. */
    public int getMaterialType() {
        // The Kuaishou SDK reports the material type of the creative its server sent; here it
        // follows only the parity of the id, which KsScene always builds from a long, so the parse
        // cannot fail for ids coming through KsLoadManager.
        return Long.parseLong(posId) % 2 == 0 ? 1 : 2;
    }

    /** Always 2 (opens a page): a placeholder has no app to download. */
    public int getInteractionType() {
        return 2;
    }

    public String getAdDescription() {
        return "kuaishou ad " + posId;
    }

    public String getAppName() {
        return "kuaishou app " + posId;
    }

    public List<KsImage> getImageList() {
        return Collections.singletonList(new KsImage(StubAd.IMAGE));
    }

    /** A click on any of clickViews (or on the placeholder video inside them) reports a click; show is reported once adView is shown. */
    public void registerViewForInteraction(ViewGroup adView, List<View> clickViews, AdInteractionListener listener) {
        for (View view : clickViews) {
            view.setOnClickListener(clicked -> listener.onAdClicked(clicked, this));
        }
        StubAd.whenShown(adView, () -> listener.onAdShow(this));
    }

    public void setVideoPlayListener(VideoPlayListener listener) {
        this.videoPlayListener = listener;
    }

    /** The placeholder, not clickable itself, so its clicks reach the registered click views; it "plays" at once. */
    public View getVideoView(Context context, KsAdVideoPlayConfig config) {
        if (videoPlayListener != null) {
            VideoPlayListener listener = videoPlayListener;
            StubAd.later(() -> {
                listener.onVideoPlayStart();
                listener.onVideoPlayComplete();
            });
        }
        return StubAd.view(context, "kuaishou", posId, null);
    }

    /** Accepted and ignored: nothing is ever downloaded. */
    public void setDownloadListener(KsAppDownloadListener listener) {
    }
}
