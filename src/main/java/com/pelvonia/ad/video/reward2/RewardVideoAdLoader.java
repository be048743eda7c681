/*
 * Requests a rewarded video from the Toutiao SDK and plays it as soon as it loads. requestAd
 * builds an AdSlot with the reward fields and starts the load only when ToutiaoManager.initialized
 * is true. onRewardVideoAdLoad saves the ad and calls showLoadedAd, which installs the interaction
 * listener and shows the ad on activity. The listener writes the shared fields adShown and
 * rewarded, and onAdClose reads rewarded to decide whether notifyComplete comes before
 * notifyClose. Each stage is reported through trackEvent to the reward channel.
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
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

/**
 * Same request-then-show flow as the full-screen loader, but for rewarded video. Whether a close
 * counts as complete depends on the reward verification.
 */
public final class RewardVideoAdLoader extends BaseVideoAd {

    /**
     * Null until onRewardVideoAdLoad runs; showLoadedAd checks it before doing anything.
     */
    TTRewardVideoAd rewardVideoAd;

    /**
     * Set to true in onAdShow; nothing in this class sets it back to false.
     */
    boolean adShown = false;
    /**
     * Holds the most recent onRewardVerify result. It is not cleared between shows, so a repeated
     * showLoadedAd on the same loader starts with the previous show's value until a new
     * verification arrives.
     */
    boolean rewarded = false;

    public RewardVideoAdLoader(Activity activity, String adId, String posId) {
        super(activity, adId, posId);
    }

    @Override
    public final void requestAd() {
        // Without an initialized SDK no load is attempted: the request fails at once and a
        // reinitialization is started, and this request is not retried here.
        if (ToutiaoManager.initialized) {
            try {
                TTAdNative adNative = ToutiaoManager.getAdManager().createAdNative(activity);
                // The reward name and amount go to the SDK with the slot. onRewardVerify reports a
                // name and amount back, but only its boolean is kept.
                AdSlot slot = new AdSlot.Builder()
                        .setCodeId(adId)
                        .setSupportDeepLink(true)
                        .setImageAcceptedSize(1080, 1920)
                        .setExpressViewAcceptedSize(500, 500)
                        .setRewardName("金币") //奖励的名称
                        .setRewardAmount(3)  //奖励的数量
                        .setUserID("")//用户id
                        .setMediaExtra("media_extra") //附加参数
                        .setOrientation(1) //期望视频的播放方向
                        .build();

                // Reported before the load call, so if the load call throws, the catch only calls
                // handleError, and no "request_failed" event follows for that attempt.
                trackEvent("request", "");
                AdLogger.log("---激励视频---", "adNative=" + adNative.getClass().getName());

                adNative.loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        AdLogger.log("---激励视频---", "onError i: " + code + ", s: " + message);
                        handleError("穿山甲 激励视频 加载失败 " + code + " " + message);
                        trackEvent("request_failed", "onError i: " + code + ", s: " + message);
                    }

                    @Override
                    public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                        AdLogger.log("---激励视频---", "onRewardVideoAdLoad");
                        trackEvent("request_success", "");
                        // Store the ad before calling showLoadedAd(), because showLoadedAd() does
                        // nothing while rewardVideoAd is null.
                        rewardVideoAd = ttRewardVideoAd;
                        showLoadedAd();
                    }

                    @Override
                    public void onRewardVideoCached() {
                        AdLogger.log("---激励视频---", "onRewardVideoCached");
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
        if (rewardVideoAd != null) {
            AdLogger.log("---激励视频---", "rewardVideoAd=" + rewardVideoAd.getClass().getName());

            rewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                // A new listener is made on each showLoadedAd call, so "click" is reported once
                // per show while notifyClick runs on every click.
                private boolean firstClick = true;

                @Override
                public void onAdShow() {
                    // adShown is set before notifyShow, so code reached through notifyShow already
                    // sees it as true. Unlike the full-screen loader, the exposure report comes
                    // after notifyShow.
                    adShown = true;
                    AdLogger.log("---激励视频---", "onAdShow");
                    notifyShow();
                    trackEvent("exposure", "");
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
                    // notifyComplete runs only when the latest onRewardVerify passed true.
                    // notifyClose and the "close" report happen on every close either way.
                    if (rewarded) {
                        notifyComplete();
                    }
                    notifyClose();
                    trackEvent("close", "");
                }

                @Override
                public void onVideoComplete() {
                    AdLogger.log("---激励视频---", "onVideoComplete");
                    trackEvent("play_over", "");
                }

                @Override
                public void onVideoError() {
                    AdLogger.log("---激励视频---", "onVideoError");
                    // A playback error ends the ad with notifyClose only. No event is reported and
                    // notifyComplete is not called.
                    notifyClose();
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
                    AdLogger.log("---激励视频---", "onRewardVerify " + rewardVerify + ", i: " + rewardAmount + ", s: " + rewardName + ", i1: " + code + ", s1: " + msg);
                    // A false verification overwrites an earlier true, so notifyComplete on close
                    // is then skipped.
                    rewarded = rewardVerify;
                }

                @Override
                public void onSkippedVideo() {
                    AdLogger.log("---激励视频---", "onSkippedVideo");
                    trackEvent("skip", "");
                }
            });
            rewardVideoAd.showRewardVideoAd(activity);
        }
    }

    final void trackEvent(String event, String extra) {
        // Every event carries adId, the "toutiao" source and the inherited adPage, and goes
        // through the reward reporting channel.
        AdReporter.reportRewardEvent(event, extra, adId, "toutiao", adPage);
    }
}
