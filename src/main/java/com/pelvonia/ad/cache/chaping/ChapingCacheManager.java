/*
 * Keeps tiered caches of interstitial ads for five ad sources (gdt2, gdt, toutiao, kuaishou, mtg)
 * and hands out the best cached one. cache() reads the "cache" section of the remote config,
 * builds a price-sorted tier list for each named source and passes it to that source's setup
 * method. The setup method rebuilds or prunes the tier list and starts a request chain that walks
 * the tiers by index, one load at a time. Load callbacks retry the tier, move to the next tier or
 * end the chain, always re-entering the chain method. When every chain has stopped and nothing is
 * ready, checkCacheOver asks ChapingManager to cache one interstitial instead. getCache picks the
 * best state 1 ad among the sources the "chaping" config allows and, by default, removes it from
 * its tier.
 */
package com.pelvonia.ad.cache.chaping;

import android.app.Activity;
import android.text.TextUtils;

import com.pelvonia.ad.cache.AdCacheBase;
import com.pelvonia.ad.cache.AdCacheItem;
import com.pelvonia.ad.cache.AdPriceBean;
import com.pelvonia.ad.cache.IRewardAdCache;
import com.pelvonia.ad.cache.interstitial.provider.GdtExpressInterstitial;
import com.pelvonia.ad.cache.interstitial.provider.GdtInterstitial;
import com.pelvonia.ad.cache.interstitial.provider.KsInterstitial;
import com.pelvonia.ad.cache.interstitial.provider.KsInterstitialLoadListener;
import com.pelvonia.ad.cache.interstitial.provider.MtgInterstitial;
import com.pelvonia.ad.cache.interstitial.provider.MtgInterstitialListener;
import com.pelvonia.ad.cache.interstitial.provider.TtInterstitial;
import com.pelvonia.ad.chaping.ChapingManager;
import com.pelvonia.ad.manager.CacheManager;
import com.pelvonia.ad.manager.GdtManager;
import com.pelvonia.ad.manager.KsManager;
import com.pelvonia.ad.manager.MtgManager;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.ToutiaoManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.tools.DeviceUtils;
import com.pelvonia.ad.tools.DisplayUtil;
import com.pelvonia.ad.tools.LogUtil;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsScene;
import com.mbridge.msdk.MBridgeConstans;
import com.mbridge.msdk.out.MBInterstitialHandler;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial3.ExpressInterstitialAD;
import com.qq.e.ads.nativ.express2.VideoOption2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton holding one tier list per source, plus per-source cursors, retry counts, cache sizes
 * and timeouts shared by the setup methods, the request chains and their callbacks. getInstance is
 * the only way to obtain it, since the constructor is private.
 */
public class ChapingCacheManager {
    public static final String TAG = "--- 插屏分层 缓存 ---";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ChapingCacheManager instance;

    /**
     * Each list holds one InterstitialCache per configured tier, in the order the sorted config
     * gave them. Each tier owns the ad list for its source (gdtExpressAds, gdtAds, ttAds, ksAds or
     * mtgAds), created by the setup method.
     */
    private final ArrayList<InterstitialCache> gdt2List = new ArrayList<>();
    private final ArrayList<InterstitialCache> gdtList = new ArrayList<>();
    private final ArrayList<InterstitialCache> ttList = new ArrayList<>();
    private final ArrayList<InterstitialCache> ksList = new ArrayList<>();
    private final ArrayList<InterstitialCache> mtgList = new ArrayList<>();

    /**
     * A flag is true while that source's request chain is running. cache() refuses to start a
     * round while any flag is set, and checkCacheOver only falls back once all five are false.
     */
    private boolean ttLoading = false;
    private boolean gdtLoading = false;
    private boolean gdt2Loading = false;
    private boolean ksLoading = false;
    private boolean mtgLoading = false;

    /**
     * Tier cursor and failed-request count for the gdt2 chain. cache() resets both to 0 before
     * each round, and the callbacks reset the count whenever the cursor moves.
     */
    private int curGdt2Index = 0;
    private int curGdt2ReqNum = 0;
    /**
     * Most ads one gdt2 tier may hold, counting loads still in flight. cache() sets it from the
     * config's num (default 3) before the chain reads it.
     */
    private int gdt2CacheNum = 1;
    /**
     * In seconds. It is multiplied by 1000 into cacheDuration, so 600 becomes 600000 ms.
     */
    private int gdt2Timeout = 10 * 60;

    private int curGdtIndex = 0;
    private int curGdtReqNum = 0;
    private int gdtCacheNum = 1;
    private int gdtTimeout = 10 * 60;

    private int curTtIndex = 0;
    private int curTtReqNum = 0;
    private int ttCacheNum = 1;
    private int ttTimeout = 10 * 60;

    private int curKsIndex = 0;
    private int curKsReqNum = 0;
    private int ksCacheNum = 1;
    private int ksTimeout = 10 * 60;

    private int curMtgIndex = 0;
    private int curMtgReqNum = 0;
    /**
     * As with the other sources, cache() overwrites this from the config's num before cacheMtgAd
     * reads it.
     */
    private int mtgCacheNum = 3;
    private int mtgTimeout = 10 * 60;

    /**
     * request_num is how many requests a tier gets before the chain moves on (config default 3).
     * When request_next is 1, a success moves the chain to the next tier; otherwise the chain ends
     * on the first success.
     */
    private int request_num = 1;
    private int request_next = 0;

    private ChapingCacheManager() {
    }

