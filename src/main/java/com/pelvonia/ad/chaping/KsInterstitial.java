/*
 * Loads Kuaishou interstitials through the SDK's load manager in two ways: preload fills a static
 * queue of wrapped ads, and load requests one ad and shows it right away. Each ad is wrapped in
 * KsAdWrapper, which registers itself as the ad's interaction listener, reports the first exposure
 * and click, and calls the close callback. showCached takes the oldest wrapper, passes the source
 * to the caller's listener, attaches the close callback and shows it on the main thread after
 * ChapingManager's delay. The static loading flag keeps preload from starting a second request
 * until one of the three SDK callbacks clears it.
 */
package com.pelvonia.ad.chaping;

import android.app.Activity;
import android.text.TextUtils;

import com.pelvonia.ad.NoAdCall;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.KsManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.tools.DisplayUtil;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsInterstitialAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsVideoPlayConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 快手插屏
 */
public final class KsInterstitial {

    /**
     * Filled only by preload's load callback and drained oldest first by showCached; load never
     * touches it.
     */
    private static final List<KsAdWrapper> pendingAds = new ArrayList<>();
    /**
     * Volatile because it is set in preload and cleared from the SDK callbacks.
     */
    private static volatile boolean loading;

    public static void preload(String posId) {
        // An id of "0" is treated like a missing id and requests nothing.
        if (TextUtils.isEmpty(posId) || posId.equals("0")) {
            return;
        }

        // Preload stops while any ad waits, so the queue refills only after showCached empties it.
        if (pendingAds.size() > 0) {
            return;
        }

        if (loading) {
            return;
        }

        // Requests one ad, but onInterstitialAdLoad below still queues every ad in the list. Built
        // before loading is set, so a non-numeric id does not leave the flag set.
        KsScene scene = new KsScene.Builder(Long.parseLong(posId)) // 此处传入快手平台提供的广告位ID
                .adNum(1).build();

        loading = true;

        AdReporter.report("request", "", posId, "kuaishou");

        // A fresh anonymous listener is made for each request and closes over posId, so its
        // reports carry the id that started this request.
        KsAdSDK.getLoadManager().loadInterstitialAd(scene,
            new KsLoadManager.InterstitialAdListener() {
                @Override
                public void onError(int code, String msg) {
                    // Every outcome clears loading so that a later preload can run again.
                    loading = false;
                    String errStr = code + ":" + msg;
                    AdLogger.log("--- 快手插屏 ---", errStr);
                    AdReporter.report("request_failed", errStr, posId, "kuaishou");
                }

                @Override
                public void onInterstitialAdLoad(List<KsInterstitialAd> adList) {
                    loading = false;

                    // A null or empty list queues nothing and counts as a failed request.
                    if (adList != null && adList.size() > 0) {
                        AdReporter.report("request_success", "", posId, "kuaishou");
                        // Each returned ad gets its own wrapper, so exposure and click flags are
                        // tracked per ad.
                        for (KsInterstitialAd ksAd : adList) {
                            KsAdWrapper ad = new KsAdWrapper(ksAd, posId);
                            pendingAds.add(ad);
                        }
                    } else {
                        AdReporter.report("request_failed", "ks未填充", posId, "kuaishou");
                    }
                }

                @Override
                public void onRequestResult(int adNumber) {
                    // Clears loading as the other two callbacks do, so whichever arrives first
                    // ends the in-flight state.
                    loading = false;
                    AdLogger.log("--- 快手插屏 ---", "插屏\u2f34告请求填充个数 " + adNumber);
                }
        });
    }

    public static boolean hasCached() {
        return pendingAds.size() > 0;
    }

    /**
     * Returns false with no side effects when the queue is empty; otherwise the removed wrapper is
     * shown after delayTime, and only if the activity is still alive then.
     */
    public static boolean showCached(Activity from, ChapingManager.AdListener listener, BackCallback closeCallback) {
        if (pendingAds.size() > 0) {
            KsAdWrapper ad = pendingAds.remove(0);
            if (listener != null) {
                listener.adInfo("kuaishou", ad.posId);
            }
            // Set before showAfterDelay so that onAdClosed of this wrapper can reach it.
            ad.closeCallback = closeCallback;
            ad.showAfterDelay(from);
            return true;
        }
        return false;
    }

