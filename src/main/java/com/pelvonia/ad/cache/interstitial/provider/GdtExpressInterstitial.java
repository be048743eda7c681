/*
 * Wraps one gdt express interstitial as a cache entry and also acts as its SDK listener. On load
 * it sets state 1, loaded and an expiry, and on error it sets state 2 and clears loaded; either
 * way it then tells the entry's callback. Exposure and click are each reported once, and closing
 * calls the host's BackCallback.
 */
package com.pelvonia.ad.cache.interstitial.provider;

import com.pelvonia.ad.cache.AdCacheItem;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.qq.e.ads.interstitial3.ExpressInterstitialAD;
import com.qq.e.ads.interstitial3.ExpressInterstitialAdListener;
import com.qq.e.comm.util.AdError;

public final class GdtExpressInterstitial extends AdCacheItem implements ExpressInterstitialAdListener {
    private boolean exposed,clicked;
    public ExpressInterstitialAD expressAd;
    /**
     * Told through back() when the ad closes; if it is null, nobody is told.
     */
    public com.pelvonia.ad.chaping.BackCallback listener;

    @Override
    public final String getSource() {
        return "gdt";
    }

    @Override
    public final String getType() {
        return "chaping";
    }

    @Override
    public final void onAdLoaded() {
        AdLogger.log("--- 插屏分层 gdt2 ---", "onAdLoaded " + " , id: " + adId + ", price: " + priority);
        state = 1;
        loaded = true;
        // The entry stays usable until cacheDuration has passed after this callback.
        expireTime = System.currentTimeMillis() + cacheDuration;
        // State, loaded and expiry are set before callback.success(), so code that reacts to
        // success already sees them updated.
        AdReporter.reportInterstitial("request_success", "", adId, "gdt");
        if (callback != null) {
            callback.success();
        }
    }

    @Override
    public final void onClose() {
        if (listener != null) {
            listener.back();
        }
    }

    @Override
    public final void onClick() {
        AdLogger.log("--- 插屏分层 gdt2 ---", "onClick");
        // Only the first click is reported, guarded by the private clicked flag.
        if (!clicked) {
            clicked = true;
            AdReporter.reportInterstitial("2", "", adId, "gdt");
        }
    }

    @Override
    public final void onExpose() {
        AdLogger.log("--- 插屏分层 gdt2 ---", "onExpose " + " , id: " + adId + ", price: " + priority);
        if (!exposed) {
            exposed = true;
            AdReporter.reportInterstitial("1", "", adId, "gdt");
        }
    }

    @Override
    public final void onShow() {

    }

    @Override
    public final void onError(AdError adError) {
        // adError is dereferenced, so it must not be null; for example, code 1 and message "x"
        // give "1:x".
        final String error = adError.getErrorCode() + ":" + adError.getErrorMsg();
        AdLogger.log("--- 插屏分层 gdt2 ---", "onError: " + error + " , id: " + adId + ", price: " + priority);
        AdReporter.reportInterstitial("request_failed", error, adId, "gdt");
        // Unlike GdtInterstitial.onNoAD, an error here also clears loaded, so the flag does not
        // stay true from an earlier success.
        loaded = false;
        state = 2;
        if (callback != null) {
            callback.error(error);
        }
    }

    @Override
    public final void onVideoCached() {

    }

    @Override
    public final void onVideoComplete() {

    }
}
