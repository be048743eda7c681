package com.pelvonia.ad.datu;

import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsNativeAd;

import java.util.List;

/**
 * Listener for a direct load. It renders the first returned ad straight into feedAd's container,
 * with no queueing.
 */
final class KuaishouFeedAd$2 implements KsLoadManager.NativeAdListener {
   final KuaishouFeedAd feedAd;
   final DatuManager.AdListener listener;

   KuaishouFeedAd$2(KuaishouFeedAd feedAd, DatuManager.AdListener listener) {
      this.feedAd = feedAd;
      this.listener = listener;
   }

   @Override
   public final void onError(int code, String message) {
      AdLogger.log("---GdtAdFeed---", "onError " + code + ":" + message);
      AdReporter.report("request_failed", code + ":" + message, this.feedAd.adId, "kuaishou");
      // Failures go through notifyFailed, so noAdCallback hears at most one of them.
      this.feedAd.notifyFailed(code + ":" + message);
   }

   @Override
   public final void onNativeAdLoad(List<KsNativeAd> list) {
      if (list != null && list.size() > 0) {
         AdReporter.report("request_success", "", this.feedAd.adId, "kuaishou");
         if (listener != null) {
            listener.adInfo("kuaishou", this.feedAd.adId);
         }
         // Ads beyond the first are dropped.
         feedAd.renderAd(list.get(0));
      } else {
         AdLogger.log("---GdtAdFeed---", "没有拉取到广告");
         AdReporter.report("request_failed", "没填充", this.feedAd.adId, "kuaishou");
         this.feedAd.notifyFailed("ks未填充");
      }

   }
}
