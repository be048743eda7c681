package com.pelvonia.ad.cache;

/**
 * One price tier of a cache: the network, its place in the walk, the tier id and the config's
 * price, low and count.
 */
public class AdCacheBase {
    public String source;
    public int index;
    public String id;
    public int price, low, count;
}
