/*
 * Holds a placement id, a unit id and one list of datu cache items per ad source: gdt, gdt
 * express2, kuaishou, toutiao and two kinds of mtg items. Every list field starts null, because
 * nothing here creates it, so callers must allocate a list before adding to it.
 */
package com.pelvonia.ad.cache.datu;

import com.pelvonia.ad.cache.AdCacheBase;
import com.pelvonia.ad.cache.datu.item.GdtExpressAd;
import com.pelvonia.ad.cache.datu.item.GdtExpressAd2;
import com.pelvonia.ad.cache.datu.item.KuaishouNativeAd;
import com.pelvonia.ad.cache.datu.item.MtgAdvancedNativeAd;
import com.pelvonia.ad.cache.datu.item.MtgNativeAd;
import com.pelvonia.ad.cache.datu.item.TtExpressAd;

import java.util.ArrayList;

public final class DatuAdCache extends AdCacheBase {

    public String placementId, unitId;

    public ArrayList<TtExpressAd> ttAds;
    public ArrayList<GdtExpressAd> gdtAds;
    public ArrayList<GdtExpressAd2> gdtFeedAds;
    public ArrayList<KuaishouNativeAd> ksAds;
    public ArrayList<MtgNativeAd> mtgAds;
    public ArrayList<MtgAdvancedNativeAd> mtgAdvancedAds;

}
