/*
 * Dislike callback for a toutiao express item: choosing any dislike option empties that item's
 * container, while cancel and show do nothing.
 */
package com.pelvonia.ad.cache.datu.item;

import com.bytedance.sdk.openadsdk.TTAdDislike;

public final class TtDislikeCallback implements TTAdDislike.DislikeInteractionCallback {

    final TtExpressAd ttAd;

    public TtDislikeCallback(TtExpressAd ttAd) {
        this.ttAd = ttAd;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onShow() {
    }

    @Override
    public final void onSelected(int position, String value, boolean enforce) {
        try {
            // position, value and enforce are ignored; with no container there is nothing to
            // clear.
            if (ttAd.container != null) {
                ttAd.container.removeAllViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
