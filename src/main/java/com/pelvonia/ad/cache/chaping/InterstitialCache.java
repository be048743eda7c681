/*
 * Extends the shared cache base with one list of cached interstitial entries per network: gdt in
 * two formats, toutiao, kuaishou and mtg. It also keeps a placement and unit id pair.
 */
package com.pelvonia.ad.cache.chaping;

import com.pelvonia.ad.cache.AdCacheBase;
import com.pelvonia.ad.cache.interstitial.provider.GdtExpressInterstitial;
import com.pelvonia.ad.cache.interstitial.provider.GdtInterstitial;
import com.pelvonia.ad.cache.interstitial.provider.KsInterstitial;
import com.pelvonia.ad.cache.interstitial.provider.MtgInterstitial;
import com.pelvonia.ad.cache.interstitial.provider.TtInterstitial;

import java.util.ArrayList;

public final class InterstitialCache extends AdCacheBase {
    public ArrayList<GdtInterstitial> gdtAds;
    public ArrayList<GdtExpressInterstitial> gdtExpressAds;
    public ArrayList<TtInterstitial> ttAds;
    public ArrayList<KsInterstitial> ksAds;
    public ArrayList<MtgInterstitial> mtgAds;
    /**
     * The same pair that MtgInterstitial takes in its constructor and joins into its adId.
     */
    public String placementId, unitId;

}
