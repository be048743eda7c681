package com.pelvonia.ad.cache.banner2;

import android.app.Activity;

import com.pelvonia.ad.b.BannerManager;
import com.pelvonia.ad.cache.AdCacheItem;
import com.pelvonia.ad.tools.AdLogger;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

/**
 * One cache entry per banner request, and also its load listener. The flags below are never reset,
 * so each bean acts on one load result and one error at most.
 */
public final class TtBannerBean extends AdCacheItem implements TTAdNative.NativeExpressAdListener {
    /**
     * Once set, any later load callback on this bean is ignored.
     */
    private boolean loadReported = false;
    private boolean errorReported = false;
    public TTNativeExpressAd expressAd;
    /**
     * The host's listener, told of the cached banner's show and click.
     */
    public BannerManager.BannerListener listener;

    @Override
    public final String getSource() {
        return "toutiao";
    }

    @Override
    public final String getType() {
        return "banner";
    }

    // true when an ad is loaded and not yet expired
    public final boolean isValid() {
        if (expressAd==null || isExpired()){
            return false;
        }
        return true;
    }

    @Override
    public final void onError(int code, String message) {
        final String error = code+":"+message;
        // Only the first error is reported and forwarded to the callback. Repeats are dropped.
        if (!errorReported) {
            errorReported = true;
            reportEvent("request_failed", error);
            AdLogger.log("--- 缓存 TtCachebannerBean---","onError "+error);

            state = 2;
            if (callback!=null){
                callback.error(error);
            }
        }
    }

    @Override
    public final void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
        if (!loadReported) {
            loadReported = true;
            // A null or empty list counts as a failed fill with state 2, not a success.
            if (ads != null && ads.size()>0) {
                reportEvent("request_success", "");
                if (callback != null) {
                    callback.success();
                }
                state = 1;
                loaded = true;
                // Expiry counts from this callback. For example, cacheDuration 1800000 makes the
                // entry expire 30 minutes after load.
                expireTime = System.currentTimeMillis() + cacheDuration;
                // Only the first ad is kept. Any further ads in the list are dropped.
                expressAd = ads.get(0);
            } else {
                reportEvent("request_failed", "广告未填充");
                AdLogger.log("--- 缓存 TtCachebannerBean---", "onError 广告未填充");
                state = 2;
                if (callback != null) {
                    callback.error("广告未填充");
                }
            }
        }
    }

    /**
     * Renders the cached ad into container; the view is added on render success.
     */
    public final void bind(Activity activity) {
        expressAd.setExpressInteractionListener(new TtBannerListener(this));
        expressAd.setDislikeCallback(activity, new TtBannerDislikeListener(this));
        expressAd.render();
    }
}