    /**
     * Setup for the gdt2 tiers. It does nothing when the GDT SDK isn't initialized or the tier
     * list is null or empty.
     */
    private void cacheGdt2(Activity activity, ArrayList<AdPriceBean> adpricebeans) {
        if (!GdtManager.initialized) {
            return;
        }
        if (adpricebeans != null && adpricebeans.size() > 0) {
            AdLogger.log(TAG, "gdt2size=" + gdt2List.size() + ", adids=" + adpricebeans.size() + ", request_num=" + request_num);

            // Tiers are rebuilt when the config's tiers changed. Otherwise the existing entries
            // and their loaded ads are kept into the new round.
            if (AdCacheBase.changed(gdt2List, adpricebeans)) {
                gdt2List.clear();
                for (int i = 0; i < adpricebeans.size(); i++) {
                    InterstitialCache cacheItem = new InterstitialCache();
                    cacheItem.source = "gdt";
                    cacheItem.index = i;
                    cacheItem.id = adpricebeans.get(i).id;
                    cacheItem.price = adpricebeans.get(i).price;
                    cacheItem.low = adpricebeans.get(i).low;
                    cacheItem.count = adpricebeans.get(i).count;
                    gdt2List.add(cacheItem);
                }
            }

            // Tiers built just above have a null ad list. This loop gives each of them an empty
            // list, which the chain needs to be non-null, and skips pruning it.
            for (final InterstitialCache cache : gdt2List) {
                if (cache.gdtExpressAds == null) {
                    cache.gdtExpressAds = new ArrayList<>();
                    continue;
                }
                Iterator<GdtExpressInterstitial> adIterator = cache.gdtExpressAds.iterator();
                while (adIterator.hasNext()) {
                    GdtExpressInterstitial ad = adIterator.next();
                    // Entries with state 1 are dropped once isExpired() is true. Entries with
                    // state 2 are always dropped, and any other value is kept.
                    if (ad.state == 1 ? ad.isExpired() : ad.state == 2) {
                        adIterator.remove();
                    }
                }
            }

            // The cursor was reset to 0 by cache(), so the chain starts from the first tier.
            cacheGdt2Ad(activity);
        }
    }

    /**
     * One step of the gdt2 chain. It is entered from cacheGdt2, from itself when a tier is full or
     * refused, and from the load callbacks. synchronized keeps a callback step from running
     * alongside another step. The chain ends when the cursor passes the last tier, which clears
     * gdt2Loading and calls checkCacheOver.
     */
    private synchronized void cacheGdt2Ad(Activity activity) {
        // curGdt2ReqNum starts at 0, so a request_num of 0 or less ends the chain at once, with no
        // requests made.
        if (gdt2List.size() > curGdt2Index && curGdt2ReqNum < request_num) {
            gdt2Loading = true;
            final InterstitialCache cache = gdt2List.get(curGdt2Index);

            // Entries may have expired since cacheGdt2 pruned them, so they are pruned again
            // before checking how full this tier is.
            Iterator<GdtExpressInterstitial> gdtAdIterator = cache.gdtExpressAds.iterator();
            while (gdtAdIterator.hasNext()) {
                GdtExpressInterstitial ad = gdtAdIterator.next();
                if (ad.state == 1 ? ad.isExpired() : ad.state == 2) {
                    gdtAdIterator.remove();
                }
            }

            ArrayList<GdtExpressInterstitial> ads = cache.gdtExpressAds;
            // A tier that already holds gdt2CacheNum entries is skipped without a request.
            // Example: with num 3 and three kept entries, the cursor moves on at once.
            if (ads.size() < gdt2CacheNum) {
                GdtExpressInterstitial ad = new GdtExpressInterstitial();

                ad.cacheDuration = gdt2Timeout * 1000;
                ad.adId = cache.id;
                ad.priority = cache.price;

                // The tier's count and low values go to CacheManager. On refusal, the tier is
                // skipped and its retry count reset, and no load is started.
                if (!CacheManager.isCanRequsetFenceng("chaping", "gdt2", cache.id, cache.count, cache.low)) {
                    curGdt2Index++;
                    curGdt2ReqNum = 0;
                    cacheGdt2Ad(activity);
                    return;
                }
                LogUtil.log("gdt2 插屏分层 request id: " + cache.id + ", price: " + cache.price);
                // Marks this tier as requested (1). The success callback marks it with 2.
                CacheManager.updateCacheInfoFenceng("chaping", 1, "gdt2", cache.id);

                ad.callback = new IRewardAdCache() {
                    @Override
                    public void error(String msg) {
                        LogUtil.log("gdt2 插屏分层缓存 error " + cache.id + ", price: " + cache.price + " -- " + msg);

                        // Example with request_num 3: the first two failures leave the count at 1,
                        // then 2. The third resets it to 0 and moves the cursor, so a tier gets at
                        // most three requests per round.
                        curGdt2ReqNum++;
                        if (curGdt2ReqNum >= request_num) {
                            curGdt2ReqNum = 0;
                            curGdt2Index++;
                        }
                        cacheGdt2Ad(activity);
                    }

                    @Override
                    public void success() {
                        LogUtil.log("gdt2 插屏分层缓存 success " + cache.id + ", price: " + cache.price);
                        CacheManager.updateCacheInfoFenceng("chaping", 2, "gdt2", cache.id);

                        // With request_next 1 the chain goes on to fill lower tiers after a
                        // success. Otherwise it ends here, without calling checkCacheOver.
                        if (request_next == 1) {
                            curGdt2Index++;
                            curGdt2ReqNum = 0;
                            cacheGdt2Ad(activity);
                        } else {
                            gdt2Loading = false;
                        }
                    }
                };

                AdReporter.report("request", "", ad.adId, "gdt");
                // The ad object itself is handed to the SDK as its listener, so load results go
                // through ad and reach ad.callback.
                ad.expressAd = new ExpressInterstitialAD(activity, ad.adId, ad);
                // Video autoplays muted while the detail page plays with sound.
                ad.expressAd.setVideoOption(new VideoOption2.Builder()
                        .setAutoPlayMuted(true)
                        .setDetailPageMuted(false)
                        .setAutoPlayPolicy(VideoOption2.AutoPlayPolicy.ALWAYS)
                        .setMaxVideoDuration(0)
                        .setMinVideoDuration(0)
                        .build());
                ad.expressAd.loadHalfScreenAD();
                // The ad is added before it finishes loading, so it counts toward gdt2CacheNum at
                // once. getGdt2One only returns it once its state is 1.
                ads.add(ad);
            } else {
                curGdt2Index++;
                curGdt2ReqNum = 0;
                cacheGdt2Ad(activity);
            }
        } else {
            gdt2Loading = false;

            checkCacheOver(activity);
        }
    }

