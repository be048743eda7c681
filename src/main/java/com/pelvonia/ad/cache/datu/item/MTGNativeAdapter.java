/*
 * Maps the native load and event callbacks onto an MtgNativeAd, and every report goes through the
 * item's reportEvent. A null or empty campaign list and a load error both end in state 2 and
 * callback.error. A fill keeps the first campaign, sets state 1 and loaded, and sets the expiry to
 * now plus cacheDuration. Impression and click reports each pass through a flag guard.
 */
package com.pelvonia.ad.cache.datu.item;

import com.pelvonia.ad.tools.AdLogger;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.Frame;
import com.mbridge.msdk.out.NativeListener;

import java.util.List;

/**
 * Load and event callbacks for one MtgNativeAd. Use one listener per item so the once-only flags
 * belong to a single ad.
 */
public final class MTGNativeAdapter implements NativeListener.NativeAdListener {

    private static final String LOG_TAG = "--- 大图分层 mtg ---";

    /**
     * Set by the first impression or click and never cleared.
     */
    boolean clicked, exposed;

    final MtgNativeAd mtgAd;

    public MTGNativeAdapter(MtgNativeAd mtgAd) {
        this.mtgAd = mtgAd;
    }

    @Override
    public final void onAdLoaded(List<Campaign> list, int type) {
        // A null list counts as no fill just like an empty one, and the fixed no-fill text is used
        // as the reason.
        if (list == null || list.size() <= 0) {
            mtgAd.reportEvent("request_failed", "广告无填充");
            AdLogger.log(LOG_TAG, "onError 广告无填充 , id: " + mtgAd.cacheKey + ", price: " + mtgAd.priority);
            mtgAd.state = 2;
            if (mtgAd.callback != null) {
                mtgAd.callback.error("广告无填充");
            }
        } else {
            // The campaign is stored before callback.success, so the success handler can already
            // use it.
            mtgAd.campaign = list.get(0);
            mtgAd.reportEvent("request_success", "");
            mtgAd.state = 1;
            mtgAd.loaded = true;
            // For example, a cacheDuration of 600000 ms loaded at time t expires at t + 600000,
            // ten minutes later.
            mtgAd.expireTime = System.currentTimeMillis() + mtgAd.cacheDuration;
            if (mtgAd.callback != null) {
                mtgAd.callback.success();
            }
        }
    }

    @Override
    public final void onLoggingImpression(int type) {
        // Reports exposure at most once per listener.
        if (!exposed) {
            exposed = true;
            mtgAd.reportEvent("exposure", "");
        }
    }

    /**
     * Frame loads are not used.
     */
    @Override
    public final void onAdFramesLoaded(List<Frame> frames) {
    }

    @Override
    public final void onAdClick(Campaign campaign) {
        // Reports click at most once per listener.
        if (!clicked) {
            clicked = true;
            mtgAd.reportEvent("click", "");
        }
    }

    @Override
    public final void onAdLoadError(String error) {
        // Same outcome as the empty-fill branch of onAdLoaded, but with the SDK's error text as
        // the reason.
        mtgAd.reportEvent("request_failed", error);
        AdLogger.log(LOG_TAG, "onError " + error + " , id: " + mtgAd.cacheKey + ", price: " + mtgAd.priority);
        mtgAd.state = 2;
        if (mtgAd.callback != null) {
            mtgAd.callback.error(error);
        }
    }

}
