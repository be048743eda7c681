/*
 * Loads express2 feed ads and shows the first returned data object in a container, either directly
 * or through a static queue of preloads. Rendering is driven by an AdEventListener built in
 * renderAd: the view is added only in onRenderSuccess, and the exposure report is sent there.
 * showCached sets the queued instance's container and then defers renderAd through
 * AdConfigManager.runAfterInit under the key "gdt2". Preloads and direct requests share
 * onLoadSuccess and part ways on isPreload.
 */
package com.pelvonia.ad.datu;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.pelvonia.ad.NoAdCall;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.CacheManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.qq.e.ads.nativ.express2.AdEventListener;
import com.qq.e.ads.nativ.express2.NativeExpressAD2;
import com.qq.e.ads.nativ.express2.NativeExpressADData2;
import com.qq.e.ads.nativ.express2.VideoOption2;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * Same flow as GdtExpressLoader on the express2 API. The loaded data object renders itself and hands
 * over its view through an event listener, so the container is filled only after render success.
 */
public final class GdtExpressLoader2 implements NativeExpressAD2.AdLoadListener {
    /**
     * Null for preloads, so for them a lack of fill or an error reaches only the report.
     */
    NoAdCall noAdCallback;
    boolean isPreload;
    DatuManager.AdListener listener;
    NativeExpressADData2 adData;
    String adId;
    /**
     * Set by showCached for queued ads. For a direct request it has to be set before
     * onLoadSuccess, or renderAd returns without rendering anything.
     */
    ViewGroup container;
    /**
     * Per-instance guard: the exposure report and the container fill run on the first render
     * success only.
     */
    private boolean exposed;
    /**
     * Per-instance guard that lets the click report go out on the first click only.
     */
    private boolean clicked;
    /**
     * Shared queue of preloaded instances. showCached takes index 0, the oldest.
     */
    private static List<GdtExpressLoader2> pendingAds = new ArrayList<>();
    /**
     * Built in the constructor with this instance as its AdLoadListener, so load results arrive in
     * onLoadSuccess and onNoAD.
     */
    NativeExpressAD2 expressAd;

    public GdtExpressLoader2(Activity activity, String adId) {
        this.adId = adId;
        expressAd = new NativeExpressAD2(activity, adId, this);
        this.expressAd.setAdSize(CacheManager.getDatuWidth(), -2);
        expressAd.setVideoOption2(buildVideoOption());
    }

    /**
     * Follows GdtExpressLoader.preload: the request report comes before loadAd(1), and a filled
     * instance only joins pendingAds.
     */
    public static void preload(Activity activity, String adId) {
        GdtExpressLoader2 loader = new GdtExpressLoader2(activity, adId);
        loader.isPreload = true;
        AdReporter.report("request", "", loader.adId, "gdt");
        loader.expressAd.loadAd(1);
    }

    public static boolean hasCached() {
        return pendingAds.size() > 0;
    }

    public static boolean showCached(ViewGroup viewGroup, DatuManager.AdListener adListener) {
        if (pendingAds.size() > 0) {
            // Taken off the queue before the deferred render, so an instance is shown from the
            // queue at most once.
            GdtExpressLoader2 loader = pendingAds.remove(0);
            if (adListener != null) {
                // adInfo is told immediately, not after render success.
                adListener.adInfo("gdt", loader.adId);
            }
            // The container must be set before renderAd runs, since renderAd returns early when it
            // is null.
            loader.container = viewGroup;
            // Deferred under the key "gdt2", so the render, and with it the exposure report, wait
            // until runAfterInit runs the task.
            AdConfigManager.runAfterInit("gdt2", () -> renderPending(loader));
            return true;
        }
        return false;
    }

    private static void renderPending(GdtExpressLoader2 loader) {
        loader.renderAd();
    }

    /**
     * Video starts automatically and muted in the feed, with sound on the detail page.
     */
    public static VideoOption2 buildVideoOption() {
        VideoOption2.Builder builder = new VideoOption2.Builder();
        builder.setAutoPlayPolicy(VideoOption2.AutoPlayPolicy.ALWAYS)
                .setAutoPlayMuted(true)
                .setDetailPageMuted(false);
        return builder.build();
    }