    /**
     * Same chain as cacheGdt2Ad, run over gdtList with UnifiedInterstitialAD loads, its own
     * cursor, retry count and gdtLoading flag.
     */
    private synchronized void cacheGdtAd(Activity activity) {
        if (gdtList.size() > curGdtIndex && curGdtReqNum < request_num) {
            gdtLoading = true;
            final InterstitialCache cache = gdtList.get(curGdtIndex);

            Iterator<GdtInterstitial> gdtAdIterator = cache.gdtAds.iterator();
            while (gdtAdIterator.hasNext()) {
                GdtInterstitial ad = gdtAdIterator.next();
                if (ad.state == 1 ? ad.isExpired() : ad.state == 2) {
                    gdtAdIterator.remove();
                }
            }

            ArrayList<GdtInterstitial> ads = cache.gdtAds;
            // Entries in flight count too, so a tier with a pending load and gdtCacheNum 1 is
            // skipped.
            if (ads.size() < gdtCacheNum) {
                GdtInterstitial ad = new GdtInterstitial();

                ad.cacheDuration = gdtTimeout * 1000;
                ad.adId = cache.id;
                ad.priority = cache.price;

                // A refused tier is passed over with no load and no request record.
                if (!CacheManager.isCanRequsetFenceng("chaping", "gdt", cache.id, cache.count, cache.low)) {
                    curGdtIndex++;
                    curGdtReqNum = 0;
                    cacheGdtAd(activity);
                    return;
                }
                LogUtil.log("gdt 插屏分层 request id: " + cache.id + ", price: " + cache.price);
                CacheManager.updateCacheInfoFenceng("chaping", 1, "gdt", cache.id);

                ad.callback = new IRewardAdCache() {
                    @Override
                    public void error(String msg) {
                        LogUtil.log("gdt 插屏分层缓存 error " + cache.id + ", price: " + cache.price + " -- " + msg);

                        // Each failure costs one of the tier's request_num attempts. The tier is
                        // left once they are used up.
                        curGdtReqNum++;
                        if (curGdtReqNum >= request_num) {
                            curGdtReqNum = 0;
                            curGdtIndex++;
                        }
                        cacheGdtAd(activity);
                    }

                    @Override
                    public void success() {
                        LogUtil.log("gdt 插屏分层缓存 success " + cache.id + ", price: " + cache.price);
                        CacheManager.updateCacheInfoFenceng("chaping", 2, "gdt", cache.id);

                        // Only request_next 1 keeps the chain going after a success.
                        if (request_next == 1) {
                            curGdtIndex++;
                            curGdtReqNum = 0;
                            cacheGdtAd(activity);
                        } else {
                            gdtLoading = false;
                        }
                    }
                };

                // ad is the SDK listener here too. The request is reported through ad.reportEvent
                // after loadAD starts, not through AdReporter.
                ad.interstitialAd = new UnifiedInterstitialAD(activity, ad.adId, ad);
                ad.interstitialAd.loadAD();
                ad.reportEvent("request", "");
                // Added at once so it counts toward gdtCacheNum while loading.
                ads.add(ad);
            } else {
                curGdtIndex++;
                curGdtReqNum = 0;
                cacheGdtAd(activity);
            }
        } else {
            gdtLoading = false;

            checkCacheOver(activity);
        }
    }

    /**
     * Setup for the gdt tiers, the same as cacheGdt2 but with gdtAds and GDT's plain interstitial.
     */
    private void cacheGdt(Activity activity, ArrayList<AdPriceBean> adpricebeans) {
        if (!GdtManager.initialized) {
            return;
        }
        if (adpricebeans != null && adpricebeans.size() > 0) {
            AdLogger.log(TAG, "gdtsize=" + gdtList.size() + ", adids=" + adpricebeans.size() + ", request_num=" + request_num);

            // As with gdt2, tiers are rebuilt only when the config's tiers changed.
            if (AdCacheBase.changed(gdtList, adpricebeans)) {
                gdtList.clear();
                for (int i = 0; i < adpricebeans.size(); i++) {
                    InterstitialCache cacheItem = new InterstitialCache();
                    cacheItem.source = "gdt";
                    cacheItem.index = i;
                    cacheItem.id = adpricebeans.get(i).id;
                    cacheItem.price = adpricebeans.get(i).price;
                    cacheItem.low = adpricebeans.get(i).low;
                    cacheItem.count = adpricebeans.get(i).count;
                    gdtList.add(cacheItem);
                }
            }

            // Fresh tiers get their empty list here. Kept tiers lose state 2 entries and expired
            // state 1 entries.
            for (final InterstitialCache cache : gdtList) {
                if (cache.gdtAds == null) {
                    cache.gdtAds = new ArrayList<>();
                    continue;
                }
                Iterator<GdtInterstitial> adIterator = cache.gdtAds.iterator();
                while (adIterator.hasNext()) {
                    GdtInterstitial ad = adIterator.next();
                    if (ad.state == 1 ? ad.isExpired() : ad.state == 2) {
                        adIterator.remove();
                    }
                }
            }

            cacheGdtAd(activity);
        }
    }

