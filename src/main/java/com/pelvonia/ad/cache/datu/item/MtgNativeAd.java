/*
 * Cache item pairing an mtg campaign with the native handler that registers its view;
 * MtgImageTarget uses both once the image has loaded.
 */
package com.pelvonia.ad.cache.datu.item;

import com.pelvonia.ad.cache.AdCacheItem;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.MBNativeHandler;

public final class MtgNativeAd extends AdCacheItem {

    public final String placementId, unitId, cacheKey;
    public Campaign campaign;
    public MBNativeHandler nativeHandler;

    public MtgNativeAd(String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
        // adId equals cacheKey: the placement and unit ids joined by a colon, e.g. "p1" and "u9"
        // give "p1:u9".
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
