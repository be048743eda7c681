/*
 * Holds one loaded kuaishou interstitial as a cache entry and handles its interaction callbacks.
 * KsInterstitialLoadListener fills ksAd and the load state. show waits ChapingManager.delayTime()
 * on the main thread, and then showAd registers this object as the ad's listener and displays it.
 * The first show and the first click are each reported once, and closing calls the host's
 * BackCallback.
 */
package com.pelvonia.ad.cache.interstitial.provider;

import android.app.Activity;

import com.pelvonia.ad.cache.AdCacheItem;
import com.pelvonia.ad.chaping.ChapingManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.tools.DisplayUtil;
import com.kwad.sdk.api.KsInterstitialAd;
import com.kwad.sdk.api.KsVideoPlayConfig;

public final class KsInterstitial extends AdCacheItem implements KsInterstitialAd.AdInteractionListener {
    public KsInterstitialAd ksAd;
    private boolean clicked;
    private boolean shown;

    @Override
    public final String getSource() {
        return "kuaishou";
    }

    @Override
    public final String getType() {
        return "chaping";
    }

    public com.pelvonia.ad.chaping.BackCallback listener;

    /**
     * The delay is read when show is called, but the activity is checked only when the posted task
     * runs, so an activity that finishes during the wait skips the show.
     */
    public final void show(final Activity activity) {
        DisplayUtil.postOnMainThreadDelayed(() -> showAd(activity), ChapingManager.delayTime());
    }

    private void showAd(final Activity activity) {
        try {
            if (activity==null || activity.isFinishing()){
                return;
            }
            // Registering this object routes the ad's show, click and close callbacks to the
            // methods below.
            ksAd.setAdInteractionListener(this);
            KsVideoPlayConfig playConfig = new KsVideoPlayConfig.Builder()
                    .videoSoundEnable(true)
                    .build();
            ksAd.showInterstitialAd(activity, playConfig);
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    @Override
    public final void onAdShow() {
        AdLogger.log("--- 插屏分层 kuaishou ---","onAdShow");
        // shown and clicked start false in the constructor and are never reset, so each is
        // reported at most once per entry.
        if (!shown) {
            shown = true;
            AdReporter.reportInterstitial("1", "", adId, "kuaishou");
        }
    }

    @Override
    public final void onAdClicked() {
        AdLogger.log("--- 插屏分层 kuaishou ---","onAdClicked");
        if (!clicked) {
            clicked = true;
            AdReporter.reportInterstitial("2", "", adId, "kuaishou");
        }
    }

    public KsInterstitial() {
        clicked = false;
        shown = false;
    }

    @Override
    public final void onPageDismiss() {
        AdLogger.log("--- 插屏分层 kuaishou ---","onPageDismiss");
    }

    @Override
    public final void onAdClosed() {
        AdLogger.log("--- 插屏分层 kuaishou ---","onAdClosed");

        // The host listener is called from onAdClosed; onPageDismiss only logs.
        if (listener != null) {
            listener.back();
        }
    }

    @Override
    public final void onVideoPlayStart() {
        AdLogger.log("--- 插屏分层 kuaishou ---","onVideoPlayStart");

    }

    @Override
    public final void onVideoPlayEnd() {
        AdLogger.log("--- 插屏分层 kuaishou ---","onVideoPlayEnd");
    }

    @Override
    public final void onVideoPlayError(int code, int extra) {
        AdLogger.log("--- 插屏分层 kuaishou ---","onVideoPlayError: "+code+":"+extra);
    }

    @Override
    public final void onSkippedAd() {
        AdLogger.log("--- 插屏分层 kuaishou ---","onSkippedAd");
    }
}
