/*
 * Holds one toutiao express interstitial as a cache entry and receives its load callbacks; the
 * nested TtInteractionListener handles the ad once it is shown. Load success keeps the first ad,
 * sets state 1, loaded and an expiry, then calls the callback; errors and empty fills set state 2.
 * The ad is displayed from the nested listener's onRenderSuccess, on the activity that listener
 * was built with.
 */
package com.pelvonia.ad.cache.interstitial.provider;

import android.app.Activity;
import android.view.View;

import com.pelvonia.ad.cache.AdCacheItem;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

public final class TtInterstitial extends AdCacheItem implements TTAdNative.NativeExpressAdListener {
    public TTNativeExpressAd expressAd;

    @Override
    public final String getSource() {
        return "toutiao";
    }

    @Override
    public final String getType() {
        return "chaping";
    }

    // true when an ad is loaded and not yet expired
    public final boolean isValid() {
        // Expiry is checked through the base class's isExpired. A failed load after an earlier
        // success leaves expressAd set, so the result can still be true until that earlier expiry
        // passes.
        return expressAd!=null && !isExpired();
    }

    @Override
    public final void onError(int code, String message) {
        String error = code + ":" + message;
        reportEvent("request_failed", error);
        AdLogger.log("--- 插屏分层 tt ---", "tt onError " + error+ " , id: " + adId + ", price: " + priority);
        // An error changes only state. loaded and expressAd keep their earlier values.
        state = 2;
        if (callback != null) {
            callback.error(error);
        }
    }

    @Override
    public final void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
        AdLogger.log("--- 插屏分层 tt ---", "tt onNativeExpressAdLoad " + " , id: " + adId + ", price: " + priority);
        // A null or empty list is a failed fill with state 2.
        if (ads != null && ads.size()>0) {
            reportEvent("request_success", "");
            state = 1;
            loaded = true;
            // Expiry counts from this callback plus cacheDuration.
            expireTime = System.currentTimeMillis() + cacheDuration;
            // Only the first ad of the list is kept, and any others are dropped.
            expressAd = ads.get(0);
            if (callback != null) {
                callback.success();
            }
        }else {
            reportEvent("request_failed", "广告没填充");
            state = 2;
            if (callback != null) {
                callback.error("广告没填充");
            }
        }
    }

    /**
     * Built with an activity, a placement id and an ad. A successful render reports and shows the
     * ad, a click is reported once, and dismissal calls listener.back().
     */
    public static final class TtInteractionListener implements TTNativeExpressAd.AdInteractionListener {
        private final Activity activity;
        private final String placementId;
        private final TTNativeExpressAd expressAd;
        private boolean clicked = false;
        private boolean shown = false;

        /**
         * Set by the caller after construction; if it is left null, dismissal tells no one.
         */
        public com.pelvonia.ad.chaping.BackCallback listener;

        public TtInteractionListener(Activity activity, String placementId, TTNativeExpressAd expressAd) {
            this.activity = activity;
            this.placementId = placementId;
            this.expressAd = expressAd;
        }

        @Override
        public final void onAdDismiss() {
            AdLogger.log("--- 插屏分层 tt ---", "onAdDismiss");
            if (listener!=null){
                listener.back();
            }
        }

        @Override
        public final void onAdClicked(View view, int type) {
            AdLogger.log("--- 插屏分层 tt ---", "tt onAdClicked " + type);
            if (!clicked) {
                clicked = true;
                // Reports under the placementId passed to the constructor, since this class holds
                // no reference to a TtInterstitial entry or its adId.
                AdReporter.reportInterstitial("2", "", placementId, "toutiao");
            }
        }

        @Override
        public final void onAdShow(View view, int type) {
            // Nothing is reported here; the show is counted in onRenderSuccess instead.
            AdLogger.log("--- 插屏分层 tt ---", "tt onAdShow");
        }

        @Override
        public final void onRenderFail(View view, String msg, int code) {
            AdLogger.log("--- 插屏分层 tt ---", "tt onRenderFail: " + msg+", "+code);
        }

        @Override
        public final void onRenderSuccess(View view, float width, float height) {
            AdLogger.log("--- 插屏分层 tt ---", "tt onRenderSuccess: " + " , id: " + placementId);
            try {
                // A null or finishing activity stops both the report and the show.
                if (activity==null || activity.isFinishing()){
                    return;
                }

                // The show is counted once rendering succeeds and before showInteractionExpressAd
                // runs, so a throw from that call still leaves it reported.
                if (!shown) {
                    shown = true;
                    AdReporter.reportInterstitial("1", "", placementId, "toutiao");
                }
                // Exceptions thrown by the SDK show are caught below and printed.
                expressAd.showInteractionExpressAd(activity);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
