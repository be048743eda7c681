/*
 * Loads GDT unified interstitials and shows them as popup windows, either right after loading or
 * later from a static queue. preload loads with the preload flag on, so onADReceive appends the
 * instance to pendingAds; showCached takes the oldest, sets its close callback and shows it after
 * ChapingManager's delay. show stores the listener and close callback first and then loads with
 * the flag off, so onADReceive schedules the popup itself. loadAd builds a fresh anonymous
 * listener per request that reports the first exposure and click, records usage on exposure, and
 * forwards closes and failures.
 */
package com.pelvonia.ad.chaping;

import android.app.Activity;

import com.pelvonia.ad.NoAdCall;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.GdtManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.tools.DisplayUtil;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public final class UnifiedGdtInterstitial {

    /**
     * Appended only by onADReceive during a preload and drained oldest first by showCached.
     */
    private static final List<UnifiedGdtInterstitial> pendingAds = new ArrayList<>();
    // 插屏广告
    private UnifiedInterstitialAD interstitialAd;

    // 资源位
    private String posId = "0";
    private BackCallback closeCallback;
    /**
     * Package-visible; preloaded instances leave it null, so onNoAD then only reports the failure.
     */
    NoAdCall failCallback;

    // 广告信息监听
    private ChapingManager.AdListener listener;

    private UnifiedGdtInterstitial() {
    }

    public UnifiedGdtInterstitial(String posId) {
        this.posId = posId;
    }

    /**
     * Does nothing when the SDK is not initialized; it does not check whether the queue already
     * holds an ad, so each successful call queues another.
     */
    public static void preload(Activity from, String posId) {
        if (!GdtManager.initialized) {
            return;
        }

        UnifiedGdtInterstitial ad = new UnifiedGdtInterstitial(posId);
        ad.loadAd(from, true);
    }

    /**
     * The preload flag is captured by the listener and decides in onADReceive whether the ad is
     * queued or shown.
     */
    private void loadAd(Activity from, boolean preload) {
        AdReporter.report("request", "", posId, "gdt");

        UnifiedInterstitialADListener iListener = new UnifiedInterstitialADListener() {
            // These flags live in the listener, so they start fresh with each loadAd call.
            boolean clicked = false;
            boolean exposed = false;

            @Override
            public void onADReceive() {
                AdLogger.log("---chaping---", "onADReceive");

                AdReporter.report("request_success", "", posId, "gdt");

                if (preload) {
                    pendingAds.add(UnifiedGdtInterstitial.this);
                } else {
                    // The delayed show runs on the main thread and checks the activity only when
                    // it fires.
                    DisplayUtil.postOnMainThreadDelayed(() -> showAfterLoad(from), ChapingManager.delayTime());
                }
            }

            @Override
            public void onADExposure() {
                AdLogger.log("---chaping---", "onADExposure");
                if (!exposed) {
                    exposed = true;
                    AdReporter.report("1", "", posId, "gdt");
                    // Usage is recorded on the first exposure, not when the ad is handed off.
                    AdConfigManager.record("chaping", "gdt", posId);
                }
            }

            @Override
            public void onADClicked() {
                AdLogger.log("---chaping---", "onADClicked");
                if (!clicked) {
                    AdReporter.report("2", "", posId, "gdt");
                    clicked = true;
                }
            }

            @Override
            public void onADLeftApplication() {
                AdLogger.log("---chaping---", "onADLeftApplication");
            }

            @Override
            public void onADOpened() {
                AdLogger.log("---chaping---", "onADOpened");
            }

            @Override
            public void onADClosed() {
                AdLogger.log("---chaping---", "onADClosed");
                // closeCallback is read at close time, so the one set by showCached or show is
                // used.
                if (closeCallback != null) {
                    closeCallback.back();
                }
            }

            @Override
            public void onNoAD(AdError adError) {
                int code = adError.getErrorCode();
                String msg = adError.getErrorMsg();
                String errStr = code + ":" + msg;
                AdLogger.log("---chaping---", "onNoAD " + errStr);
                AdReporter.report("request_failed", errStr, posId, "gdt");
                if (failCallback != null) {
                    failCallback.back(errStr);
                }
            }

            @Override
            public void onVideoCached() {
                AdLogger.log("---chaping---", "onVideoCached");
            }

            // Reports adInfo before checking the activity, so the listener is told even when a
            // finishing activity means the popup is skipped.
            private void showAfterLoad(Activity from) {
                try {
                    if (interstitialAd != null) {
                        if (listener != null) {
                            listener.adInfo("gdt", posId);
                        }
                        if (from != null && !from.isFinishing()) {
                            interstitialAd.showAsPopupWindow(from);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Each call replaces interstitialAd, so both show paths use the ad from the latest load on
        // this instance.
        interstitialAd = new UnifiedInterstitialAD(from, posId, iListener);
        interstitialAd.loadAD();
    }

    private static void showInstance(UnifiedGdtInterstitial ad, Activity from) {
        try {
            if (ad.interstitialAd != null) {
                if (from != null && !from.isFinishing()) {
                    ad.interstitialAd.showAsPopupWindow(from);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean hasCached() {
        return pendingAds.size() > 0;
    }

    /**
     * The listener passed here is told the source directly; the instance's listener field stays
     * null for cached ads.
     */
    public static boolean showCached(Activity from, ChapingManager.AdListener listener, BackCallback closeCallback) {
        try {
            if (hasCached()) {
                UnifiedGdtInterstitial ad = pendingAds.remove(0);
                if (listener != null) {
                    listener.adInfo("gdt", ad.posId);
                }
                ad.closeCallback = closeCallback;
                // The ad leaves the queue before the delayed show runs, so a finishing activity at
                // that time drops it.
                DisplayUtil.postOnMainThreadDelayed(() -> showInstance(ad, from), ChapingManager.delayTime());

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets listener and closeCallback before loadAd so the load callbacks can see them; unlike
     * preload, this path does not check that the SDK is initialized.
     */
    public final void show(Activity from, ChapingManager.AdListener listener, BackCallback closeCallback) {
        this.listener = listener;
        this.closeCallback = closeCallback;
        loadAd(from, false);
    }
}
