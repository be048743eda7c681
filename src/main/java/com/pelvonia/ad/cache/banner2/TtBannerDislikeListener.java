/*
 * Reacts when the user dismisses a cached toutiao banner through the dislike dialog by emptying
 * and hiding that banner's container.
 */
package com.pelvonia.ad.cache.banner2;

import android.view.View;

import com.bytedance.sdk.openadsdk.TTAdDislike;

public final class TtBannerDislikeListener implements TTAdDislike.DislikeInteractionCallback {
    final TtBannerBean banner;

    public TtBannerDislikeListener(TtBannerBean banner) {
        this.banner = banner;
    }


    @Override
    public final void onShow() {

    }

    @Override
    public final void onSelected(int position, String value, boolean enforce) {
        if (banner.container!=null){
            banner.container.removeAllViews();
            banner.container.setVisibility(View.GONE);
            // Tag "0" makes TtBannerListener.onRenderSuccess skip any later render into this
            // container, because it adds a view only while the tag is "1".
            banner.container.setTag("0");
        }
    }

    @Override
    public final void onCancel() {

    }
}
