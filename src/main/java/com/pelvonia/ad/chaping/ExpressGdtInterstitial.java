/*
 * Wraps a GDT express interstitial that is shown as a half-screen ad, either at once or later from
 * a shared static queue. preload loads an instance with showOnLoad off, so onAdLoaded appends it
 * to pendingAds. showCached later takes the oldest entry, attaches the close callback and shows it
 * on the main thread after a delay. load stores the show parameters that onAdLoaded reads, and the
 * SDK callbacks on this instance drive reporting, queueing and the close and fail callbacks.
 */
package com.pelvonia.ad.chaping;

import android.app.Activity;

import com.pelvonia.ad.NoAdCall;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.GdtManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.tools.DisplayUtil;
import com.qq.e.ads.interstitial3.ExpressInterstitialAD;
import com.qq.e.ads.interstitial3.ExpressInterstitialAdListener;
import com.qq.e.ads.nativ.express2.VideoOption2;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * 广点通插屏，以半屏方式展示
 */
public final class ExpressGdtInterstitial implements ExpressInterstitialAdListener {

    /**
     * Static queue shared by all instances; entries are appended only in onAdLoaded when
     * showOnLoad is false, and showCached takes them oldest first.
     */
    private static final List<ExpressGdtInterstitial> pendingAds = new ArrayList<>();
    /**
     * Package-visible so a caller can set it before load; instances made by preload leave it null,
     * so their init and load failures are only reported, not passed on.
     */
    NoAdCall failCallback;
    BackCallback closeCallback;
    private ExpressInterstitialAD expressAd;
    private Activity activity;
    private String posId = "";
    /**
     * Set to -1 by load, 1 by onAdLoaded and 2 by onError.
     */
    private int status = -1;
    private ChapingManager.AdListener listener;
    private boolean showOnLoad;
    private boolean exposed;
    private boolean clicked;

    private ExpressGdtInterstitial() {
    }

    public ExpressGdtInterstitial(Activity from, String posId) {
        this.posId = posId;

        // The instance registers itself as the SDK listener, so every callback below acts on this
        // object's fields.
        expressAd = new ExpressInterstitialAD(from, posId, this);
        VideoOption2 videoOption = new VideoOption2.Builder()
                .setAutoPlayMuted(true)
                .setDetailPageMuted(false)
                .setAutoPlayPolicy(VideoOption2.AutoPlayPolicy.ALWAYS)
                .setMaxVideoDuration(0)
                .setMinVideoDuration(0)
                .build();
        expressAd.setVideoOption(videoOption);
    }

    /**
     * The queue counts only finished loads, so calls made while a load is still in flight each
     * start another one.
     */
    public static void preload(Activity from, String posId) {
        if (pendingAds.size() <= 0) {
            ExpressGdtInterstitial ad = new ExpressGdtInterstitial(from, posId);
            ad.load(false, null, null);
        }
    }

    public static boolean hasCached() {
        return pendingAds.size() > 0;
    }

    /**
     * Adds a second wait: showCached has already waited delayTime before this runs, and
     * scheduleShow waits delayTime again, so with a delay of 500 ms the ad appears about 1000 ms
     * after showCached.
     */
    private static void showInstance(ExpressGdtInterstitial ad, Activity from) {
        ad.scheduleShow(from);
    }

    public static boolean showCached(Activity from, ChapingManager.AdListener listener, BackCallback closeCallback) {
        try {
            if (pendingAds.size() > 0) {
                // Removing the entry before showing means a cached ad leaves the queue once,
                // whether or not the later show succeeds.
                ExpressGdtInterstitial ad = pendingAds.remove(0);
                if (ad != null) {
                    if (listener != null) {
                        listener.adInfo("gdt", ad.posId);
                    }

                    ad.closeCallback = closeCallback;
                    // Usage is recorded at hand-off, before the delayed show checks whether the
                    // activity is still alive.
                    AdConfigManager.record("chaping", "gdt", ad.posId);

                    DisplayUtil.postOnMainThreadDelayed(() -> showInstance(ad, from), ChapingManager.delayTime());
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void scheduleShow(Activity from) {
        DisplayUtil.postOnMainThreadDelayed(() -> showHalfScreen(from), ChapingManager.delayTime());
    }

    private void showHalfScreen(Activity from) {
        try {
            if (expressAd != null) {
                // A finishing or null activity skips the show, and the ad has already left the
                // queue.
                if (from != null && !from.isFinishing()) {
                    expressAd.showHalfScreenAD(from);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns before touching listener, activity or status when the SDK is not initialized;
     * otherwise it reports the request and leaves the outcome to onAdLoaded or onError.
     */
    public final void load(boolean showOnLoad, Activity from, ChapingManager.AdListener listener) {
        if (!GdtManager.initialized) {
            if (failCallback != null) {
                failCallback.back("gdt SDK未初始化");
            }
            return;
        }

        this.listener = listener;
        activity = from;
        this.showOnLoad = showOnLoad;
        // Resets status so a reused instance does not keep an earlier result.
        status = -1;

        AdReporter.report("request", "", posId, "gdt");

        expressAd.loadHalfScreenAD();
    }

    @Override
    public void onExpose() {
        AdLogger.log("---Gdt2Chaping---", "onExpose");

        // The exposed flag limits the exposure report to once per instance, even if the SDK calls
        // this more than once.
        if (!exposed) {
            exposed = true;
            AdReporter.report("1", "", posId, "gdt");
        }
    }

    @Override
    public void onClose() {
        AdLogger.log("---Gdt2Chaping---", "onClose");

        if (closeCallback != null) {
            closeCallback.back();
        }
    }

    @Override
    public void onAdLoaded() {
        AdLogger.log("---Gdt2Chaping---", "onAdLoaded");

        status = 1;

        AdReporter.report("request_success", "", posId, "gdt");

        // With showOnLoad set but no activity given, the loaded ad is neither shown nor queued.
        if (showOnLoad) {
            if (activity != null) {
                if (listener != null) {
                    listener.adInfo("gdt", posId);
                }

                scheduleShow(activity);
            }
        } else {
            pendingAds.add(this);
        }
    }

    @Override
    public void onClick() {
        AdLogger.log("---Gdt2Chaping---", "onClick");

        if (!clicked) {
            clicked = true;
            AdReporter.report("2", "", posId, "gdt");
        }
    }

    @Override
    public void onShow() {
        AdLogger.log("---Gdt2Chaping---", "onShow");
    }

    @Override
    public void onVideoCached() {
        AdLogger.log("---Gdt2Chaping---", "onVideoCached");
    }

    @Override
    public void onVideoComplete() {
        AdLogger.log("---Gdt2Chaping---", "onVideoComplete");
    }

    @Override
    public void onError(AdError adError) {
        int code = adError.getErrorCode();
        String msg = adError.getErrorMsg();
        // Error text has the form code:message, e.g. code 3 with message abc gives "3:abc".
        String errStr = code + ":" + msg;
        AdLogger.log("---Gdt2Chaping---", "onError: " + errStr);

        AdReporter.report("request_failed", errStr, posId, "gdt");

        // A failed instance is never added to pendingAds.
        status = 2;

        if (failCallback != null) {
            failCallback.back(errStr);
        }
    }
}
