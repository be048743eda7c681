/*
 * Keeps one process-wide cache of banner ads, grouped by price tier. startCache reads the "cache"
 * section of the remote config and turns the banner ids of each qualifying entry into tiers sorted
 * by price. cacheAds rebuilds the groups when the tiers change and prunes stale entries, then
 * loadNext walks the groups with at most one request in flight. Each load's callback moves that
 * walk on through the shared groupIndex, failCount and requesting fields. selectBest picks which
 * cached item to show, and removeShown takes a shown banner out of its group.
 */
package com.pelvonia.ad.cache.banner;

import android.app.Activity;

import com.pelvonia.ad.cache.AdCacheBase;
import com.pelvonia.ad.cache.AdCacheItem;
import com.pelvonia.ad.cache.AdPriceBean;
import com.pelvonia.ad.cache.IRewardAdCache;
import com.pelvonia.ad.cache.banner2.BannerCache;
import com.pelvonia.ad.cache.banner2.TtBannerBean;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.CacheManager;
import com.pelvonia.ad.manager.ToutiaoManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.DeviceUtils;
import com.pelvonia.ad.tools.DisplayUtil;
import com.pelvonia.ad.tools.LogUtil;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerCacheManager {

    private static BannerCacheManager instance;

    private BannerCacheManager() {
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static BannerCacheManager getInstance() {
        if (instance == null) {
            synchronized (BannerCacheManager.class) {
                if (instance == null) {
                    instance = new BannerCacheManager();
                }
            }
        }
        return instance;
    }

    /**
     * One group per tier, in descending price order, with each group's index equal to its
     * position.
     */
    public final ArrayList<BannerCache> configs = new ArrayList<>();
    /**
     * Errors allowed on one group before the walk moves past it, taken from request_num.
     */
    private int requestNum = 3;
    /**
     * Target number of banners per group, taken from the entry's "num".
     */
    private int groupSize = 3;
    /**
     * Banner lifetime in seconds, 600 by default, turned into milliseconds for cacheDuration.
     */
    private int timeoutSec = 10 * 60;

    /**
     * True while a walk runs; startCache returns at once while it is set.
     */
    private boolean requesting = false;
    private int groupIndex = 0;
    private int failCount = 0;
    /**
     * When this is 1, a success moves the walk on to the next group; otherwise the walk ends after
     * one success.
     */
    private int requestNext = 0;

    /**
     * Starts from the last item and replaces it with any earlier item of higher priority, or of
     * equal priority that expires sooner. For A(priority 10), B(30, expires 500) and C(30, expires
     * 400), the result is C. Returns null for an empty list, and callers must cast the result.
     */
    public static Object selectBest(List<AdCacheItem> available) {
        if (available.size() == 0) {
            return null;
        } else if (available.size() == 1) {
            return available.get(0);
        } else {
            AdCacheItem ad = available.get(available.size() - 1);
            for (int j = 0; j < available.size() - 1; j++) {
                if (
                        ad.priority < available.get(j).priority
                                ||
                                (ad.priority == available.get(j).priority && available.get(j).expireTime < ad.expireTime)
                ) {
                    ad = available.get(j);
                }
            }
            return ad;
        }
    }


    private void cacheAds(final Activity activity, ArrayList<AdPriceBean> list) {
        AdLogger.log("---banner---", "cacheToutiaoChaping " + list.toString() + " isCanUse: " + ToutiaoManager.initialized + ", request_num=" + requestNum);
        if (!ToutiaoManager.initialized) {
            return;
        }
        if (list.size() <= 0) {
            return;
        }
        // Groups are rebuilt, and their cached banners dropped, when the config's tiers changed.
        if (AdCacheBase.changed(configs, list)) {
            configs.clear();
            // New groups start with no banner list; the loop below creates one.
            for (int i = 0; i < list.size(); i++) {
                BannerCache cache = new BannerCache();
                cache.source = "toutiao";
                cache.index = i;
                cache.id = list.get(i).id;
                cache.price = list.get(i).price;
                cache.low = list.get(i).low;
                cache.count = list.get(i).count;
                configs.add(cache);
            }
        }
        // loadNext reads cache.banners without a null check, so every group gets a list here
        // first.
        for (BannerCache cache : configs) {
            if (cache.banners == null) {
                //没缓存
                cache.banners = new ArrayList<>();
            } else {
                //有缓存
                Iterator<TtBannerBean> iterator = cache.banners.iterator();
                while (iterator.hasNext()) {
                    TtBannerBean cachedAd = iterator.next();
                    boolean toRemove;
                    // State 1 entries are dropped once expired and state 2 entries always; any
                    // other state is kept.
                    if (cachedAd.state == 1) {
                        toRemove = cachedAd.isExpired();
                    } else {
                        toRemove = cachedAd.state == 2;
                    }
                    if (toRemove) {
                        iterator.remove();
                    }
                }
            }
        }
        loadNext(activity);
    }

    /**
     * Walks the groups in price order with at most one request in flight. A group below groupSize
     * gets one new load if CacheManager allows it; otherwise the walk moves on. It stops past the
     * last group, after requestNum failures in a row, or once the activity is gone or finishing.
     */
    private synchronized void loadNext(final Activity activity) {
        // Ending clears requesting so that a later startCache can begin a new walk. A requestNum
        // of 0 or less ends the walk at once, because failCount starts at 0.
        if (configs.size() <= groupIndex || failCount >= requestNum || activity == null || activity.isFinishing()) {
            requesting = false;
            return;
        }
        requesting = true;
        BannerCache cache = configs.get(groupIndex);
        ArrayList<TtBannerBean> cachedAds = cache.banners;
        //判断是否过期
        Iterator<TtBannerBean> iterator = cache.banners.iterator();
        while (iterator.hasNext()) {
            TtBannerBean cachedAd = iterator.next();
            boolean toRemove;
            if (cachedAd.state == 1) {
                toRemove = cachedAd.isExpired();
            } else {
                toRemove = cachedAd.state == 2;
            }
            if (toRemove) {
                iterator.remove();
            }
        }
        // The new banner lives timeoutSec × 1000 ms, 600000 ms by default. Its priority is the
        // tier's price, so selectBest prefers higher-priced tiers.
        if (cachedAds.size() < groupSize) {
            final TtBannerBean banner = new TtBannerBean();
            banner.cacheDuration = timeoutSec * 1000;
            banner.adId = cache.id;
            banner.priority = cache.price;
            // CacheManager decides from the tier's count and low values. A request is recorded
            // with code 1 before loading, and code 2 on success.
            if (CacheManager.isCanRequsetFenceng("banner", "toutiao", cache.id, cache.count, cache.low)) {
                LogUtil.log("tt banner分层 request id: " + cache.id + ", price: " + cache.price);
                CacheManager.updateCacheInfoFenceng("banner", 1, "toutiao", cache.id);
                banner.reportEvent("request", "");
                // Each error counts toward failCount. With requestNum 3, the first two errors
                // retry the same group and the third moves on with failCount reset to 0.
                banner.callback = new IRewardAdCache() {
                    @Override
                    public void success() {
                        LogUtil.log("tt banner分层缓存 success " + cache.id + ", price: " + cache.price);
                        CacheManager.updateCacheInfoFenceng("banner", 2, "toutiao", cache.id);
                        if (requestNext == 1) {
                            groupIndex++;
                            failCount = 0;
                            loadNext(activity);
                        } else {
                            requesting = false;
                        }
                    }

                    @Override
                    public void error(String msg) {
                        LogUtil.log("tt banner分层缓存 error " + cache.id + ", price: " + cache.price + " -- " + msg);
                        failCount++;
                        if (failCount >= requestNum) {
                            failCount = 0;
                            groupIndex++;
                        }
                        loadNext(activity);
                    }
                };
                if (activity != null && !activity.isFinishing()) {
                    // error() runs loadNext straight away, so the next attempt starts before this
                    // entry is marked with state 2 and added.
                    if (!ToutiaoManager.initialized) {
                        if (banner.callback != null) {
                            banner.callback.error("SDK未初始化");
                        }
                        banner.state = 2;
                    } else {
                        // The banner is full screen width in dp and one sixth as tall, for example
                        // 360 × 60 dp.
                        int expectWidth = DisplayUtil.pxToDpInt(DisplayUtil.getScreenWidth());
                        int expectHeight = expectWidth / 6;
                        //创建TTAdNative对象
                        TTAdNative adNative = ToutiaoManager.getAdManager().createAdNative(activity);
                        AdSlot adSlot = new AdSlot.Builder()
                                .setCodeId(banner.adId)
                                .setSupportDeepLink(true)//是否支持DeepLink
                                .setAdCount(1)
                                .setExpressViewAcceptedSize(expectWidth, expectHeight)
                                .setImageAcceptedSize(600, 100)
                                .build();
                        AdLogger.log("--- 缓存 TtCachebannerBean---", "adNative=" + adNative.getClass().getName());
                        adNative.loadBannerExpressAd(adSlot, banner);
                    }
                }
                // The banner is added while still in state -1, so it counts toward groupSize and
                // pruning keeps it until it reaches state 1 or 2.
                cachedAds.add(banner);
                AdLogger.log("---banner---", "cacheTtAd " + cache.id);
                LogUtil.log("cacheTtAd " + cache.id);
            } else {
                groupIndex++;
                failCount = 0;
                loadNext(activity);
            }
        } else {
            groupIndex++;
            failCount = 0;
            loadNext(activity);
        }
    }

    public final synchronized void startCache(Activity activity) {
        AdLogger.log("---banner---", "开始缓存banner分层广告 banner " + requesting);
        if (requesting) return;
        JSONObject config = AdConfigManager.getConfig();
        if (config == null) return;
        JSONObject cacheConfig = config.optJSONObject("cache");
        if (cacheConfig != null) {
            // request_next is read even when status is not 1.
            requestNext = cacheConfig.optInt("request_next", 0);
            if (cacheConfig.optInt("status", 0) == 1) {
                // request_num defaults to 1 when it is absent.
                requestNum = cacheConfig.optInt("request_num", 1);
                JSONArray entries = cacheConfig.optJSONArray("configs");
                if (entries != null && entries.length() > 0) {
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.optJSONObject(i);
                        // An entry applies only when the device level is at least its "dev" value,
                        // which defaults to 100.
                        int dev = entry.optInt("dev", 100);
                        if (DeviceUtils.getDevLevel() >= dev) {
                            JSONArray ids = null;
                            JSONArray ads = entry.optJSONArray("ads");
                            if (ads != null && ads.length() > 0) {
                                for (int j = 0; j < ads.length(); j++) {
                                    JSONObject ad = ads.optJSONObject(j);
                                    // Only the first ad whose type is "banner" supplies tier ids;
                                    // any later ones are ignored.
                                    if (ad.optString("type").equals("banner")) {
                                        ids = ad.optJSONArray("ids");
                                        break;
                                    }
                                }
                                if (ids != null && ids.length() > 0) {
                                    ArrayList<AdPriceBean> list = new ArrayList<>();
                                    for (int k = 0; k < ids.length(); k++) {
                                        AdPriceBean bean = new AdPriceBean();
                                        JSONObject tier = ids.optJSONObject(k);
                                        /**
                                         * 配置项：id、price、low、count
                                         */
                                        bean.id = tier.optString("id");
                                        bean.price = tier.optInt("price");
                                        bean.low = tier.optInt("low");
                                        bean.count = tier.optInt("count");
                                        list.add(bean);
                                    }
                                    AdPriceBean.sortByPrice(list);
                                    // Only entries named "toutiao" start caching. Each one resets
                                    // the walk position and sets groupSize (default 1) and
                                    // timeoutSec (default 600). If cacheAds returns early,
                                    // requesting stays false.
                                    switch (entry.optString("name")) {
                                        case "toutiao":
                                            groupIndex = 0;
                                            failCount = 0;
                                            groupSize = entry.optInt("num", 1);
                                            timeoutSec = entry.optInt("timeout", 10 * 60);
                                            cacheAds(activity, list);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the Object returned by selectBest. Only a TtBannerBean is handled, and it is removed
     * from every group's list.
     */
    public final void removeShown(Object shown) {
        if (shown == null) return;
        if (shown instanceof TtBannerBean) {
            for (BannerCache cache : configs) {
                if (cache.banners != null) {
                    cache.banners.remove(shown);
                }
            }
        }
    }
}
