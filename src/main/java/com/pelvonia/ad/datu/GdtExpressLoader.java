/*
 * Loads GDT express feed ads and puts the first returned view into a container. A direct request
 * renders at once; a preload is held in a static queue until it is shown. preload builds an
 * instance marked isPreload whose onADLoaded only queues it. showCached pops the oldest queued
 * instance and defers its rendering through AdConfigManager.runAfterInit under the key "gdt". A
 * direct request renders into this.container from onADLoaded and reports a lack of fill through
 * noAdCallback. Click and exposure reports are each sent at most once per instance.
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
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one express feed request for source "gdt". The same instance is the SDK listener, so its
 * callbacks act on this request's adView, container and flags.
 */
public final class GdtExpressLoader implements NativeExpressAD.NativeExpressADListener {
    /**
     * Built in the constructor with this instance as its listener; calling loadAD on it fires this
     * instance's callbacks.
     */
    final NativeExpressAD expressAd;
    /**
     * Read only for direct requests. It stays null for preloads, and then a lack of fill reaches
     * only the report.
     */
    NoAdCall noAdCallback;
    /**
     * Chooses the branch in onADLoaded: true queues the filled instance, false renders it into
     * container at once.
     */
    boolean isPreload;
    DatuManager.AdListener listener;
    /**
     * Taken from the first view in onADLoaded; renderInto does nothing while it is null.
     */
    NativeExpressADView adView;
    /**
     * Target for a direct request; a queued instance is rendered into the container passed to
     * showCached instead.
     */
    ViewGroup container;
    String adId;
    /**
     * Shared queue of preloaded ads across all instances. Entries are added at the end and taken
     * from index 0, so the oldest preload is shown first.
     */
    private static List<GdtExpressLoader> pendingAds = new ArrayList<>();

    public GdtExpressLoader(Activity activity, String adId) {
        this.adId = adId;
        // The width comes from CacheManager.getDatuWidth(), the same width GdtExpressLoader2 uses.
        ADSize aDSize = new ADSize(CacheManager.getDatuWidth(), -2);
        this.expressAd = new NativeExpressAD(activity, aDSize, adId, this);
        this.expressAd.setVideoPlayPolicy(getVideoPlayPolicy());
    }

    /**
     * A preloaded instance never has noAdCallback or listener set. A filled load only lands in
     * pendingAds, and an empty or failed one is only reported.
     */
    public static void preload(Activity activity, String adId) {
        GdtExpressLoader loader = new GdtExpressLoader(activity, adId);
        loader.isPreload = true;
        // The request report goes out before loadAD, so each preload produces a request report
        // followed by either request_success or request_failed.
        AdReporter.report("request", "", loader.adId, "gdt");
        // Requests a single ad; onADLoaded uses only the first view anyway.
        loader.expressAd.loadAD(1);
    }

    /**
     * Does nothing when either the container or the loaded view is missing, so calling it before
     * onADLoaded has no effect.
     */
    private void renderInto(ViewGroup viewGroup) {
        try {
            if (viewGroup == null || this.adView == null) {
                return;
            }
            viewGroup.setVisibility(View.VISIBLE);
            // Clearing first means the container ends up holding only this ad, in place of
            // whatever it showed before.
            viewGroup.removeAllViews();
            viewGroup.addView(this.adView);
            this.adView.render();
            // The container stays shown only when its tag reads "1". Otherwise render() has
            // already run, but the view is removed again and the container hidden. A null tag
            // throws here and the catch below swallows it.
            if (!viewGroup.getTag().toString().equals("1")) {
                viewGroup.setVisibility(View.GONE);
                viewGroup.removeAllViews();
            }
        } catch (Exception e) {
            // Any exception, the null-tag case included, is only printed, and the container is
            // left in whatever state the failing step reached.
            e.printStackTrace();
        }
    }

    /**
     * Called by the deferred task; it renders the queued loader into the container that was given
     * to showCached.
     */
    private static void renderFromPool(GdtExpressLoader loader, ViewGroup viewGroup) {
        loader.renderInto(viewGroup);
    }

    public static boolean hasCached() {
        // Counts the queued preloads only; it does not look at how long an ad has been queued.
        return pendingAds.size() > 0;
    }

