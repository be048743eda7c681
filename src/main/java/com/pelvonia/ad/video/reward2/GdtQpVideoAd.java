/*
 * Loads a gdt full-screen interstitial for a page and shows it as soon as it arrives, reporting
 * each stage through AdReporter as a full-screen event. A request needs the gdt SDK flag; without
 * it the ad fails at once and a fresh gdt init is started for later requests. Exposure is reported
 * and notified once per instance, while clicks are reported once but notified every time.
 */
package com.pelvonia.ad.video.reward2;

import android.app.Activity;

import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.GdtManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.video.BaseVideoAd;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

/**
 * 广点通 gdt 全屏视频，加载完成后直接播放；每次关闭都算播放完成。
 */
public final class GdtQpVideoAd extends BaseVideoAd implements UnifiedInterstitialADListener {

    private UnifiedInterstitialAD fullScreenAd;
    private boolean loaded;
    private boolean exposed2;
    private boolean clicked;

    public GdtQpVideoAd(Activity activity, String adId, String page) {
        super(activity, adId, page);
    }

    private void trackEvent(String action, String detail) {
        AdReporter.reportFullScreenEvent(action, detail, adId, "gdt", adPage);
    }

    @Override
    public final void requestAd() {
        if (GdtManager.initialized) {
            trackEvent("request", "");
            // A new ad object is made for each request, with this class as the listener for every
            // load and display callback.
            fullScreenAd = new UnifiedInterstitialAD(activity, adId, this);
            fullScreenAd.loadAD();
        } else {
            handleError("广点通SDK未初始化");
            // Failure is signalled first and then a new init is started; this request does not
            // wait for the init.
            AdConfigManager.initGdtSdk();
        }
    }

    /**
     * Shows the ad once it has loaded; before that it does nothing.
     */
    @Override
    public final void showLoadedAd() {
        if (loaded) {
            fullScreenAd.showAsPopupWindow(activity);
        }
    }

    @Override
    public void onADReceive() {
        AdLogger.log("---全屏视频  gdt---", "onADReceive");
        trackEvent("request_success", "");
        // loaded must be set before showLoadedAd(), whose check would otherwise skip the show.
        loaded = true;
        showLoadedAd();
    }

    @Override
    public void onVideoCached() {
        AdLogger.log("---全屏视频  gdt---", "onVideoCached");
    }

    @Override
    public void onNoAD(AdError adError) {
        // The error text is code:message and is used both for handleError() and for the
        // request_failed report.
        String err = adError.getErrorCode() + ":" + adError.getErrorMsg();
        AdLogger.log("---全屏视频  gdt---", "onNoAD: " + err);
        handleError(err);
        trackEvent("request_failed", err);
    }

    @Override
    public void onADOpened() {
        AdLogger.log("---全屏视频  gdt---", "onADOpened");
    }

    @Override
    public void onADExposure() {
        AdLogger.log("---全屏视频  gdt---", "onADExposure");
        // The flag limits notifyShow() and the exposure report to the first call on this instance.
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
    public void onADClicked() {
        AdLogger.log("---全屏视频  gdt---", "onADClicked");
        if (!clicked) {
            trackEvent("click", "");
        }
        clicked = true;
        notifyClick();
    }

    @Override
    public void onADClosed() {
        AdLogger.log("---全屏视频  gdt---", "onADClosed");
        // Completion is notified before the close event is reported.
        notifyComplete();
        trackEvent("close", "");
    }

    @Override
    public void onADLeftApplication() {
        AdLogger.log("---全屏视频  gdt---", "onADLeftApplication");
    }
}
