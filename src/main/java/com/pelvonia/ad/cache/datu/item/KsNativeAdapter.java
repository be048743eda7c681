/*
 * Turns Kuaishou native load results into fields on a KuaishouNativeAd and a success or error call
 * on its callback. Every path sets state before the callback runs: state becomes 1 on a fill and 2
 * on an error or an empty fill, so the callback already sees the final value. On a fill, loaded,
 * expireTime and nativeAd are written before callback.success as well.
 */
package com.pelvonia.ad.cache.datu.item;

import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsNativeAd;

import java.util.List;

/**
 * Load callback that writes results into the given KuaishouNativeAd, which does not implement the
 * SDK listener itself.
 */
public final class KsNativeAdapter implements KsLoadManager.NativeAdListener {

    private static final String LOG_TAG = "--- 大图分层 gdt ---";

    /**
     * The adapter writes its results into this item and reads its adId, callback and
     * cacheDuration.
     */
    final KuaishouNativeAd kuaishouAd;

    public KsNativeAdapter(KuaishouNativeAd kuaishouAd) {
        this.kuaishouAd = kuaishouAd;
    }

    @Override
    public final void onError(int code, String msg) {
        // For example, code 1 with message m gives "1:m", which is used in the log, the report and
        // the callback.
        String errorStr = code + ":" + msg;
        AdLogger.log(LOG_TAG, "onError " + errorStr);
        // Reports go straight to AdReporter with source "kuaishou", not through the item's
        // reportEvent.
        AdReporter.report("request_failed", errorStr, kuaishouAd.adId, "kuaishou");
        kuaishouAd.state = 2;
        // The callback is optional; without one, only state and the report record the failure.
        if (kuaishouAd.callback != null) {
            kuaishouAd.callback.error(errorStr);
        }
    }

    @Override
    public final void onNativeAdLoad(List<KsNativeAd> list) {
        AdLogger.log(LOG_TAG, "onNativeAdLoad");
        // A null list and an empty list are handled the same way.
        if (list == null || list.size() <= 0) {
            AdReporter.report("request_failed", "没有填充", kuaishouAd.adId, "kuaishou");
            // An empty fill counts as failure: loaded is cleared and state set to 2.
            kuaishouAd.loaded = false;
            kuaishouAd.state = 2;
            if (kuaishouAd.callback != null) {
                kuaishouAd.callback.error("没有填充");

            }
        } else {
            AdReporter.report("request_success", "", kuaishouAd.adId, "kuaishou");
            kuaishouAd.state = 1;
            kuaishouAd.loaded = true;
            // Expiry counts from the fill time; only the first ad is kept.
            kuaishouAd.expireTime = System.currentTimeMillis() + kuaishouAd.cacheDuration;
            kuaishouAd.nativeAd = list.get(0);
            if (kuaishouAd.callback != null) {
                kuaishouAd.callback.success();
            }
        }
    }

}