    /**
     * kuaishou chain step. It follows the gdt pattern, with ksLoading, curKsIndex and curKsReqNum.
     */
    private synchronized void cacheKsAd(Activity activity) {
        if (ksList.size() > curKsIndex && curKsReqNum < request_num) {
            ksLoading = true;
            final InterstitialCache cache = ksList.get(curKsIndex);

            Iterator<KsInterstitial> ksInterstitialIterator = cache.ksAds.iterator();
            while (ksInterstitialIterator.hasNext()) {
                KsInterstitial ad = ksInterstitialIterator.next();
                if (ad.state == 1 ? ad.isExpired() : ad.state == 2) {
                    ksInterstitialIterator.remove();
                }
            }
            ArrayList<KsInterstitial> ads = cache.ksAds;
            // Skips the tier once it holds ksCacheNum entries, loaded or pending.
            if (ads.size() < ksCacheNum) {
                KsInterstitial ad = new KsInterstitial();

                ad.cacheDuration = ksTimeout * 1000;
                ad.adId = cache.id;
                ad.priority = cache.price;

                // Request limits are checked under the source name "kuaishou", the same key used
                // to record the request below.
                if (!CacheManager.isCanRequsetFenceng("chaping", "kuaishou", cache.id, cache.count, cache.low)) {
                    curKsIndex++;
                    curKsReqNum = 0;
                    cacheKsAd(activity);
                    return;
                }
                LogUtil.log("ks 插屏分层 request id: " + cache.id + ", price: " + cache.price);
                CacheManager.updateCacheInfoFenceng("chaping", 1, "kuaishou", cache.id);

                ad.callback = new IRewardAdCache() {
                    @Override
                    public void error(String msg) {
                        LogUtil.log("ks 插屏分层缓存 error " + cache.id + ", price: " + cache.price + " -- " + msg);

                        // Example: request_num 2 gives a tier two tries. The second failure resets
                        // the count and moves to the next tier.
                        curKsReqNum++;
                        if (curKsReqNum >= request_num) {
                            curKsReqNum = 0;
                            curKsIndex++;
                        }
                        cacheKsAd(activity);
                    }

                    @Override
                    public void success() {
                        LogUtil.log("ks 插屏分层缓存 success " + cache.id + ", price: " + cache.price);
                        CacheManager.updateCacheInfoFenceng("chaping", 2, "kuaishou", cache.id);

                        // After a success the chain continues only when request_next is 1.
                        // Otherwise it ends with ksLoading cleared.
                        if (request_next == 1) {
                            curKsIndex++;
                            curKsReqNum = 0;
                            cacheKsAd(activity);
                        } else {
                            ksLoading = false;
                        }
                    }
                };

                AdReporter.report("request", "", ad.adId, "kuaishou");
                // The kuaishou id must be numeric. Anything else fails as a load error would, so
                // the tier is retried, then passed over, and ksLoading clears at the end.
                KsScene scene;
                try {
                    scene = new KsScene.Builder(Long.parseLong(ad.adId))
                            .adNum(1)
                            .build();
                } catch (NumberFormatException e) {
                    new KsInterstitialLoadListener(ad).onError(0, e.getMessage());
                    // The ad is not added to ksAds on this path, so it never counts toward
                    // ksCacheNum.
                    return;
                }
                // The listener wraps ad, so the SDK's results reach ad.callback.
                KsAdSDK.getLoadManager().loadInterstitialAd(scene, new KsInterstitialLoadListener(ad));
                // The pending ad is stored before the load result arrives.
                ads.add(ad);
            } else {
                curKsIndex++;
                curKsReqNum = 0;

                cacheKsAd(activity);
            }
        } else {
            ksLoading = false;

            checkCacheOver(activity);
        }
    }

    /**
     * Setup for the kuaishou tiers. It returns when KsManager is not initialized or when there are
     * no tiers.
     */
    private void cacheKs(Activity activity, ArrayList<AdPriceBean> adpricebeans) {
        if (!KsManager.initialized) {
            return;
        }
        if (adpricebeans != null && adpricebeans.size() > 0) {
            AdLogger.log(TAG, "ks size=" + ksList.size() + ", adids=" + adpricebeans.size() + ", request_num=" + request_num);

            if (AdCacheBase.changed(ksList, adpricebeans)) {
                ksList.clear();
                for (int i = 0; i < adpricebeans.size(); i++) {
                    InterstitialCache cacheItem = new InterstitialCache();
                    cacheItem.source = "kuaishou";
                    cacheItem.index = i;
                    cacheItem.id = adpricebeans.get(i).id;
                    cacheItem.price = adpricebeans.get(i).price;
                    cacheItem.low = adpricebeans.get(i).low;
                    cacheItem.count = adpricebeans.get(i).count;
                    ksList.add(cacheItem);
                }
            }

            // New tiers start with an empty list. Existing ones are pruned as in the other setups.
            for (final InterstitialCache cache : ksList) {
                if (cache.ksAds == null) {
                    cache.ksAds = new ArrayList<>();
                    continue;
                }
                Iterator<KsInterstitial> adIterator = cache.ksAds.iterator();
                while (adIterator.hasNext()) {
                    KsInterstitial ad = adIterator.next();
                    if (ad.state == 1 ? ad.isExpired() : ad.state == 2) {
                        adIterator.remove();
                    }
                }
            }

            cacheKsAd(activity);
        }
    }

    /**
     * mtg chain step. It uses mtgLoading, curMtgIndex and curMtgReqNum, and mtgCacheNum as the
     * per-tier limit.
     */
    private synchronized void cacheMtgAd(Activity activity) {
        if (mtgList.size() > curMtgIndex && curMtgReqNum < request_num) {
            mtgLoading = true;
            final InterstitialCache cache = mtgList.get(curMtgIndex);

            Iterator<MtgInterstitial> mtgInterstitialIterator = cache.mtgAds.iterator();
            while (mtgInterstitialIterator.hasNext()) {
                MtgInterstitial ad = mtgInterstitialIterator.next();
                if (ad.state == 1 ? ad.isExpired() : ad.state == 2) {
                    mtgInterstitialIterator.remove();
                }
            }
            ArrayList<MtgInterstitial> ads = cache.mtgAds;
            if (ads.size() < mtgCacheNum) {
                // The tier's placement and unit ids configure the ad. cache.id, their joined form,
                // serves the limit checks and logs.
                MtgInterstitial ad = new MtgInterstitial(cache.placementId, cache.unitId);

                ad.cacheDuration = mtgTimeout * 1000;
                ad.priority = cache.price;

                // Checked under source "mtg" with the joined id, so limits are tracked per
                // placement and unit pair.
                if (!CacheManager.isCanRequsetFenceng("chaping", "mtg", cache.id, cache.count, cache.low)) {
                    curMtgIndex++;
                    curMtgReqNum = 0;
                    cacheMtgAd(activity);
                    return;
                }
                LogUtil.log("mtg 插屏分层 request id: " + cache.id + ", price: " + cache.price);
                CacheManager.updateCacheInfoFenceng("chaping", 1, "mtg", cache.id);

                ad.callback = new IRewardAdCache() {
                    @Override
                    public void error(String msg) {
                        LogUtil.log("mtg 插屏分层缓存 error " + cache.id + ", price: " + cache.price + " -- " + msg);

                        // Failure handling matches the other chains: retry until request_num is
                        // reached, then advance.
                        curMtgReqNum++;
                        if (curMtgReqNum >= request_num) {
                            curMtgReqNum = 0;
                            curMtgIndex++;
                        }
                        cacheMtgAd(activity);
                    }

                    @Override
                    public void success() {
                        LogUtil.log("mtg 插屏分层缓存 success " + cache.id + ", price: " + cache.price);
                        CacheManager.updateCacheInfoFenceng("chaping", 2, "mtg", cache.id);

                        // request_next 1 keeps filling lower tiers. Any other value ends the chain
                        // after this success.
                        if (request_next == 1) {
                            curMtgIndex++;
                            curMtgReqNum = 0;
                            cacheMtgAd(activity);
                        } else {
                            mtgLoading = false;
                        }
                    }
                };

                AdReporter.report("request", "", ad.adId, "mtg");
                // The handler is configured only through this map of unit id and placement id.
                HashMap<String, Object> properties = new HashMap<>();
                properties.put("unit_id", ad.unitId);
                properties.put(MBridgeConstans.PLACEMENT_ID, ad.placementId);
                ad.mtgHandler = new MBInterstitialHandler(activity, properties);
                // The listener wraps ad, so preload results reach ad.callback.
                ad.mtgHandler.setInterstitialListener(new MtgInterstitialListener(ad));
                // preload starts the load. The ad is stored right away and counts toward
                // mtgCacheNum while pending.
                ad.mtgHandler.preload();
                ads.add(ad);
            } else {
                curMtgIndex++;
                curMtgReqNum = 0;
                cacheMtgAd(activity);
            }
        } else {
            mtgLoading = false;

            checkCacheOver(activity);
        }
    }

