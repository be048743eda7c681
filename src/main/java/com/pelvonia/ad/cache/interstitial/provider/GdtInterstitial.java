/*
 * Wraps one gdt unified interstitial as a cache entry and also serves as its SDK listener.
 * onADReceive sets state 1, loaded and an expiry, and onNoAD sets state 2; each then tells the
 * entry's callback. The first exposure and the first click are each reported, and closing calls
 * the host's BackCallback.
 */
package com.pelvonia.ad.cache.interstitial.provider;

import com.pelvonia.ad.cache.AdCacheItem;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

public final class GdtInterstitial extends AdCacheItem implements UnifiedInterstitialADListener {
    public UnifiedInterstitialAD interstitialAd;
    /**
     * exposed starts false by default, like clicked. Neither flag is ever reset, so a second show
     * of the same entry is not reported again.
     */
    private boolean clicked = false, exposed;

    public com.pelvonia.ad.chaping.BackCallback listener;

    @Override
    public final String getSource() {
        return "gdt";
    }

    @Override
    public final String getType() {
        return "chaping";
    }

    public GdtInterstitial() {
    }


    @Override
    public final void onADReceive() {
        AdLogger.log("--- 插屏分层 gdt ---", "gdt onADReceive: " + " , id: " + adId + ", price: " + priority);
        // Load success goes through the base class's reportEvent, whereas exposure and click go
        // straight to AdReporter with source "gdt".
        reportEvent("request_success", "");
        state = 1;
        loaded = true;
        // Expiry counts from this callback plus cacheDuration.
        expireTime = System.currentTimeMillis() + cacheDuration;
        if (callback != null) {
            callback.success();
        }
    }

    @Override
    public final void onVideoCached() {

    }

    @Override
    public final void onNoAD(AdError adError) {
        final String error = adError.getErrorCode() + ":" + adError.getErrorMsg();
        reportEvent("request_failed", error);
        AdLogger.log("--- 插屏分层 gdt ---", "gdt onError " + error + " , id: " + adId + ", price: " + priority);
        // On failure only state changes. loaded keeps whatever value it had.
        state = 2;
        if (callback != null) {
            callback.error(error);
        }
    }

    @Override
    public final void onADOpened() {

    }

    @Override
    public final void onADExposure() {
        AdLogger.log("--- 插屏分层 gdt ---", "gdt onADExposure");
        if (!exposed) {
            exposed = true;
            AdReporter.reportInterstitial("1", "", adId, "gdt");
        }
    }

    @Override
    public final void onADClicked() {
        AdLogger.log("--- 插屏分层 gdt ---", "gdt onADClicked");
        if (!clicked) {
            clicked = true;
            AdReporter.reportInterstitial("2", "", adId, "gdt");
        }
    }

    @Override
    public final void onADClosed() {
        // If listener is null, closing the ad tells no one.
        if (listener != null) {
            listener.back();
        }
    }

    @Override
    public final void onADLeftApplication() {

    }
}
