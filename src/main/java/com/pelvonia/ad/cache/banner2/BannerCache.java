/*
 * Extends the shared cache base with a list of cached toutiao banner entries.
 */
package com.pelvonia.ad.cache.banner2;

import com.pelvonia.ad.cache.AdCacheBase;

import java.util.ArrayList;

public final class BannerCache extends AdCacheBase {
    public ArrayList<TtBannerBean> banners;
}