    /**
     * Setup for the mtg tiers, which are keyed by placement and unit ids instead of a single id.
     */
    private void cacheMtg(Activity activity, ArrayList<AdPriceBean> adpricebeans) {
        if (!MtgManager.initialized) {
            return;
        }
        if (adpricebeans != null && adpricebeans.size() > 0) {
            AdLogger.log(TAG, "mtg size=" + mtgList.size() + ", adids=" + adpricebeans.size() + ", request_num=" + request_num);

            if (AdCacheBase.changed(mtgList, adpricebeans)) {
                mtgList.clear();
                for (int i = 0; i < adpricebeans.size(); i++) {
                    InterstitialCache cacheItem = new InterstitialCache();
                    cacheItem.source = "mtg";
                    cacheItem.index = i;
                    cacheItem.placementId = adpricebeans.get(i).placementId;
                    cacheItem.unitId = adpricebeans.get(i).unitId;
                    // Example: pId "p1" and uId "u1" give the id "p1:u1", which the CacheManager
                    // calls use.
                    cacheItem.id = adpricebeans.get(i).placementId + ":" + adpricebeans.get(i).unitId;
                    cacheItem.price = adpricebeans.get(i).price;
                    cacheItem.low = adpricebeans.get(i).low;
                    cacheItem.count = adpricebeans.get(i).count;
                    mtgList.add(cacheItem);
                }
            }

            // Fresh tiers get empty mtgAds lists. Kept tiers are pruned.
            for (final InterstitialCache cache : mtgList) {
                if (cache.mtgAds == null) {
                    cache.mtgAds = new ArrayList<>();
                    continue;
                }
                Iterator<MtgInterstitial> adIterator = cache.mtgAds.iterator();
                while (adIterator.hasNext()) {
                    MtgInterstitial ad = adIterator.next();
                    if (ad.state == 1 ? ad.isExpired() : ad.state == 2) {
                        adIterator.remove();
                    }
                }
            }

            cacheMtgAd(activity);
        }
    }

    /**
     * Logs the tier list and SDK state before the initialized check. cache() always passes a new
     * list, so adpricebeans is non-null from there.
     */
    private void cacheTt(Activity activity, ArrayList<AdPriceBean> adpricebeans) {
        AdLogger.log(TAG, "tt 分层 " + adpricebeans.toString() + " isCanUse: " + ToutiaoManager.initialized + ", request_num=" + request_num);
        if (!ToutiaoManager.initialized) {
            return;
        }
        if (adpricebeans.size() <= 0) {
            return;
        }
        if (AdCacheBase.changed(ttList, adpricebeans)) {
            ttList.clear();
            for (int i = 0; i < adpricebeans.size(); i++) {
                InterstitialCache cacheItem = new InterstitialCache();
                cacheItem.source = "toutiao";
                cacheItem.index = i;
                cacheItem.id = adpricebeans.get(i).id;
                cacheItem.price = adpricebeans.get(i).price;
                cacheItem.low = adpricebeans.get(i).low;
                cacheItem.count = adpricebeans.get(i).count;
                ttList.add(cacheItem);
            }
        }

        // Same pruning as the other setups, applied to ttAds.
        for (final InterstitialCache cache : ttList) {
            if (cache.ttAds == null) {
                cache.ttAds = new ArrayList<>();
                continue;
            }
            Iterator<TtInterstitial> adIterator = cache.ttAds.iterator();
            while (adIterator.hasNext()) {
                TtInterstitial ad = adIterator.next();
                if (ad.state == 1 ? ad.isExpired() : ad.state == 2) {
                    adIterator.remove();
                }
            }
        }

        cacheTtAd(activity);
    }

