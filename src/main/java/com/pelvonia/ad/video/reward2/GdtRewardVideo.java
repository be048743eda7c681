/*
 * Loads a gdt2 express rewarded video and starts playing it as soon as the load completes, with
 * the object serving as its own SDK listener. requestAd loads only when GdtManager.initialized is
 * set. Otherwise it reports an error and triggers SDK init, and the load is not retried here. The
 * callbacks report events through trackEvent and set the clicked, exposed2 and rewarded flags,
 * which guard one-time reports and decide completion at close.
 */
package com.pelvonia.ad.video.reward2;

import android.app.Activity;

import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.GdtManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.video.BaseVideoAd;
import com.qq.e.ads.rewardvideo2.ExpressRewardVideoAD;
import com.qq.e.ads.rewardvideo2.ExpressRewardVideoAdListener;
import com.qq.e.comm.util.AdError;

import java.util.Map;

/**
 * 广点通 gdt2 激励视频，加载完成后直接播放。
 */
public final class GdtRewardVideo extends BaseVideoAd implements ExpressRewardVideoAdListener {

    /**
     * Created once per instance with this as its listener, so every load and play callback arrives
     * at the methods below.
     */
    private final ExpressRewardVideoAD expressAd;
    private boolean exposed2;
    private boolean rewarded;
    private boolean clicked;

    public GdtRewardVideo(Activity activity, String adid, String page) {
        super(activity, adid, page);
        expressAd = new ExpressRewardVideoAD(activity, adid, this);
    }

    /**
     * Tags each report with the current adId, the fixed source "gdt" and adPage.
     */
    private void trackEvent(String action, String detail) {
        AdReporter.report(action, detail, adId, "gdt", adPage);
    }

    @Override
    public final void requestAd() {
        // 广告初始化状态判断
        if (GdtManager.initialized) {
            trackEvent("request", "");
            // 加载激励广告
            expressAd.loadAD();
        } else {
            // The error is reported before init is started, so this request fails even if init
            // later succeeds.
            handleError("广点通SDK未初始化");
            AdConfigManager.initGdtSdk();
        }
    }

    @Override
    public final void showLoadedAd() {
        // Called from onAdLoaded, which is why the video plays without a separate show call.
        expressAd.showAD(null);
    }


    @Override
    public void onAdLoaded() {
        trackEvent("request_success", "");
        AdLogger.log("---激励视频  gdt2---", "onADLoad");
        // 加载完成
        showLoadedAd();
    }

    @Override
    public void onClick() {
        AdLogger.log("---激励视频  gdt2---", "onClick");
        // 点击
        if (!clicked) {
            trackEvent("click", "");
        }
        clicked = true;
        notifyClick();
    }

    /**
     * Counts as complete only after onReward(); any other close is handled as an error.
     */
    @Override
    public void onClose() {
        // 激励视频广告被关闭时调用
        trackEvent("close", "");
        AdLogger.log("---激励视频  gdt2---", "onADClose");
        if (rewarded) {
            notifyComplete();
        } else {
            handleError("gdt ad not show");
        }
    }

    @Override
    public void onVideoCached() {
        AdLogger.log("---激励视频  gdt2---", "");
    }

    @Override
    public void onShow() {
        AdLogger.log("---激励视频  gdt2---", "");
    }

    @Override
    public void onVideoComplete() {
        trackEvent("play_over", "");
        // 视频播放完毕时调用
        AdLogger.log("---激励视频  gdt2---", "onVideoComplete");
    }

    /**
     * Reported as a request failure, and handleError moves the loader on.
     */
    @Override
    public void onError(AdError adError) {
        // 广告加载或者播放失败时调用
        String err=adError.getErrorCode() + ":" + adError.getErrorMsg();
        AdLogger.log("---激励视频  gdt2---", "onError: " + err);
        handleError(err);
        trackEvent("request_failed",err);
    }

    @Override
    public void onExpose() {
        // 广告曝光时调用
        AdLogger.log("---激励视频  gdt2---", "onADExpose");
        // Exposure is reported and forwarded only on the first onExpose.
        if (!exposed2) {
            exposed2 = true;
            trackEvent("exposure", "");
            notifyShow();
        }
    }

    @Override
    public void onReward(Map<String, Object> map) {
        AdLogger.log("---激励视频  gdt2---", "onReward");
        // The map is ignored. The flag only decides whether onClose completes.
        rewarded = true;
    }

}
