/*
 * Wraps one toutiao native express ad as a cache item. onNativeExpressAdLoad or onError record the
 * request result in state, loaded and expireTime and notify the optional callback.
 * interactionListener then handles display events for the loaded ad: it reports the first show and
 * the first click to AdReporter and puts each rendered view into container, keeping it only when
 * the container's tag is "1". On a render failure it calls notifyClosed and clears the container.
 */
package com.pelvonia.ad.cache.datu.item;

import android.view.View;

import com.pelvonia.ad.cache.AdCacheItem;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

public final class TtExpressAd extends AdCacheItem implements TTAdNative.NativeExpressAdListener {

    private static final String LOG_TAG = "--- 大图分层 tt ---";

    public TTNativeExpressAd nativeAd;
    /**
     * Nothing in this class attaches this listener to nativeAd, so its events arrive only once the
     * code that shows the ad registers it.
     */
    public final TTNativeExpressAd.ExpressAdInteractionListener interactionListener = new TTNativeExpressAd.ExpressAdInteractionListener() {

        // Both flags live in the single listener instance, so each item reports at most one show
        // and one click over its lifetime.
        boolean showReportable = true, clickReportable = true;

        @Override
        public final void onAdClicked(View view, int type) {
            AdLogger.log(LOG_TAG, "onAdClicked");
            // Only a click that arrives while clickReportable is still true is reported; the flag
            // is then cleared whether or not a report was sent.
            if (clickReportable) {
                AdReporter.report("2", "", adId, "toutiao");
            }
            clickReportable = false;
        }

        @Override
        public final void onAdShow(View view, int type) {
            AdLogger.log(LOG_TAG, "onAdShow");
            if (showReportable) {
                showReportable = false;
                AdReporter.report("1", "", adId, "toutiao");
            }
        }

        @Override
        public final void onRenderFail(View view, String msg, int code) {
            AdLogger.log(LOG_TAG, "onRenderFail");
            new StringBuilder("tt datu onRenderFail error  ").append(code).append(":").append(msg);
            try {
                // notifyClosed runs before the container is cleared and does not need a container;
                // an exception from either step is printed.
                notifyClosed();
                if (container != null) {
                    container.removeAllViews();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public final void onRenderSuccess(View view, float width, float height) {
            try {
                AdLogger.log(LOG_TAG, " tt datu onRenderSuccess ");
                // Every successful render replaces the container's children, since there is no
                // one-time flag like the gdt express2 item uses.
                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                    container.removeAllViews();
                    container.addView(view);
                    // Only keep the ad shown while the container is tagged "1"
                    if (!container.getTag().toString().equals("1")) {
                        container.setVisibility(View.GONE);
                        container.removeAllViews();
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };

    @Override
    public final void onError(int code, String msg) {
        // Joins code and message with a colon, e.g. code 5 and message "timeout" give "5:timeout",
        // for the report, the log and callback.error.
        String errorStr = code + ":" + msg;
        reportEvent("request_failed", errorStr);
        AdLogger.log(LOG_TAG, "onError " + errorStr + " , id: " + adId + ", price: " + priority);
        // A failed request sets state to 2; success sets it to 1.
        state = 2;
        if (callback != null) {
            callback.error(errorStr);
        }
    }

    @Override
    public final void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
        AdLogger.log(LOG_TAG, "onADLoaded " + " , id: " + adId + ", price: " + priority);
        // A null or empty list takes the failure path: nothing is stored, state becomes 2 and
        // callback.error receives the no-fill message.
        if (list == null || list.size() <= 0) {
            reportEvent("request_failed", "没有填充");
            state = 2;
            if (callback != null) {
                callback.error("没有填充");
            }
        } else {
            reportEvent("request_success", "");
            state = 1;
            loaded = true;
            // The cache lifetime is counted from this callback: cacheDuration milliseconds are
            // added to the current time.
            expireTime = System.currentTimeMillis() + cacheDuration;
            // Only the first ad is kept; any further ads in the list are dropped.
            nativeAd = list.get(0);
            if (callback != null) {
                callback.success();
            }
        }
    }

    @Override
    public final String getType() {
        return "datu";
    }

    @Override
    public final String getSource() {
        return "toutiao";
    }

}
