/*
 * Receives mtg interstitial SDK callbacks for one MtgInterstitial and writes the results into it.
 * Load success sets state 1, loaded and an expiry; load failure clears loaded and sets state 2;
 * each then calls the entry's callback. Show and click are reported once per listener, and closing
 * calls the entry's BackCallback.
 */
package com.pelvonia.ad.cache.interstitial.provider;

import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.mbridge.msdk.out.InterstitialListener;

public final class MtgInterstitialListener implements InterstitialListener {
    /**
     * Both flags start false and belong to this listener, not to the entry, so a new listener
     * reports again.
     */
    boolean clicked,exposed;
    final MtgInterstitial mtgInterstitial;

    public MtgInterstitialListener(MtgInterstitial mtgInterstitial) {
        this.mtgInterstitial = mtgInterstitial;
    }


    @Override
    public final void onInterstitialLoadSuccess() {
        AdLogger.log("--- 插屏分层 mtg ---","onAdLoaded " + " , id: " + mtgInterstitial.adId + ", price: " + mtgInterstitial.priority);
        AdReporter.reportInterstitial("request_success", "", mtgInterstitial.adId, "mtg");
        mtgInterstitial.state = 1;
        mtgInterstitial.loaded = true;
        // Expiry counts from this callback plus the entry's cacheDuration.
        mtgInterstitial.expireTime = System.currentTimeMillis() + mtgInterstitial.cacheDuration;
        // The fields are set before the callback, so code that reacts to success already sees
        // state 1 and the new expiry.
        if (mtgInterstitial.callback != null) {
            mtgInterstitial.callback.success();
        }
    }

    @Override
    public final void onInterstitialLoadFail(String msg) {
        AdLogger.log("--- 插屏分层 mtg ---","onError: " + msg + " , id: " + mtgInterstitial.adId + ", price: " + mtgInterstitial.priority);
        AdReporter.reportInterstitial("request_failed", msg, mtgInterstitial.adId, "mtg");
        // A failure clears loaded, even after an earlier success, and sets state 2.
        mtgInterstitial.loaded = false;
        mtgInterstitial.state = 2;
        if (mtgInterstitial.callback != null) {
            mtgInterstitial.callback.error(msg);
        }
    }

    @Override
    public final void onInterstitialShowSuccess() {
        if (!exposed) {
            exposed = true;
            // This listener reports the event as "exposure", where the other interstitial
            // providers report "1".
            AdReporter.reportInterstitial("exposure", "", mtgInterstitial.adId, "mtg");
        }
    }

    @Override
    public final void onInterstitialShowFail(String msg) {

    }

    @Override
    public final void onInterstitialAdClick() {
        if (!clicked) {
            clicked = true;
            // This listener reports the event as "click" rather than the "2" the other providers
            // use; the clicked flag limits it to one report.
            AdReporter.reportInterstitial("click", "", mtgInterstitial.adId, "mtg");
        }
    }

    @Override
    public final void onInterstitialClosed() {
        AdLogger.log("--- 插屏分层 mtg ---","onInterstitialClosed");
        if (mtgInterstitial.listener != null) {
            mtgInterstitial.listener.back();
        }
    }


}