    public static boolean showCached(ViewGroup viewGroup, DatuManager.AdListener adListener) {
        if (pendingAds.size() > 0) {
            // Removed before the deferred render, so each preloaded ad is handed out once even if
            // that render never runs.
            GdtExpressLoader loader = pendingAds.remove(0);
            if (adListener != null) {
                // adInfo fires right away, before the deferred render, so the caller learns the
                // source and the id even while rendering waits.
                adListener.adInfo("gdt", loader.adId);
            }
            // The pooled view is rendered into the given container, not into this.container, which
            // a preloaded instance never sets.
            AdConfigManager.runAfterInit("gdt", () -> renderFromPool(loader, viewGroup));
            // Returns true as soon as an ad is taken off the queue, not once it has rendered.
            return true;
        }
        return false;
    }

    /**
     * Fixed value passed to setVideoPlayPolicy for every instance.
     */
    public static int getVideoPlayPolicy() {
        return 1;
    }

    /**
     * Guards the click report so it is sent at most once per instance, however many click
     * callbacks arrive.
     */
    private boolean clicked;
    @Override
    public final void onADClicked(NativeExpressADView nativeExpressADView) {
        AdLogger.log("---GdtAdFeed---", "onADClicked");
        if (!clicked) {
            clicked = true;
            AdReporter.report("2", "", this.adId, "gdt");
        }
    }

    @Override
    public final void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
        AdLogger.log("---GdtAdFeed---", "onADCloseOverlay");
    }

    @Override
    public final void onADClosed(NativeExpressADView nativeExpressADView) {
        AdLogger.log("---GdtAdFeed---", "onADClosed");
    }

    /**
     * The exposure report and DatuManager.datushow() run only on the first exposure of this
     * instance.
     */
    private boolean exposed;
    @Override
    public final void onADExposure(NativeExpressADView nativeExpressADView) {
        AdLogger.log("---GdtAdFeed---", "onADExposure");
        if (!exposed) {
            exposed = true;
            AdReporter.report("1", "", this.adId, "gdt");
            DatuManager.datushow();
        }
    }

    @Override
    public final void onADLeftApplication(NativeExpressADView nativeExpressADView) {
        AdLogger.log("---GdtAdFeed---", "onADLeftApplication");
    }

    @Override
    public final void onADLoaded(List<NativeExpressADView> list) {
        AdLogger.log("---GdtAdFeed---", "onADLoaded");
        if (list != null && list.size() > 0) {
            AdReporter.report("request_success", "", this.adId, "gdt");
            this.adView = list.get(0);
            // A preload stops here: its listener is null, and the view waits in pendingAds for
            // showCached.
            if (this.isPreload) {
                pendingAds.add(this);
                return;
            } else {
                if (this.listener != null) {
                    this.listener.adInfo("gdt", this.adId);
                }
                // If container is still null at this point, renderInto returns and the loaded view
                // is kept but not shown.
                renderInto(this.container);
                return;
            }
        }

        // An empty list after a successful load counts as no fill. Preloaded instances tell no
        // caller.
        AdReporter.report("request_failed", "gdt未填充", this.adId, "gdt");
        // Empty and null lists both arrive here; as in onNoAD, a preload only reports.
        if (!this.isPreload && this.noAdCallback != null) {
            this.noAdCallback.back("gdt未填充");
        }
    }

    @Override
    public final void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
        AdLogger.log("---GdtAdFeed---", "onADOpenOverlay");
    }

    @Override
    public final void onNoAD(AdError adError) {
        // Error text takes the form "code:message", the same string passed to the report and to
        // noAdCallback.
        String errorStr = adError.getErrorCode() + ":" + adError.getErrorMsg();
        AdLogger.log("---GdtAdFeed---", "onNoAD: " + errorStr);
        // The report and the noAdCallback receive the same "code:message" text.
        AdReporter.report("request_failed", adError.getErrorCode() + ":" + adError.getErrorMsg(), this.adId, "gdt");
        if (!this.isPreload && this.noAdCallback != null) {
            this.noAdCallback.back(errorStr);
        }
    }

    @Override
    public final void onRenderFail(NativeExpressADView nativeExpressADView) {
        // A render failure is only logged; the container keeps the view that renderInto attached,
        // along with its visibility.
        AdLogger.log("---GdtAdFeed---", "onRenderFail");
    }

    @Override
    public final void onRenderSuccess(NativeExpressADView nativeExpressADView) {
        AdLogger.log("---GdtAdFeed---", "onRenderSuccess");
    }
}
