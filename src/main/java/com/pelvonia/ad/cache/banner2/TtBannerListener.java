/*
 * Handles the toutiao SDK's render and interaction callbacks for one cached banner;
 * TtBannerBean.bind sets it on the ad before rendering. Show and click are each reported and
 * forwarded to the banner's host listener at most once per listener instance. A successful render
 * places the view into the banner's container only while that container is tagged "1", and a
 * failed render only logs.
 */
package com.pelvonia.ad.cache.banner2;

import android.view.View;

import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

public final class TtBannerListener implements TTNativeExpressAd.ExpressAdInteractionListener {
    final TtBannerBean banner;
    boolean clicked,exposed;

    public TtBannerListener(TtBannerBean banner) {
        this.banner = banner;
        clicked = false;
        exposed = false;
    }

    @Override
    public final void onAdClicked(View view, int type) {
        AdLogger.log("--- 缓存 TtCachebannerBean---","tt onAdClicked");
        // The clicked flag limits the report and the host notice to the first click, even if the
        // SDK fires onAdClicked again.
        if (!clicked) {
            clicked = true;
            AdReporter.reportBanner("2", "", banner.adId, "toutiao");
            if (banner.listener != null) {
                banner.listener.onAdClicked();
            }
        }
    }

    @Override
    public final void onAdShow(View view, int type) {
        AdLogger.log("--- 缓存 TtCachebannerBean---","tt onAdShow");
        // Only the first show is reported and forwarded to the host listener.
        if (!exposed) {
            AdReporter.reportBanner("1", "", banner.adId, "toutiao");
            if (banner.listener != null) {
                banner.listener.onAdShow();
            }
            exposed = true;
        }
    }

    @Override
    public final void onRenderFail(View view, String msg, int code) {
        // A failed render only logs, so the container keeps its earlier content and visibility.
        AdLogger.log("--- 缓存 TtCachebannerBean---","tt onRenderFail "+code+":"+msg);
    }

    // shows the rendered view only while the container is tagged "1"
    @Override
    public final void onRenderSuccess(View view, float width, float height) {
        AdLogger.log("--- 缓存 TtCachebannerBean---","tt onRenderSuccess");
        try {
            if (banner.container==null) {return;}
            // A null tag or any other value, such as the "0" set on dislike, leaves the container
            // untouched.
            if (banner.container.getTag()==null || !banner.container.getTag().toString().equals("1")){
                return;
            }
            // Earlier views are removed first so that the container holds only this ad.
            banner.container.removeAllViews();
            banner.container.setVisibility(View.VISIBLE);
            banner.container.addView(view);
        }catch (Exception e){
            e.printStackTrace();

        }
    }
}