    /**
     * toutiao chain step, built like the others around ttLoading, curTtIndex and curTtReqNum.
     */
    private synchronized void cacheTtAd(Activity activity) {
        if (ttList.size() > curTtIndex && curTtReqNum < request_num) {
            ttLoading = true;
            final InterstitialCache cache = ttList.get(curTtIndex);

            ArrayList<TtInterstitial> ads = cache.ttAds;

            Iterator<TtInterstitial> ttInterstitialIterator = cache.ttAds.iterator();
            while (ttInterstitialIterator.hasNext()) {
                TtInterstitial ad = ttInterstitialIterator.next();
                if (ad.state == 1 ? ad.isExpired() : ad.state == 2) {
                    ttInterstitialIterator.remove();
                }
            }
            // Entries are pruned first, so only live and pending ads count toward ttCacheNum.
            if (ads.size() < ttCacheNum) {
                TtInterstitial ad = new TtInterstitial();

                ad.cacheDuration = ttTimeout * 1000;
                ad.adId = cache.id;
                ad.priority = cache.price;

                // A refused tier is skipped without a load or a request record.
                if (!CacheManager.isCanRequsetFenceng("chaping", "toutiao", cache.id, cache.count, cache.low)) {
                    curTtIndex++;
                    curTtReqNum = 0;
                    cacheTtAd(activity);
                    return;
                }
                LogUtil.log("tt 插屏分层 request id: " + cache.id + ", price: " + cache.price);
                CacheManager.updateCacheInfoFenceng("chaping", 1, "toutiao", cache.id);

                // The request is reported before the load starts, unlike gdt, where it is reported
                // after loadAD.
                ad.reportEvent("request", "");
                ad.callback = new IRewardAdCache() {
                    @Override
                    public void error(String msg) {
                        LogUtil.log("tt 插屏分层缓存 error " + cache.id + ", price: " + cache.price + " -- " + msg);

                        // Each failure uses one attempt. At request_num attempts, the chain moves
                        // to the next tier.
                        curTtReqNum++;
                        if (curTtReqNum >= request_num) {
                            curTtReqNum = 0;
                            curTtIndex++;
                        }
                        cacheTtAd(activity);
                    }

                    @Override
                    public void success() {
                        LogUtil.log("tt 插屏分层缓存 success " + cache.id + ", price: " + cache.price);
                        CacheManager.updateCacheInfoFenceng("chaping", 2, "toutiao", cache.id);

                        // Moving on after a success happens only with request_next 1.
                        if (request_next == 1) {
                            curTtIndex++;
                            curTtReqNum = 0;
                            cacheTtAd(activity);
                        } else {
                            ttLoading = false;
                        }
                    }
                };
                // The width is 80% of the screen, converted by pxToDp, and the height is width * 3
                // / 2 in integer math. A width of 360 gives 540, and 361 gives 541.
                int expressViewWidth = DisplayUtil.pxToDp(DisplayUtil.getScreenWidth() * 0.8f);
                int expressViewHeight = expressViewWidth * 3 / 2;
                // ad is passed as the load listener, and the tier's id is the code id.
                ToutiaoManager.getAdManager().createAdNative(activity).loadInteractionExpressAd(new AdSlot.Builder()
                        .setCodeId(cache.id)
                        .setSupportDeepLink(true)
                        .setAdCount(1)
                        .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                        .build(), ad);
                // Stored while pending, so it counts toward ttCacheNum.
                ads.add(ad);
            } else {
                curTtIndex++;
                curTtReqNum = 0;
                cacheTtAd(activity);
            }
        } else {
            ttLoading = false;

            checkCacheOver(activity);
        }
    }

    /**
     * Called by each chain when it runs past its last tier. Only when all five flags are false and
     * a peek with getCache(false) finds nothing does it ask ChapingManager to cache one
     * interstitial. A chain that ended on a success never calls this method.
     */
    private void checkCacheOver(Activity activity) {
        if (!ttLoading && !gdtLoading && !gdt2Loading && !ksLoading && !mtgLoading
                && getCache(false) == null) {
            LogUtil.log("有低价缓存完毕 但未拉取到缓存 直接预加载一条插屏");
            ChapingManager.cache(activity);
        }
    }

    /**
     * Prunes every gdt2 tier, then searches them for the best state 1 entry. It returns null when
     * no tier holds one.
     */
    private GdtExpressInterstitial getGdt2One() {
        for (final InterstitialCache cache : gdt2List) {
            ArrayList<GdtExpressInterstitial> ads = cache.gdtExpressAds;
            if (ads != null && ads.size() > 0) {
                Iterator<GdtExpressInterstitial> iterator = ads.iterator();
                while (iterator.hasNext()) {
                    GdtExpressInterstitial ad = iterator.next();
                    if (ad.state == 1 ? ad.isExpired() : ad.state == 2) {
                        iterator.remove();
                    }
                }
            }
        }

        // Only state 1 entries can be returned. On equal priority, the first one found is kept.
        GdtExpressInterstitial ad = null;
        for (InterstitialCache cache : gdt2List) {
            ArrayList<GdtExpressInterstitial> ads = cache.gdtExpressAds;
            if (ads != null && ads.size() > 0) {
                // The first tier holding a state 1 entry seeds the search. Later tiers replace it
                // only with a strictly higher priority.
                if (ad == null) {
                    for (GdtExpressInterstitial item : ads) {
                        if (item.state == 1) {
                            ad = item;
                            break;
                        }
                    }
                }
                if (ad != null) {
                    for (GdtExpressInterstitial item : ads) {
                        if (item.state == 1 && item.priority > ad.priority) {
                            ad = item;
                        }
                    }
                }
            }
        }
        return ad;
    }

    /**
     * Same as getGdt2One for gdtList. It prunes, then returns the state 1 entry with the highest
     * priority, keeping the first one found on ties.
     */
    private GdtInterstitial getGdtOne() {
        for (final InterstitialCache cache : gdtList) {
            ArrayList<GdtInterstitial> ads = cache.gdtAds;
            if (ads != null && ads.size() > 0) {
                Iterator<GdtInterstitial> iterator = ads.iterator();
                while (iterator.hasNext()) {
                    GdtInterstitial ad = iterator.next();
                    if (ad.state == 1 ? ad.isExpired() : ad.state == 2) {
                        iterator.remove();
                    }
                }
            }
        }

        // Example: tier 0 holds a state 1 entry with priority 5 and tier 1 one with priority 7.
        // The search starts from the priority 5 entry and switches to the priority 7 one.
        GdtInterstitial ad = null;
        for (InterstitialCache cache : gdtList) {
            ArrayList<GdtInterstitial> ads = cache.gdtAds;
            if (ads != null && ads.size() > 0) {
                if (ad == null) {
                    for (GdtInterstitial item : ads) {
                        if (item.state == 1) {
                            ad = item;
                            break;
                        }
                    }
                }
                if (ad != null) {
                    for (GdtInterstitial item : ads) {
                        if (item.state == 1 && item.priority > ad.priority) {
                            ad = item;
                        }
                    }
                }
            }
        }
        return ad;
    }