    /**
     * Keeps no instance state: everything is captured by the anonymous listener and nothing goes
     * into the queue; failures reach failCallback when it is not null.
     */
    public final void load(Activity from, String posId, NoAdCall failCallback,
                           ChapingManager.AdListener listener, BackCallback closeCallback) {
        if (!KsManager.initialized) {
            if (failCallback != null) {
                failCallback.back("ks SDK未初始化");
            }
            return;
        }

        AdReporter.report("request", "", posId, "kuaishou");

        // posId must parse as a long here; the empty and "0" checks that preload makes are not
        // repeated.
        KsScene scene = new KsScene.Builder(Long.parseLong(posId)) // 此处传入快手平台提供的广告位ID
                .adNum(1).build();
        KsAdSDK.getLoadManager().loadInterstitialAd(scene,
            new KsLoadManager.InterstitialAdListener() {
                @Override
                public void onError(int code, String msg) {
                    String errStr = code + ":" + msg;
                    AdLogger.log("--- 快手插屏 ---", errStr);
                    AdReporter.report("request_failed", errStr, posId, "kuaishou");
                    if (failCallback != null) {
                        failCallback.back(errStr);
                    }
                }

                @Override
                public void onInterstitialAdLoad(List<KsInterstitialAd> adList) {
                    // A null or empty list counts as no fill and goes to failCallback.
                    if (adList != null && adList.size() > 0) {
                        AdReporter.report("request_success", "", posId, "kuaishou");
                        // The listener learns the source before the delayed show starts.
                        if (listener != null) {
                            listener.adInfo("kuaishou", posId);
                        }
                        // Only the first ad in the list is used; any others are dropped.
                        KsAdWrapper ad = new KsAdWrapper(adList.get(0), posId);
                        ad.closeCallback = closeCallback;
                        ad.showAfterDelay(from);
                    } else {
                        AdReporter.report("request_failed", "ks未填充", posId, "kuaishou");
                        if (failCallback != null) {
                            failCallback.back("ks未填充");
                        }
                    }
                }

                @Override
                public void onRequestResult(int adNumber) {
                    AdLogger.log("--- 快手插屏 ---", "插屏\u2f34告请求填充个数 " + adNumber);
                }
                });
        }

    /**
     * Binds one SDK ad to its position id and a close callback, and receives that ad's interaction
     * events.
     */
    static final class KsAdWrapper implements KsInterstitialAd.AdInteractionListener {
        private final KsInterstitialAd ksAd;
        private final String posId;
        BackCallback closeCallback;
        private boolean exposed;
        private boolean clicked;

        public KsAdWrapper(KsInterstitialAd ksAd, String posId) {
            this.ksAd = ksAd;
            this.posId = posId;
            // Registering here means each wrapper gets the SDK callbacks for its own ad from the
            // moment it is built.
            ksAd.setAdInteractionListener(this);
        }

        private void showNow(Activity from) {
            try {
                // Usage is recorded only when the activity is alive and the show is actually
                // attempted.
                if (from != null && !from.isFinishing()) {
                    AdConfigManager.record("chaping", "kuaishou", posId);
                    // Video plays with sound on.
                    KsVideoPlayConfig config = new KsVideoPlayConfig.Builder().videoSoundEnable(true).build();
                    ksAd.showInterstitialAd(from, config);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final void showAfterDelay(Activity from) {
            DisplayUtil.postOnMainThreadDelayed(() -> showNow(from), ChapingManager.delayTime());
        }

        @Override
        public void onAdClicked() {
            AdLogger.log("--- 快手插屏 ---", "onAdClicked");
            // Only the first click of this wrapper is reported.
            if (!clicked) {
                clicked = true;
                AdReporter.report("2", "", posId, "kuaishou");
            }
        }

        @Override
        public void onAdShow() {
            AdLogger.log("--- 快手插屏 ---", "onAdShow");
            // Only the first exposure of this wrapper is reported.
            if (!exposed) {
                exposed = true;
                AdReporter.report("1", "", posId, "kuaishou");
            }
        }

        @Override
        public void onAdClosed() {
            AdLogger.log("--- 快手插屏 ---", "onAdClosed");
            // closeCallback stays null for a wrapper that was never handed one.
            if (closeCallback != null) {
                closeCallback.back();
            }
        }

        @Override
        public void onPageDismiss() {
            AdLogger.log("--- 快手插屏 ---", "onPageDismiss");
        }

        @Override
        public void onSkippedAd() {
            AdLogger.log("--- 快手插屏 ---", "onSkippedAd");
        }

        @Override
        public void onVideoPlayError(int code, int extra) {
            AdLogger.log("--- 快手插屏 ---", "onVideoPlayError: " + code + ":" + extra);
        }

        @Override
        public void onVideoPlayStart() {
            AdLogger.log("--- 快手插屏 ---", "onVideoPlayStart");
        }

        @Override
        public void onVideoPlayEnd() {
            AdLogger.log("--- 快手插屏 ---", "onVideoPlayEnd");
        }
    }
}
