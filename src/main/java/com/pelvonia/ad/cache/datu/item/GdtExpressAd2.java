/*
 * Wraps one gdt express2 ad as a cache item. onLoadSuccess or onNoAD record the request outcome in
 * state, loaded and expireTime and notify the optional callback. eventListener then handles
 * display events for adData. On the first successful render it places adData's view in container
 * and reports the exposure, keeping the view only when the container's tag is "1". A close or a
 * render failure both empty the container; a close also destroys adData, while a render failure
 * calls notifyClosed.
 */
package com.pelvonia.ad.cache.datu.item;

import android.view.View;

import com.pelvonia.ad.cache.AdCacheItem;
import com.pelvonia.ad.datu.DatuManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.qq.e.ads.nativ.express2.AdEventListener;
import com.qq.e.ads.nativ.express2.NativeExpressAD2;
import com.qq.e.ads.nativ.express2.NativeExpressADData2;
import com.qq.e.comm.util.AdError;

import java.util.List;

public final class GdtExpressAd2 extends AdCacheItem implements NativeExpressAD2.AdLoadListener {

    private static final String LOG_TAG = "--- 大图分层 get2 ---";

    private boolean clicked = false, exposed = false;

    /**
     * Set from the first entry that onLoadSuccess receives; eventListener takes the view to attach
     * from it and destroys it on close.
     */
    public NativeExpressADData2 adData;
    /**
     * Nothing in this class attaches this listener to adData, so render, click and close events
     * reach the item only once the code that shows the ad registers it.
     */
    public final AdEventListener eventListener = new AdEventListener() {
        @Override
        public final void onExposed() {
            // Exposure is only logged here; the exposure report and DatuManager.datushow are
            // triggered from onRenderSuccess instead.
            AdLogger.log(LOG_TAG, "onImpression: ");

        }

        @Override
        public final void onClick() {
            AdLogger.log(LOG_TAG, "onClick: ");
            // Only the first click on this item is reported; later clicks are only logged.
            if (!clicked) {
                clicked = true;
                AdReporter.report("2", "", adId, "gdt");
            }
        }

        @Override
        public final void onAdClosed() {
            AdLogger.log(LOG_TAG, "onAdClosed: ");
            try {
                if (container != null) {
                    container.removeAllViews();
                }
                // destroy runs whether or not a container is set; an exception from either step is
                // printed and swallowed.
                adData.destroy();
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        }

        @Override
        public final void onRenderFail() {
            AdLogger.log(LOG_TAG, "onRenderFail: ");
            try {
                if (container != null) {
                    container.removeAllViews();
                }
                // notifyClosed runs even when container is null, whereas the gdt express item
                // calls it only when a container is set.
                notifyClosed();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public final void onRenderSuccess() {
            AdLogger.log(LOG_TAG, "onRenderSuccess: " + " , id: " + adId + ", price: " + priority);
            try {
                // The exposed flag makes the show signal, the report and the view placement happen
                // once, so a second render of the same item leaves the container as it is.
                if (!exposed) {
                    exposed = true;
                    DatuManager.datushow();
                    AdReporter.report("1", "", adId, "gdt");
                    if (container != null) {
                        container.setVisibility(View.VISIBLE);
                        // Old children are removed first, so the container holds only this ad's
                        // view.
                        container.removeAllViews();
                        container.addView(adData.getAdView());
                        // Only keep the ad shown while the container is tagged "1"
                        if (!container.getTag().toString().equals("1")) {
                            container.setVisibility(View.GONE);
                            container.removeAllViews();
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        }
    };

    @Override
    public final String getType() {
        return "datu";
    }

    @Override
    public final String getSource() {
        return "gdt";
    }

    @Override
    public final void onLoadSuccess(List<NativeExpressADData2> list) {

        AdLogger.log(LOG_TAG, "onLoadSuccess " + " , id: " + adId + ", price: " + priority);
        if (list == null || list.size() <= 0) {
            reportEvent("request_failed", "没有填充");
            // An empty fill counts as a failure: loaded is reset and state becomes 2, as in
            // onNoAD.
            loaded = false;
            state = 2;
            if (callback != null) {
                callback.error("没有填充");
            }
        } else {
            reportEvent("request_success", "");
            state = 1;
            loaded = true;
            // For example, cacheDuration of 1800000 makes the fill expire 30 minutes after this
            // callback.
            expireTime = System.currentTimeMillis() + cacheDuration;
            adData = list.get(0);
            if (callback != null) {
                callback.success();
            }
        }
    }

    @Override
    public final void onNoAD(AdError error) {
        String errorStr = error.getErrorCode() + ":" + error.getErrorMsg();
        reportEvent("request_failed", errorStr);
        AdLogger.log(LOG_TAG, "onError " + errorStr + " , id: " + adId + ", price: " + priority);
        loaded = false;
        state = 2;
        if (callback != null) {
            callback.error(errorStr);
        }
    }
}