    /**
     * Lazily creates the single instance. The inner null check, inside the class lock, stops two
     * threads from each creating one.
     */
    public static ChapingCacheManager getInstance() {
        if (instance == null) {
            synchronized (ChapingCacheManager.class) {
                if (instance == null) {
                    instance = new ChapingCacheManager();
                }
            }
        }

        return instance;
    }

    /**
     * Prunes every kuaishou tier and returns its best state 1 entry by priority, or null.
     */
    private KsInterstitial getKsOne() {
        for (final InterstitialCache cache : ksList) {
            ArrayList<KsInterstitial> ads = cache.ksAds;
            if (ads != null && ads.size() > 0) {
                Iterator<KsInterstitial> iterator = ads.iterator();
                while (iterator.hasNext()) {
                    KsInterstitial ad = iterator.next();
                    if (ad.state == 1 ? ad.isExpired() : ad.state == 2) {
                        iterator.remove();
                    }
                }
            }
        }

        KsInterstitial ad = null;
        for (InterstitialCache cache : ksList) {
            ArrayList<KsInterstitial> ads = cache.ksAds;
            if (ads != null && ads.size() > 0) {
                if (ad == null) {
                    for (KsInterstitial item : ads) {
                        if (item.state == 1) {
                            ad = item;
                            break;
                        }
                    }
                }
                if (ad != null) {
                    for (KsInterstitial item : ads) {
                        if (item.state == 1 && item.priority > ad.priority) {
                            ad = item;
                        }
                    }
                }
            }
        }
        return ad;
    }

    /**
     * Prunes every mtg tier and returns its best state 1 entry by priority, or null.
     */
    private MtgInterstitial getMtgOne() {
        for (final InterstitialCache cache : mtgList) {
            ArrayList<MtgInterstitial> ads = cache.mtgAds;
            if (ads != null && ads.size() > 0) {
                Iterator<MtgInterstitial> iterator = ads.iterator();
                while (iterator.hasNext()) {
                    MtgInterstitial ad = iterator.next();
                    if (ad.state == 1 ? ad.isExpired() : ad.state == 2) {
                        iterator.remove();
                    }
                }
            }
        }

        // The first tier holding a state 1 entry sets the starting candidate. Only a strictly
        // higher priority replaces it.
        MtgInterstitial ad = null;
        for (InterstitialCache cache : mtgList) {
            ArrayList<MtgInterstitial> ads = cache.mtgAds;
            if (ads != null && ads.size() > 0) {
                if (ad == null) {
                    for (MtgInterstitial item : ads) {
                        if (item.state == 1) {
                            ad = item;
                            break;
                        }
                    }
                }
                if (ad != null) {
                    for (MtgInterstitial item : ads) {
                        if (item.state == 1 && item.priority > ad.priority) {
                            ad = item;
                        }
                    }
                }
            }
        }
        return ad;
    }

    // 价格最高者优先，同价取先过期的
    private Object getOne(List<AdCacheItem> ads) {
        // No candidate gives null, which getCache returns and checkCacheOver treats as an empty
        // cache.
        if (ads.size() == 0) return null;
        if (ads.size() == 1) return ads.get(0);

        AdCacheItem ad = ads.get(ads.size() - 1);
        for (int i = 0; i < ads.size() - 1; i++) {
            if (ad.priority < ads.get(i).priority) {
                ad = ads.get(i);
            } else if (ad.priority == ads.get(i).priority) {
                if (ads.get(i).expireTime < ad.expireTime) {
                    ad = ads.get(i);
                }
            }
        }
        return ad;
    }

    /**
     * Prunes every toutiao tier and returns the highest-priority state 1 entry, or null.
     */
    private TtInterstitial getTtOne() {
        for (final InterstitialCache cache : ttList) {
            ArrayList<TtInterstitial> ads = cache.ttAds;
            if (ads != null && ads.size() > 0) {
                Iterator<TtInterstitial> iterator = ads.iterator();
                while (iterator.hasNext()) {
                    TtInterstitial ad = iterator.next();
                    if (ad.state == 1 ? ad.isExpired() : ad.state == 2) {
                        iterator.remove();
                    }
                }
            }
        }

        // The first state 1 entry found sets the start. Later tiers replace it only with a
        // strictly higher priority.
        TtInterstitial ad = null;
        for (InterstitialCache cache : ttList) {
            ArrayList<TtInterstitial> ads = cache.ttAds;
            if (ads != null && ads.size() > 0) {
                if (ad == null) {
                    for (TtInterstitial item : ads) {
                        if (item.state == 1) {
                            ad = item;
                            break;
                        }
                    }
                }
                if (ad != null) {
                    for (TtInterstitial item : ads) {
                        if (item.state == 1 && item.priority > ad.priority) {
                            ad = item;
                        }
                    }
                }
            }
        }
        return ad;
    }

    /**
     * Removes the chosen ad from its source's lists. Every tier is searched because the caller
     * doesn't know which tier supplied it. A null item is ignored.
     */
    private void remove(Object item) {
        if (item == null) return;

        // The concrete type decides which source's tier lists are searched.
        if (item instanceof TtInterstitial) {
            for (InterstitialCache cache : ttList) {
                ArrayList<TtInterstitial> ads = cache.ttAds;
                if (ads != null) {
                    ads.remove(item);
                }
            }
        } else if (item instanceof GdtInterstitial) {
            for (InterstitialCache cache : gdtList) {
                ArrayList<GdtInterstitial> ads = cache.gdtAds;
                if (ads != null) {
                    ads.remove(item);
                }
            }
        } else if (item instanceof GdtExpressInterstitial) {
            for (InterstitialCache cache : gdt2List) {
                ArrayList<GdtExpressInterstitial> ads = cache.gdtExpressAds;
                if (ads != null) {
                    ads.remove(item);
                }
            }
        } else if (item instanceof KsInterstitial) {
            for (InterstitialCache cache : ksList) {
                ArrayList<KsInterstitial> ads = cache.ksAds;
                if (ads != null) {
                    ads.remove(item);
                }
            }
        } else if (item instanceof MtgInterstitial) {
            for (InterstitialCache cache : mtgList) {
                ArrayList<MtgInterstitial> ads = cache.mtgAds;
                if (ads != null) {
                    ads.remove(item);
                }
            }
        }
    }

