/*
 * STAND-IN for the Kuaishou ad SDK, which can't be had here: a position id made of digits fills one
 * placeholder ad, any other id answers onError. Answers come after the load call returns.
 */
package com.kwad.sdk.api;

import java.util.Collections;
import java.util.List;

import stubs.StubAd;

public final class KsLoadManager {

    private static final int NO_AD = 1;

    KsLoadManager() {
    }

    public interface NativeAdListener {
        void onError(int code, String msg);

        void onNativeAdLoad(List<KsNativeAd> list);
    }

    public interface InterstitialAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onInterstitialAdLoad(List<KsInterstitialAd> list);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onRewardVideoAdLoad(List<KsRewardVideoAd> list);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onFullScreenVideoAdLoad(List<KsFullScreenVideoAd> list);
    }

    public interface SplashScreenAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onSplashScreenAdLoad(KsSplashScreenAd ad);
    }

    private static String noAd(KsScene scene) {
        return "no kuaishou ad for position " + scene.posId;
    }

    public void loadNativeAd(KsScene scene, NativeAdListener listener) {
        // No request leaves the device in this stub: whether an ad fills or onError is called
        // depends only on the position id, whereas the Kuaishou SDK asks its ad servers for ads.
        StubAd.later(() -> {
            if (StubAd.fills(scene.posId)) {
                listener.onNativeAdLoad(Collections.singletonList(new KsNativeAd(scene.posId)));
            } else {
                listener.onError(NO_AD, noAd(scene));
            }
        });
    }

    public void loadInterstitialAd(KsScene scene, InterstitialAdListener listener) {
        StubAd.later(() -> {
            if (StubAd.fills(scene.posId)) {
                listener.onRequestResult(1);
                listener.onInterstitialAdLoad(Collections.singletonList(new KsInterstitialAd(scene.posId)));
            } else {
                listener.onError(NO_AD, noAd(scene));
            }
        });
    }

    public void loadRewardVideoAd(KsScene scene, RewardVideoAdListener listener) {
        StubAd.later(() -> {
            if (StubAd.fills(scene.posId)) {
                listener.onRequestResult(1);
                listener.onRewardVideoAdLoad(Collections.singletonList(new KsRewardVideoAd(scene.posId)));
            } else {
                listener.onError(NO_AD, noAd(scene));
            }
        });
    }

    public void loadFullScreenVideoAd(KsScene scene, FullScreenVideoAdListener listener) {
        StubAd.later(() -> {
            if (StubAd.fills(scene.posId)) {
                listener.onRequestResult(1);
                listener.onFullScreenVideoAdLoad(Collections.singletonList(new KsFullScreenVideoAd(scene.posId)));
            } else {
                listener.onError(NO_AD, noAd(scene));
            }
        });
    }

    public void loadSplashScreenAd(KsScene scene, SplashScreenAdListener listener) {
        StubAd.later(() -> {
            if (StubAd.fills(scene.posId)) {
                listener.onRequestResult(1);
                listener.onSplashScreenAdLoad(new KsSplashScreenAd(scene.posId));
            } else {
                listener.onError(NO_AD, noAd(scene));
            }
        });
    }
}