    /**
     * Relies on adData having been set by onLoadSuccess; only the container is checked here.
     */
    private void renderAd() {
        if (container == null) {
            return;
        }
        // Clears any earlier ad before the new one renders, so a failed render leaves the
        // container empty.
        container.removeAllViews();
        // The anonymous listener reads this instance's fields when each event fires, so clicked,
        // exposed, container and adData hold their values at that moment, not at the time renderAd
        // ran.
        AdEventListener adEventListener = new AdEventListener() {
            @Override
            public final void onAdClosed() {
                // Closing removes the view and destroys adData, so this instance cannot be shown
                // again.
                AdLogger.log("---GdtAdFeed---", "onAdClosed: " + adData);
                try {
                    if (container != null) {
                        container.removeAllViews();
                    }
                    if (adData != null) {
                        adData.destroy();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onClick() {
                AdLogger.log("---GdtAdFeed---", "onClick: " + adData);
                // Shares the clicked field with this instance, so repeated clicks send one report.
                if (!clicked) {
                    clicked = true;
                    AdReporter.report("2", "", adId, "gdt");
                }
            }

            @Override
            public final void onExposed() {
                // Exposure is only logged here; the exposure report is tied to render success
                // below.
                AdLogger.log("---GdtAdFeed---", "onImpression: " + adData);
            }

            @Override
            public final void onRenderFail() {
                // A render failure only logs; exposed stays false, and no exposure report is sent.
                AdLogger.log("---GdtAdFeed---", "onRenderFail: " + adData);
            }

            @Override
            public final void onRenderSuccess() {
                AdLogger.log("---GdtAdFeed---", "onRenderSuccess: " + adData);
                // datushow() runs on every render success, while the "1" report and view insertion
                // below happen only once per instance.
                DatuManager.datushow();
                // Repeated render successes after the first only call datushow().
                if (!exposed) {
                    exposed = true;
                    AdReporter.report("1", "", adId, "gdt");
                    try {
                        if (container != null) {
                            container.setVisibility(View.VISIBLE);
                            container.removeAllViews();
                            // The view is inserted only here, after render success, whereas
                            // GdtExpressLoader attaches its view before rendering.
                            container.addView(adData.getAdView());
                            // Same visibility rule as GdtExpressLoader: only a tag of "1" keeps the
                            // view. A null tag throws and is caught below.
                            if (!container.getTag().toString().equals("1")) {
                                container.setVisibility(View.GONE);
                                container.removeAllViews();
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions, the null-tag case included, are only printed; the "1" report
                        // has already been sent by then.
                        e.printStackTrace();
                    }
                }
            }
        };
        // The listener is attached before render() so the render result callbacks reach it.
        adData.setAdEventListener(adEventListener);
        adData.render();
    }


    // AdLoadListener methods
    @Override
    public final void onLoadSuccess(List<NativeExpressADData2> list) {
        AdLogger.log("---GdtAdFeed---", "onADLoaded");
        // Only the first data object in the list is kept.
        if (list != null && list.size() > 0) {
            AdReporter.report("request_success", "", this.adId, "gdt");
            this.adData = list.get(0);
            // A preload stops after it is queued; listener and container are not used until
            // showCached.
            if (this.isPreload) {
                pendingAds.add(this);
                return;
            }

            if (this.listener != null) {
                this.listener.adInfo("gdt", this.adId);
            }
            // A direct request renders at once into container, and renderAd skips the work while
            // container is still null.
            renderAd();
            return;
        }

        // Reached by a null or empty list, which is reported as no fill with the fixed text.
        AdReporter.report("request_failed", "gdt未填充", this.adId, "gdt");
        if (!this.isPreload && this.noAdCallback != null) {
            this.noAdCallback.back("gdt未填充");
        }
    }

    @Override
    public final void onNoAD(AdError adError) {
        String errorStr = adError.getErrorCode() + ":" + adError.getErrorMsg();
        AdLogger.log("---GdtAdFeed---", "onNoAD: " + errorStr);
        AdReporter.report("request_failed", errorStr, this.adId, "gdt");
        // The caller gets the fixed no-fill text instead of the error code, which goes only to the
        // report.
        if (!this.isPreload && this.noAdCallback != null) {
            this.noAdCallback.back("gdt未填充");
        }
    }
}
