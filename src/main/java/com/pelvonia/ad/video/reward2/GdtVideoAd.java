/*
 * Loads a gdt rewarded video for a page and plays it as soon as it loads, reporting each stage as
 * a rewarded event. A load needs the gdt SDK flag; without it the request fails at once and a new
 * gdt init is started. onReward() and onADClose() share the rewarded flag, which decides between
 * completion and error at close. Exposure is handled once per instance; clicks are reported once
 * and notified every time.
 */
package com.pelvonia.ad.video.reward2;

import android.app.Activity;

import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.GdtManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.video.BaseVideoAd;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.Map;

/**
 * 广点通 gdt 激励视频，加载完成后直接播放。
 */
public final class GdtVideoAd extends BaseVideoAd implements RewardVideoADListener {

    private RewardVideoAD rewardAd;
    private boolean loaded;
    private boolean exposed2;
    private boolean rewarded;
    private boolean clicked;

    public GdtVideoAd(Activity activity, String adId, String page) {
        super(activity, adId, page);
    }

    private void trackEvent(String action, String detail) {
        AdReporter.reportRewardEvent(action, detail, adId, "gdt", adPage);
    }

    @Override
    public final void requestAd() {
        // 广告初始化状态判断
        if (GdtManager.initialized) {
            trackEvent("request", "");
            // A new RewardVideoAD is made for each request; the flags below describe only this
            // instance's load.
            rewardAd = new RewardVideoAD(activity, adId, this);
            rewardAd.loadAD();
        } else {
            handleError("广点通SDK未初始化");
            AdConfigManager.initGdtSdk();
        }
    }

    /**
     * Shows the ad once it has loaded; before that it does nothing.
     */
    @Override
    public final void showLoadedAd() {
        if (loaded) {
            rewardAd.showAD(activity);
        }
    }

    @Override
    public void onADLoad() {
        AdLogger.log("---激励视频  gdt---", "onADLoad");
        trackEvent("request_success", "");
        // loaded must be set before showLoadedAd(), whose check would otherwise skip the show.
        loaded = true;
        showLoadedAd();
    }

    @Override
    public void onVideoCached() {
        AdLogger.log("---激励视频  gdt---", "onVideoCached");
    }

    @Override
    public void onADShow() {
        AdLogger.log("---激励视频  gdt---", "onADShow");
    }

    @Override
    public void onADExpose() {
        AdLogger.log("---激励视频  gdt---", "onADExpose");
        // The flag limits notifyShow() and the exposure report to the first call on this instance.
        if (!exposed2) {
            exposed2 = true;
            trackEvent("exposure", "");
            notifyShow();
        }
    }

    @Override
    public void onReward(Map<String, Object> map) {
        AdLogger.log("---激励视频  gdt---", "onReward");
        rewarded = true;
    }

    /**
     * Reported once, but notifyClick() runs on every click.
     */
    @Override
    public void onADClick() {
        AdLogger.log("---激励视频  gdt---", "onADClick");
        if (!clicked) {
            trackEvent("click", "");
        }
        clicked = true;
        notifyClick();
    }

    @Override
    public void onVideoComplete() {
        AdLogger.log("---激励视频  gdt---", "onVideoComplete");
        // play_over is only reported; completion waits for the close callback.
        trackEvent("play_over", "");
    }

    /**
     * Counts as complete only after onReward(); any other close is handled as an error.
     */
    @Override
    public void onADClose() {
        AdLogger.log("---激励视频  gdt---", "onADClose");
        trackEvent("close", "");
        if (rewarded) {
            notifyComplete();
        } else {
            handleError("gdt ad not show");
        }
    }

    @Override
    public void onError(AdError adError) {
        // The error text is code:message; it goes to handleError() and is reported as
        // request_failed.
        String err = adError.getErrorCode() + ":" + adError.getErrorMsg();
        AdLogger.log("---激励视频  gdt---", "onError: " + err);
        handleError(err);
        trackEvent("request_failed", err);
    }
}
