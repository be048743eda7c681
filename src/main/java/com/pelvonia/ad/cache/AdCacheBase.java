/*
 * Base record for cache tiers, with a static check that compares the tiers with the config's price
 * beans position by position.
 */
package com.pelvonia.ad.cache;

import java.util.List;

/**
 * One price tier of a cache: the network, its place in the walk, the tier id and the config's
 * price, low and count.
 */
public class AdCacheBase {
    public String source;
    public int index;
    public String id;
    public int price, low, count;

    /**
     * True when the tiers no longer match the sorted config: another number of ids, or a tier
     * whose id, price, low or count differs. An mtg tier's id is the config's "pId:uId".
     */
    public static boolean changed(List<? extends AdCacheBase> tiers, List<AdPriceBean> beans) {
        // The comparison is by index, so the same tiers in another order count as changed; for
        // example, tiers [A, B] against beans [B, A] return true.
        boolean changed = tiers.size() != beans.size();
        // The loop stops at the first mismatch, and after a size mismatch it never runs, so it
        // never indexes past the shorter list.
        for (int i = 0; !changed && i < beans.size(); i++) {
            AdPriceBean bean = beans.get(i);
            AdCacheBase tier = tiers.get(i);
            String id = "mtg".equals(tier.source) ? bean.placementId + ":" + bean.unitId : bean.id;
            changed = !id.equals(tier.id) || bean.price != tier.price || bean.low != tier.low || bean.count != tier.count;
        }
        return changed;
    }
}
