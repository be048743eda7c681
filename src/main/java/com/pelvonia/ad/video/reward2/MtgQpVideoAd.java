/*
 * Loads a Mintegral interstitial video for the configured placement and plays it as soon as it is
 * ready. Show, click and close are forwarded to BaseVideoAd, and full-screen events tagged "mtg"
 * are reported. requestAd builds a new handler from mtgInfo and registers this object as its
 * listener; onVideoLoadSuccess sets loaded and calls showLoadedAd. The exposure and click events
 * are each sent at most once per instance, since their flags are never cleared.
 */
package com.pelvonia.ad.video.reward2;

import android.app.Activity;

import com.pelvonia.ad.bean.AdEntity;
import com.pelvonia.ad.manager.MtgManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.video.BaseVideoAd;
import com.mbridge.msdk.out.InterstitialVideoListener;
import com.mbridge.msdk.out.MBInterstitialVideoHandler;

/**
 * Mintegral 全屏视频，加载完成后直接播放；每次关闭都算播放完成。adId is "pId:uId"; mtgInfo is set
 * after the constructor, so the handler is made in requestAd.
 */
public final class MtgQpVideoAd extends BaseVideoAd implements InterstitialVideoListener {

    /**
     * Must be assigned before requestAd, which reads its pId and uId to build the handler.
     */
    public AdEntity.MtgInfo mtgInfo;
    private MBInterstitialVideoHandler handler;
    /**
     * Set only by onVideoLoadSuccess; until then showLoadedAd does nothing.
     */
    private boolean loaded;
    private boolean exposed2;
    private boolean clicked;

    public MtgQpVideoAd(Activity activity, String adId, String page) {
        super(activity, adId, page);
    }

    private void trackEvent(String action, String detail) {
        AdReporter.reportFullScreenEvent(action, detail, adId, "mtg", adPage);
    }

    @Override
    public final void requestAd() {
        if (MtgManager.initialized) {
            trackEvent("request", "");
            handler = new MBInterstitialVideoHandler(activity, mtgInfo.pId, mtgInfo.uId);
            handler.setInterstitialVideoListener(this);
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
            handler.show();
        }
    }

    @Override
    public void onVideoLoadSuccess(String placementId, String unitId) {
        AdLogger.log("---全屏视频 mtg---", "onVideoLoadSuccess " + placementId + ", " + unitId);
        trackEvent("request_success", "");
        loaded = true;
        showLoadedAd();
    }

    @Override
    public void onVideoLoadFail(String msg) {
        AdLogger.log("---全屏视频 mtg---", "onVideoLoadFail " + msg);
        // The failure message is both the handleError text and the request_failed detail.
        handleError(msg);
        trackEvent("request_failed", msg);
    }

    @Override
    public void onAdShow() {
        // exposed2 keeps a repeated onAdShow from notifying the host or reporting exposure a
        // second time.
        if (!exposed2) {
            exposed2 = true;
            trackEvent("exposure", "");
            notifyShow();
        }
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
    public void onAdClose(boolean isCompleteView) {
        AdLogger.log("---全屏视频 mtg---", "onAdClose " + isCompleteView);
        notifyComplete();
        trackEvent("close", "");
    }
}
