package com.pelvonia.ad.cache.interstitial.provider;

import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.kwad.sdk.api.KsInterstitialAd;
import com.kwad.sdk.api.KsLoadManager;

import java.util.List;

/**
 * Applies a load result to the given KsInterstitial by setting its callback outcome, state, loaded
 * flag, expiry and ad.
 */
public final class KsInterstitialLoadListener implements KsLoadManager.InterstitialAdListener {
    final KsInterstitial ksInterstitial;

    public KsInterstitialLoadListener(KsInterstitial ksInterstitial) {
        this.ksInterstitial = ksInterstitial;
    }

    @Override
    public final void onRequestResult(int adNumber) {
        AdLogger.log("--- 插屏分层 kuaishou ---", "插屏\u2f34告请求填充个数 " + adNumber);
    }

    //放回一个广告的 数组
    @Override
    public final void onInterstitialAdLoad(List<KsInterstitialAd> list) {
        // A null or empty list fails with state 2. Otherwise only the first ad is kept.
        if (list != null && list.size() > 0) {
            AdReporter.reportInterstitial("request_success", "", ksInterstitial.adId, "kuaishou");
            ksInterstitial.state = 1;
            ksInterstitial.loaded = true;
            // Expiry counts from this callback plus the entry's cacheDuration.
            ksInterstitial.expireTime = System.currentTimeMillis() + ksInterstitial.cacheDuration;
            ksInterstitial.ksAd = list.get(0);
            if (ksInterstitial.callback != null) {
                ksInterstitial.callback.success();
            }
        } else {
            AdReporter.reportInterstitial("request_failed", "未拉取到广告", ksInterstitial.adId, "kuaishou");
            ksInterstitial.state = 2;
            if (ksInterstitial.callback != null) {
                ksInterstitial.callback.error("未拉取到广告");
            }
        }
    }

    @Override
    public final void onError(int code, String msg) {
        final String message = code + ":" + msg;
        AdLogger.log("--- 插屏分层 kuaishou ---", message);
        AdReporter.reportInterstitial("request_failed", message, ksInterstitial.adId, "kuaishou");

        // An error leaves loaded and ksAd at their previous values.
        ksInterstitial.state = 2;
        if (ksInterstitial.callback != null) {
            ksInterstitial.callback.error(message);
        }
    }
}
