/*
 * Requests native feed ads from the Kuaishou SDK and puts them into a host ViewGroup, either
 * rendering one right after it loads or queueing preloaded ads in a static list shared by every
 * instance. preload fills that queue, hasCached checks it, and showCached takes the oldest entry,
 * gives it the caller's activity and container, and renders it once AdConfigManager runs the
 * "kuaishou" callback. renderAd builds a view only for material types 1 to 3, and shows it only
 * when the container's tag reads "1"; otherwise the container is hidden and emptied. Request
 * outcomes are reported through AdReporter under the ad id.
 */
package com.pelvonia.ad.datu;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.pelvonia.ad.NoAdCall;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.CacheManager;
import com.pelvonia.ad.manager.KsManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.tools.DisplayUtil;
import com.pelvonia.ad.view.KsNativeAdView;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsNativeAd;
import com.kwad.sdk.api.KsScene;

import java.util.ArrayList;
import java.util.List;

public final class KuaishouFeedAd {
    ViewGroup container;
    String adId;
    NoAdCall noAdCallback;
    /**
     * One-shot guard for notifyFailed, so noAdCallback hears at most one failure per instance.
     */
    private boolean callbackAvailable = true;
    private Activity activity;
    private KsNativeAd ksAd;
    /**
     * Queue shared across all ad ids, filled at the end by preload and drained from the front by
     * showCached.
     */
    private static final List<KuaishouFeedAd> pendingAds = new ArrayList<>();

    public KuaishouFeedAd(Activity activity, String adId) {
        this.activity = activity;
        this.adId = adId;
    }

    public static void preload(Activity activity, String adId) {
        try {
            if (!KsManager.initialized) {
                return;
            }
            AdReporter.report("request", "", adId, "kuaishou");
            // Long.parseLong throws on a non-numeric adId after "request" was already reported;
            // the catch below only prints it, so nothing is queued.
            KsScene scene = new KsScene.Builder(Long.parseLong(adId)).adNum(1).build();
            KsAdSDK.getLoadManager().loadNativeAd(scene, new KsLoadManager.NativeAdListener() {
                @Override
                public final void onError(int code, String message) {
                    AdLogger.log("---GdtAdFeed---","onError " + code + ":" + message);
                    AdReporter.report("request_failed", code + ":" + message, adId, "kuaishou");
                }

                @Override
                public final void onNativeAdLoad(List<KsNativeAd> list) {
                    if (list != null && list.size() > 0) {
                        AdReporter.report("request_success", "", adId, "kuaishou");
                        // adNum(1) asks for one ad, but every returned ad is queued, so a longer
                        // list adds several entries.
                        for (KsNativeAd ksNativeAd : list) {
                            // No activity is kept while queued: showCached sets the caller's.
                            KuaishouFeedAd kuaishouFeedAd = new KuaishouFeedAd(null, adId);
                            kuaishouFeedAd.ksAd = ksNativeAd;
                            pendingAds.add(kuaishouFeedAd);
                        }
                    } else {
                        AdLogger.log("---GdtAdFeed---", "\u6ca1\u6709\u62c9\u53d6\u5230\u5e7f\u544a");
                        AdReporter.report("request_failed", "\u6ca1\u586b\u5145", adId, "kuaishou");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one ad and renders it straight into container, with no queueing. Failures go through
     * notifyFailed, so noAdCallback hears at most one of them.
     */
    void loadAd(final DatuManager.AdListener listener) {
        try {
            if (!KsManager.initialized) {
                notifyFailed("ks SDK未初始化");
                return;
            }
            AdReporter.report("request", "", adId, "kuaishou");
            // A non-numeric adId throws here, and the catch only prints it, so noAdCallback is not
            // told.
            KsScene scene = new KsScene.Builder(Long.parseLong(adId)).adNum(1).build();
            KsAdSDK.getLoadManager().loadNativeAd(scene, new KsLoadManager.NativeAdListener() {
                @Override
                public final void onError(int code, String message) {
                    AdLogger.log("---GdtAdFeed---", "onError " + code + ":" + message);
                    AdReporter.report("request_failed", code + ":" + message, adId, "kuaishou");
                    notifyFailed(code + ":" + message);
                }

                @Override
                public final void onNativeAdLoad(List<KsNativeAd> list) {
                    if (list != null && list.size() > 0) {
                        AdReporter.report("request_success", "", adId, "kuaishou");
                        if (listener != null) {
                            listener.adInfo("kuaishou", adId);
                        }
                        // Only the first ad is used; container must already be set, because
                        // renderAd reads it.
                        renderAd(list.get(0));
                    } else {
                        AdLogger.log("---GdtAdFeed---", "没有拉取到广告");
                        AdReporter.report("request_failed", "没填充", adId, "kuaishou");
                        notifyFailed("ks未填充");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void renderAd(KsNativeAd ksNativeAd) {
        KsNativeAdView ksNativeAdView;
        int materialType = ksNativeAd.getMaterialType();
        // For other material types no view is made, nothing changes in the container and no
        // failure is signalled.
        if (materialType == 1 || materialType == 2 || materialType == 3) {
            ksNativeAdView = new KsNativeAdView(this.activity, ksNativeAd);
        } else {
            ksNativeAdView = null;
        }
        if (ksNativeAdView != null) {
            try {
                // A null container or tag throws here; the catch swallows it and nothing is shown.
                if (this.container.getTag().toString().equals("1")) {
                    this.container.setVisibility(View.VISIBLE);
                    this.container.removeAllViews();
                    // Width comes from the cached width in dp, converted to pixels; -2 is
                    // WRAP_CONTENT, so height follows the ad view.
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(DisplayUtil.dpToPx(CacheManager.getDatuWidth()), -2);
                    ksNativeAdView.setAdId(this.adId);
                    this.container.addView(ksNativeAdView, layoutParams);
                    // Runs only on the visible path, after the view is attached.
                    DatuManager.datushow();
                } else {
                    this.container.setVisibility(View.GONE);
                    this.container.removeAllViews();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean hasCached() {
        return pendingAds.size() > 0;
    }

    public static boolean showCached(Activity activity, ViewGroup viewGroup, DatuManager.AdListener adListener) {
        try {
            if (pendingAds.size() > 0) {
                // Removing index 0 gives first-in, first-out order; the entry is consumed even if
                // the render later hides the container.
                KuaishouFeedAd kuaishouFeedAd = pendingAds.remove(0);
                if (adListener != null) {
                    adListener.adInfo("kuaishou", kuaishouFeedAd.adId);
                }
                kuaishouFeedAd.activity = activity;
                kuaishouFeedAd.container = viewGroup;
                // Rendering is deferred until Kuaishou setup is done, so true means an ad was
                // dequeued, not that it is already on screen.
                AdConfigManager.runAfterInit("kuaishou", () -> renderPending(kuaishouFeedAd));
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void renderPending(KuaishouFeedAd kuaishouFeedAd) {
        kuaishouFeedAd.renderAd(kuaishouFeedAd.ksAd);
    }

    final void notifyFailed(String reason) {
        // If no callback is set yet the flag stays true, so a failure after noAdCallback is
        // assigned still gets through.
        if (this.noAdCallback != null && callbackAvailable) {
            callbackAvailable = false;
            this.noAdCallback.back(reason);
        }
    }
}