    /**
     * Starts a caching round from the remote config. It returns early while any chain is running,
     * so rounds never overlap. A round runs only when cache.status is 1 and configs is non-empty.
     * request_num and request_next apply to every source.
     */
    public synchronized void cache(Activity activity) {
        AdLogger.log(TAG, "开始缓存插屏分层广告 chaping " + ttLoading + ":" + gdtLoading);

        if (ttLoading || gdtLoading || gdt2Loading || ksLoading || mtgLoading) {
            return;
        }
        JSONObject result = AdConfigManager.getConfig();
        if (result == null) {
            return;
        }
        JSONObject cache = result.optJSONObject("cache");
        if (cache == null) {
            return;
        }
        // request_next is read before the status check, so it is updated even when the round is
        // then abandoned.
        request_next = cache.optInt("request_next", 0);
        int status = cache.optInt("status", 0);
        if (status != 1) {
            return;
        }
        // Missing request_num gives 3 tries per tier.
        request_num = cache.optInt("request_num", 3);
        JSONArray configs = cache.optJSONArray("configs");
        if (configs == null || configs.length() <= 0) {
            return;
        }
        for (int i = 0; i < configs.length(); i++) {
            JSONObject config = configs.optJSONObject(i);
            // An entry is skipped when this device's level is below its dev value. A missing dev
            // means a threshold of 100.
            if (DeviceUtils.getDevLevel() < config.optInt("dev", 100)) {
                continue;
            }

            JSONArray ads = config.optJSONArray("ads");
            if (ads != null && ads.length() > 0) {
                JSONArray jsonArray = null;
                for (int j = 0; j < ads.length(); j++) {
                    JSONObject jsonObject = ads.optJSONObject(j);
                    String type = jsonObject.optString("type");
                    // Only the first ads entry whose type is "chaping" supplies tiers.
                    if (type.equals("chaping")) {
                        jsonArray = jsonObject.optJSONArray("ids");
                        break;
                    }
                }

                if (jsonArray != null && jsonArray.length() > 0) {
                    ArrayList<AdPriceBean> ids = new ArrayList<>();
                    for (int j = 0; j < jsonArray.length(); j++) {
                        AdPriceBean bean = new AdPriceBean();
                        JSONObject tier = jsonArray.optJSONObject(j);
                        // Missing keys become "" for strings and 0 for numbers, so a tier without
                        // price or count carries 0.
                        bean.id = tier.optString("id");
                        bean.price = tier.optInt("price");
                        bean.low = tier.optInt("low");
                        bean.count = tier.optInt("count");
                        bean.placementId = tier.optString("pId");
                        bean.unitId = tier.optString("uId");
                        ids.add(bean);
                    }
                    // Tier indexes follow this sorted order, so the chains request tiers in price
                    // order.
                    AdPriceBean.sortByPrice(ids);

                    // Each case resets the source's cursor and retry count, then loads num
                    // (default 3) and timeout in seconds (default 600) before calling the setup. A
                    // name that matches no case is ignored.
                    switch (config.optString("name")) {
                        case "toutiao":
                            curTtIndex = 0;
                            curTtReqNum = 0;
                            ttCacheNum = config.optInt("num", 3);
                            ttTimeout = config.optInt("timeout", 10 * 60);
                            cacheTt(activity, ids);
                            break;
                        case "gdt2":
                            curGdt2Index = 0;
                            curGdt2ReqNum = 0;
                            gdt2CacheNum = config.optInt("num", 3);
                            gdt2Timeout = config.optInt("timeout", 10 * 60);
                            cacheGdt2(activity, ids);
                            break;
                        case "gdt":
                            curGdtIndex = 0;
                            curGdtReqNum = 0;
                            gdtCacheNum = config.optInt("num", 3);
                            gdtTimeout = config.optInt("timeout", 10 * 60);
                            cacheGdt(activity, ids);
                            break;
                        case "kuaishou":
                            curKsIndex = 0;
                            curKsReqNum = 0;
                            ksCacheNum = config.optInt("num", 3);
                            ksTimeout = config.optInt("timeout", 10 * 60);
                            cacheKs(activity, ids);
                            break;
                        case "mtg":
                            curMtgIndex = 0;
                            curMtgReqNum = 0;
                            mtgCacheNum = config.optInt("num", 3);
                            mtgTimeout = config.optInt("timeout", 10 * 60);
                            cacheMtg(activity, ids);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Takes the best ready ad and removes it from its tier, so it is handed out only once.
     */
    public Object getCache() {
        return getCache(true);
    }

    /**
     * The "chaping" config is a comma-separated list of allowed source names, matched exactly.
     * Example: "toutiao,gdt" allows those two. An empty value returns null. With isRemove false,
     * as checkCacheOver uses it, the ad stays cached.
     */
    public Object getCache(boolean isRemove) {
        String platforms = AdConfigManager.getConfig("chaping");
        if (TextUtils.isEmpty(platforms)) return null;
        List<String> canUse = Arrays.asList(platforms.split(","));
        //本地缓存
        GdtInterstitial gdtAd = getGdtOne();
        GdtExpressInterstitial gdt2Ad = getGdt2One();
        TtInterstitial ttAd = getTtOne();
        KsInterstitial ksAd = getKsOne();
        MtgInterstitial mtgAd = getMtgOne();
        List<AdCacheItem> caches = new ArrayList<>();
        if (canUse.contains("toutiao") && ttAd != null) {
            caches.add(ttAd);
        }
        if (canUse.contains("gdt") && gdtAd != null) {
            caches.add(gdtAd);
        }
        if (canUse.contains("gdt2") && gdt2Ad != null) {
            caches.add(gdt2Ad);
        }
        if (canUse.contains("kuaishou") && ksAd != null) {
            caches.add(ksAd);
        }
        if (canUse.contains("mtg") && mtgAd != null) {
            caches.add(mtgAd);
        }

        // Sources are compared by priority, then earlier expireTime. Each get*One call has already
        // chosen within its own source.
        Object ad = getOne(caches);
        if (isRemove) {
            remove(ad);
        }
        return ad;
    }
}
