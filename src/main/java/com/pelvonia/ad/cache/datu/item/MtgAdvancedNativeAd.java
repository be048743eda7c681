/*
 * Cache item for an mtg advanced native ad, holding its handler, its ad view and an overlay
 * container; adId and cacheKey are the placement and unit ids joined by a colon.
 */
package com.pelvonia.ad.cache.datu.item;

import android.view.ViewGroup;

import com.pelvonia.ad.cache.AdCacheItem;
import com.mbridge.msdk.out.MBNativeAdvancedHandler;

public final class MtgAdvancedNativeAd extends AdCacheItem {

    public final String placementId, unitId, cacheKey;
    public MBNativeAdvancedHandler advancedHandler;
    public ViewGroup adView, overlayContainer;

    public MtgAdvancedNativeAd(String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
        // For example, placement "p1" and unit "u9" give "p1:u9"; the fields are final, so the key
        // is fixed at construction.
        this.cacheKey = placementId + ":" + unitId;
        this.adId = cacheKey;
    }

    @Override
    public final String getType() {
        return "datu";
    }

    @Override
    public final String getSource() {
        return "mtg";
    }

}
