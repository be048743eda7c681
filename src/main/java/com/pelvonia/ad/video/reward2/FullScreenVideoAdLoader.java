/*
 * Requests a full-screen video from the Toutiao SDK and puts it on screen as soon as loading
 * succeeds. requestAd builds an AdSlot for adId and starts an asynchronous load only when
 * ToutiaoManager reports the SDK as initialized. The success callback stores the ad in
 * fullScreenVideoAd and calls showLoadedAd, which attaches an interaction listener and shows the
 * ad on activity. The listener drives the inherited notifyShow, notifyClick and notifyComplete
 * callbacks, each stage is reported through trackEvent, and failures go to the inherited
 * handleError.
 */
package com.pelvonia.ad.video.reward2;

import android.app.Activity;

import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.ToutiaoManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.video.BaseVideoAd;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

/**
 * Loads a Toutiao full-screen video for adId and shows it as soon as it arrives. Loading starts in
 * requestAd, and showLoadedAd() only shows an ad that has already been stored.
 */
public final class FullScreenVideoAdLoader extends BaseVideoAd {

    /**
     * Null until a load succeeds, and nothing in this class clears it, so a later showLoadedAd
     * call shows the same ad object again.
     */
    TTFullScreenVideoAd fullScreenVideoAd;

    public FullScreenVideoAdLoader(Activity activity, String adId, String posId) {
        super(activity, adId, posId);
    }

    @Override
    public final void requestAd() {
        // Without an initialized SDK no load is attempted: the request fails at once and a
        // reinitialization is started, and this request is not retried here.
        if (ToutiaoManager.initialized) {
            try {
                TTAdNative adNative = ToutiaoManager.getAdManager().createAdNative(activity);
                AdSlot slot = new AdSlot.Builder()
                        .setCodeId(adId)
                        .setSupportDeepLink(true)
                        .setImageAcceptedSize(1080, 1920)
                        .setExpressViewAcceptedSize(500, 500)
                        .setOrientation(1)
                        .build();

                // The request event is reported before the load call, so if the load call throws,
                // the catch below only calls handleError, and no "request_failed" is reported for
                // that attempt.
                trackEvent("request", "");
                AdLogger.log("---激励视频---", "adNative=" + adNative.getClass().getName());

                adNative.loadFullScreenVideoAd(slot, new TTAdNative.FullScreenVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        AdLogger.log("---激励视频---", "onError i: " + code + ", s: " + message);
                        handleError("穿山甲 全屏视频 加载失败 " + code + " " + message);
                        trackEvent("request_failed", "onError i: " + code + ", s: " + message);
                    }

                    @Override
                    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                        trackEvent("request_success", "");
                        AdLogger.log("---激励视频---", "onFullScreenVideoAdLoad");
                        // Store the ad before calling showLoadedAd(), because showLoadedAd() does
                        // nothing while fullScreenVideoAd is null.
                        fullScreenVideoAd = ttFullScreenVideoAd;
                        showLoadedAd();
                    }

                    @Override
                    public void onFullScreenVideoCached() {
                        AdLogger.log("---激励视频---", "onFullScreenVideoCached");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                handleError(e.getMessage());
            }
        } else {
            handleError("头条SDK未初始化");
            AdConfigManager.reinitSdk();
        }
    }

    @Override
    public final void showLoadedAd() {
        if (fullScreenVideoAd != null) {
            AdLogger.log("---激励视频---", "rewardVideoAd=" + fullScreenVideoAd.getClass().getName());

            fullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

                // A new listener, and so a new flag, is created on each showLoadedAd call. The
                // "click" report therefore goes out once per show, while notifyClick fires on
                // every click. For example, three bar clicks give three notifyClick calls and one
                // "click" report.
                private boolean firstClick = true;

                @Override
                public void onAdShow() {
                    trackEvent("exposure", "");
                    AdLogger.log("---激励视频---", "onAdShow");
                    notifyShow();
                }

                @Override
                public void onAdVideoBarClick() {
                    AdLogger.log("---激励视频---", "onAdVideoBarClick");
                    notifyClick();
                    if (firstClick) {
                        trackEvent("click", "");
                    }
                    firstClick = false;
                }

                @Override
                public void onAdClose() {
                    AdLogger.log("---激励视频---", "onAdClose");
                    // Here notifyComplete runs on every close, with no reward check, and this loader
                    // never calls notifyClose.
                    notifyComplete();
                    trackEvent("close", "");
                }

                @Override
                public void onVideoComplete() {
                    AdLogger.log("---激励视频---", "onVideoComplete");
                    trackEvent("play_over", "");
                }

                @Override
                public void onSkippedVideo() {
                    AdLogger.log("---激励视频---", "onSkippedVideo");
                    trackEvent("skip", "");
                }
            });
            // The listener is set before showFullScreenVideoAd, so that the show and click
            // callbacks of this display reach it.
            fullScreenVideoAd.showFullScreenVideoAd(activity);
        }
    }

    final void trackEvent(String event, String extra) {
        // Every event carries adId, the "toutiao" source and the inherited adPage, and is sent
        // through the full-screen reporting channel rather than the reward one.
        AdReporter.reportFullScreenEvent(event, extra, adId, "toutiao", adPage);
    }

}
