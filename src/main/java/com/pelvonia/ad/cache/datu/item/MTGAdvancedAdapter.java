/*
 * Maps the advanced native callbacks onto an MtgAdvancedNativeAd. Load results set state, and on
 * success also loaded and expireTime, before the item's callback is called. Impressions and clicks
 * each send one report. Successes, impressions and clicks go straight to AdReporter with cacheKey
 * and "mtg", while a load failure goes through the item's own reportEvent.
 */
package com.pelvonia.ad.cache.datu.item;

import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.mbridge.msdk.out.NativeAdvancedAdListener;

/**
 * Load and event callbacks for one MtgAdvancedNativeAd; the once-only flags are per listener, so
 * use one listener per ad.
 */
public final class MTGAdvancedAdapter implements NativeAdvancedAdListener {

    private static final String LOG_TAG = "--- 大图分层 mtgmb ---";

    /**
     * Both start false, are set by the first matching callback and are never reset, so a listener
     * reused for a later load sends no further exposure or click report.
     */
    boolean clicked, exposed;

    final MtgAdvancedNativeAd advancedAd;

    public MTGAdvancedAdapter(MtgAdvancedNativeAd advancedAd) {
        this.advancedAd = advancedAd;
    }

    @Override
    public final void onLoadSuccessed() {
        AdLogger.log(LOG_TAG, "onLoadSuccessed");
        // Reports through AdReporter with cacheKey as the id and source "mtg".
        AdReporter.report("request_success", "", advancedAd.cacheKey, "mtg");
        // state and loaded are set before callback.success, so the success handler sees a ready
        // item.
        advancedAd.state = 1;
        advancedAd.loaded = true;
        // Expiry counts from the load, e.g. cacheDuration of 1800000 gives 30 minutes.
        advancedAd.expireTime = System.currentTimeMillis() + advancedAd.cacheDuration;
        if (advancedAd.callback != null) {
            advancedAd.callback.success();
        }
    }

    @Override
    public final void onLoadFailed(String msg) {
        AdLogger.log(LOG_TAG, "onLoadFailed " + msg);
        advancedAd.reportEvent("request_failed", msg);
        // Logs cacheKey and priority so the failing tier can be found in the log.
        AdLogger.log(LOG_TAG, "onError " + msg + " , id: " + advancedAd.cacheKey + ", price: " + advancedAd.priority);
        // A failure sets state 2 and leaves loaded and expireTime as they were.
        advancedAd.state = 2;
        if (advancedAd.callback != null) {
            advancedAd.callback.error(msg);
        }
    }

    @Override
    public final void onLogImpression() {
        AdLogger.log(LOG_TAG, "onLogImpression");
        // Reports exposure at most once per listener.
        if (!exposed) {
            exposed = true;
            AdReporter.report("exposure", "", advancedAd.cacheKey, "mtg");
        }
    }

    @Override
    public final void onClick() {
        AdLogger.log(LOG_TAG, "onClick");
        // Reports click at most once per listener.
        if (!clicked) {
            clicked = true;
            AdReporter.report("click", "", advancedAd.cacheKey, "mtg");
        }
    }

    /**
     * The remaining callbacks are only logged.
     */
    @Override
    public final void onLeaveApp() {
        AdLogger.log(LOG_TAG, "onLeaveApp");
    }

    @Override
    public final void closeFullScreen() {
        AdLogger.log(LOG_TAG, "closeFullScreen");
    }

    @Override
    public final void showFullScreen() {
        AdLogger.log(LOG_TAG, "showFullScreen");
    }

    @Override
    public final void onClose() {
        AdLogger.log(LOG_TAG, "onClose");
    }

}
