/*
 * Wraps one gdt native express ad as a cache item, with the item acting as the SDK listener. A
 * finished request arrives in onADLoaded or onNoAD, which set state, loaded, expireTime and adView
 * and then tell the optional callback. Render, exposure and click events later come through the
 * same listener. The exposed and clicked flags limit exposure and click reports to one each per
 * item. A failed render empties the container and calls notifyClosed.
 */
package com.pelvonia.ad.cache.datu.item;

import com.pelvonia.ad.cache.AdCacheItem;
import com.pelvonia.ad.datu.DatuManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

public final class GdtExpressAd extends AdCacheItem implements NativeExpressAD.NativeExpressADListener {

    private static final String LOG_TAG = "--- 大图分层 gdt ---";

    private boolean clicked = false, exposed = false;

    public NativeExpressADView adView;

    /**
     * True only once a fill has stored adView and while isExpired does not report true; an item
     * whose request never filled keeps adView null and stays invalid.
     */
    public final boolean isValid() {
        return (adView != null) && !isExpired();
    }

    @Override
    public final String getType() {
        return "datu";
    }

    @Override
    public final String getSource() {
        return "gdt";
    }


    @Override
    public final void onNoAD(AdError error) {
        // Joins the error code and message with a colon, e.g. code 5 and message "timeout" give
        // "5:timeout"; that one string goes to the report, the log and callback.error.
        String errorStr = error.getErrorCode() + ":" + error.getErrorMsg();
        reportEvent("request_failed", errorStr);
        AdLogger.log(LOG_TAG, "onError " + errorStr + " , id: " + adId + ", price: " + priority);
        // A failed request sets state to 2; success sets it to 1.
        state = 2;
        if (callback != null) {
            callback.error(errorStr);
        }
    }

    @Override
    public final void onADLoaded(List<NativeExpressADView> list) {
        AdLogger.log(LOG_TAG, "onADLoaded " + " , id: " + adId + ", price: " + priority);
        // A null or empty list takes the failure path, the same as onNoAD: nothing is stored,
        // state becomes 2 and callback.error receives the no-fill message.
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
            // The cache lifetime is counted from the moment this callback runs: cacheDuration
            // milliseconds are added to the current time.
            expireTime = System.currentTimeMillis() + cacheDuration;
            // Only the first view is kept; any further views in the list are dropped.
            adView = list.get(0);
            if (callback != null) {
                callback.success();
            }
        }
    }


    @Override
    public final void onRenderFail(NativeExpressADView view) {
        try {
            // The container is cleared and notifyClosed is called only when a container is set;
            // any exception is printed rather than thrown back into the SDK.
            if (container != null) {
                container.removeAllViews();
                notifyClosed();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    @Override
    public final void onRenderSuccess(NativeExpressADView view) {
        // DatuManager.datushow runs on every successful render, whether or not the exposed flag is
        // already set.
        DatuManager.datushow();
    }

    @Override
    public final void onADExposure(NativeExpressADView view) {
        AdLogger.log(LOG_TAG, "onADExposure= " + " , id: " + adId + ", price: " + priority);
        // The first log line prints on every exposure, but the exposed flag lets only the first
        // exposure reach AdReporter.
        if (!exposed) {
            exposed = true;
            AdLogger.log(LOG_TAG, "onADExposure=" + view + "   start exposure  upload");
            AdReporter.report("1", "", adId, "gdt");
        }
    }

    @Override
    public final void onADClicked(NativeExpressADView view) {
        AdLogger.log(LOG_TAG, "onADClicked");
        // As with exposure, only the first click on this item is reported; later clicks are only
        // logged.
        if (!clicked) {
            clicked = true;
            AdLogger.log(LOG_TAG, "onADClicked=" + view.toString() + "   start click  upload");
            AdReporter.report("2", "", adId, "gdt");
        }
    }

    @Override
    public final void onADClosed(NativeExpressADView view) {
    }

    @Override
    public final void onADLeftApplication(NativeExpressADView view) {
    }

    @Override
    public final void onADCloseOverlay(NativeExpressADView view) {
    }

    @Override
    public final void onADOpenOverlay(NativeExpressADView view) {
    }

}
