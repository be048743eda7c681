/*
 * Loads a Mintegral rewarded video and plays it once the video itself is ready, turning handler
 * callbacks into BaseVideoAd notifications and reporter events tagged "mtg". requestAd makes a new
 * handler from mtgInfo with this object as listener. Of the two success callbacks, only
 * onVideoLoadSuccess marks the ad loaded and starts showLoadedAd; onLoadSuccess merely logs. Load
 * and show failures both end in handleError.
 */
package com.pelvonia.ad.video.reward2;

import android.app.Activity;

import com.pelvonia.ad.bean.AdEntity;
import com.pelvonia.ad.manager.MtgManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.video.BaseVideoAd;
import com.mbridge.msdk.out.MBRewardVideoHandler;
import com.mbridge.msdk.out.RewardVideoListener;

/**
 * Mintegral 激励视频，加载完成后直接播放。adId is "pId:uId"; mtgInfo is set after the
 * constructor, so the handler is made in requestAd.
 */
public final class MtgVideoAd extends BaseVideoAd implements RewardVideoListener {

    /**
     * Must be assigned before requestAd; its pId and uId address the handler.
     */
    public AdEntity.MtgInfo mtgInfo;
    private MBRewardVideoHandler handler;
    private boolean loaded;
    private boolean exposed2;
    private boolean clicked;

    public MtgVideoAd(Activity activity, String adId, String page) {
        super(activity, adId, page);
    }

    private void trackEvent(String action, String detail) {
        AdReporter.reportRewardEvent(action, detail, adId, "mtg", adPage);
    }

    @Override
    public final void requestAd() {
        if (MtgManager.initialized) {
            trackEvent("request", "");
            handler = new MBRewardVideoHandler(activity, mtgInfo.pId, mtgInfo.uId);
            handler.setRewardVideoListener(this);
            handler.load();
        } else {
            handleError("MtgSDK未初始化");
        }
    }

    /**
     * Shows the ad once it has loaded; before that it does nothing.
     */
    @Override
    public final void showLoadedAd() {
        if (loaded) {
            handler.show("", "");
        }
    }

    /**
     * Logged only: playback waits for onVideoLoadSuccess.
     */
    @Override
    public void onLoadSuccess(String placementId, String unitId) {
        AdLogger.log("---激励视频 mtg---", "onLoadSuccess " + placementId + ", " + unitId);
    }

    @Override
    public void onVideoLoadSuccess(String placementId, String unitId) {
        AdLogger.log("---激励视频 mtg---", "onVideoLoadSuccess " + placementId + ", " + unitId);
        trackEvent("request_success", "");
        loaded = true;
        showLoadedAd();
    }

    @Override
    public void onVideoLoadFail(String msg) {
        AdLogger.log("---激励视频 mtg---", "onVideoLoadFail " + msg);
        // The failure message is both the handleError text and the request_failed detail.
        handleError(msg);
        trackEvent("request_failed", msg);
    }

    @Override
    public void onAdShow() {
        // exposed2 keeps a repeated onAdShow from notifying the host or reporting exposure twice.
        if (!exposed2) {
            exposed2 = true;
            trackEvent("exposure", "");
            notifyShow();
        }
    }

    @Override
    public void onShowFail(String msg) {
        AdLogger.log("---激励视频 mtg---", "onShowFail " + msg);
        handleError(msg);
    }

    /**
     * Reported once, but notifyClick() runs on every click.
     */
    @Override
    public void onVideoAdClicked(String placementId, String unitId) {
        if (!clicked) {
            trackEvent("click", "");
        }
        clicked = true;
        notifyClick();
    }

    @Override
    public void onVideoComplete(String placementId, String unitId) {
        trackEvent("play_over", "");
    }

    @Override
    public void onEndcardShow(String placementId, String unitId) {
        AdLogger.log("---激励视频 mtg---", "onEndcardShow " + placementId + ", " + unitId);
    }

    /**
     * Counts as complete only after a complete view; any other close is handled as an error.
     */
    @Override
    public void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount) {
        // The close is reported in both cases, before the outcome is decided.
        trackEvent("close", "");
        if (isCompleteView) {
            notifyComplete();
        } else {
            handleError("未播放完毕");
        }
    }
}
