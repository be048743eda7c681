/*
 * Loads Mintegral interstitials through an MBInterstitialHandler built on each load from the
 * placement and unit ids in AdEntity.MtgInfo. A preloaded instance joins a static queue once the
 * SDK reports success, and showCached later takes the oldest one and calls show on its handler
 * after ChapingManager's delay. A direct load shows the ad after the same delay as soon as it is
 * ready. An anonymous InterstitialListener created in load reports request results, the first show
 * and the first click, and forwards closes and non-preload failures to the instance callbacks.
 */
package com.pelvonia.ad.chaping;

import android.app.Activity;

import com.pelvonia.ad.NoAdCall;
import com.pelvonia.ad.bean.AdEntity;
import com.pelvonia.ad.manager.MtgManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.tools.DisplayUtil;
import com.mbridge.msdk.MBridgeConstans;
import com.mbridge.msdk.out.InterstitialListener;
import com.mbridge.msdk.out.MBInterstitialHandler;

import java.util.ArrayList;
import java.util.HashMap;

public final class MtgInterstitial {

    /**
     * Holds instances whose handler finished preloading; showCached removes them oldest first.
     */
    private static final ArrayList<MtgInterstitial> pendingAds = new ArrayList<>();
    NoAdCall failCallback;
    BackCallback closeCallback;
    private MBInterstitialHandler handler;
    /**
     * Supplies pId and uId, which become the handler parameters and the "pId:uId" report key.
     */
    private final AdEntity.MtgInfo info;

    public MtgInterstitial(AdEntity.MtgInfo info) {
        this.info = info;
    }

    /**
     * Each call starts a new load without checking the queue or any load in flight, so repeated
     * calls can queue several ads.
     */
    public static void preload(Activity from, AdEntity.MtgInfo info) {
        MtgInterstitial ad = new MtgInterstitial(info);
        ad.load(from, true, null);
    }

    public static boolean hasCached() {
        return pendingAds.size() > 0;
    }

    public static boolean showCached(Activity from, ChapingManager.AdListener listener, BackCallback closeCallback) {
        try {
            if (pendingAds.size() > 0) {
                MtgInterstitial ad = pendingAds.remove(0);
                if (listener != null) {
                    // Uses the same key that load reports under, e.g. pId "p1" and uId "u1" give
                    // "p1:u1".
                    listener.adInfo("mtg", ad.info.pId + ":" + ad.info.uId);
                }
                ad.closeCallback = closeCallback;
                ad.scheduleShow(from);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void scheduleShow(Activity from) {
        DisplayUtil.postOnMainThreadDelayed(() -> showNow(from), ChapingManager.delayTime());
    }

    private void showNow(Activity from) {
        try {
            if (from != null && !from.isFinishing()) {
                // Uses the handler built by the last load on this instance; an instance reaches
                // the queue only after load has assigned it.
                handler.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the SDK is not initialized it returns before creating a handler, so the instance never
     * reaches the queue.
     */
    final void load(Activity from, boolean preload, ChapingManager.AdListener listener) {
        if (!MtgManager.initialized) {
            if (failCallback != null) {
                failCallback.back("mtg SDK未初始化");
            }
            return;
        }

        // The key ties together all reports and listener calls for this load.
        String key = info.pId + ":" + info.uId;

        AdReporter.report("request", "", key, "mtg");

        HashMap<String, Object> map = new HashMap<>();
        map.put("unit_id", info.uId);
        map.put(MBridgeConstans.PLACEMENT_ID, info.pId);

        // Replaces any handler from an earlier load on this instance.
        handler = new MBInterstitialHandler(from, map);

        InterstitialListener listenr = new InterstitialListener() {
            // These flags belong to this load's listener, so the first show and first click are
            // reported once per load.
            boolean clicked;
            boolean shown;

            @Override
            public void onInterstitialLoadSuccess() {
                AdLogger.log("---mtg插屏---", "onInterstitialLoadSuccess");
                AdReporter.report("request_success", "", key, "mtg");
                // Preloaded ads wait in the queue; direct loads are shown after the delay.
                if (preload) {
                    pendingAds.add(MtgInterstitial.this);
                } else {
                    scheduleShow(from);
                }
            }

            @Override
            public void onInterstitialLoadFail(String msg) {
                AdLogger.log("---mtg插屏---", "onInterstitialLoadFail " + msg);
                AdReporter.report("request_failed", msg, key, "mtg");
                // Preload failures are only reported, never passed to failCallback.
                if (!preload) {
                    if (failCallback != null) {
                        failCallback.back(msg);
                    }
                }
            }

            @Override
            public void onInterstitialShowSuccess() {
                AdLogger.log("---mtg插屏---", "onInterstitialShowSuccess");
                if (!shown) {
                    shown = true;
                    // For preloaded ads the listener given to load is null, so only showCached's
                    // adInfo call names the source.
                    if (listener != null) {
                        listener.adInfo("mtg", key);
                    }
                    AdReporter.report("exposure", "", key, "mtg");
                }
            }

            @Override
            public void onInterstitialShowFail(String msg) {
                AdLogger.log("---mtg插屏---", "onInterstitialShowFail " + msg);
            }

            @Override
            public void onInterstitialClosed() {
                AdLogger.log("---mtg插屏---", "onInterstitialClosed");
                // closeCallback is read when the close arrives, so showCached can set it after
                // loading finished.
                if (closeCallback != null) {
                    closeCallback.back();
                }
            }

            @Override
            public void onInterstitialAdClick() {
                AdLogger.log("---mtg插屏---", "onInterstitialAdClick");
                if (!clicked) {
                    clicked = true;
                    AdReporter.report("click", "", key, "mtg");
                }
            }
        };
        handler.setInterstitialListener(listenr);
        handler.preload();
    }
}
