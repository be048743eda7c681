package com.pelvonia.ad.cache.datu.item;

import com.pelvonia.ad.cache.AdCacheItem;
import com.kwad.sdk.api.KsNativeAd;

/**
 * Cache item for a Kuaishou native ad; KsNativeAdapter fills nativeAd and its load
 * state.
 */
public final class KuaishouNativeAd extends AdCacheItem {

    public KsNativeAd nativeAd;

    public final boolean isValid() {
        return (nativeAd != null) && !isExpired();
    }

    @Override
    public final String getType() {
        return "datu";
    }

    @Override
    public final String getSource() {
        return "kuaishou";
    }

}
