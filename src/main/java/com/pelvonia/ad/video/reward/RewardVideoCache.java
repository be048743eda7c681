/*
 * Keeps a pool of preloaded reward-video ads for five ad networks, grouped into price tiers read
 * from the remote config's "cache" section. loadCache parses each network's tiers, and the
 * matching cache method rebuilds or keeps the network's VideoAdGroup list and prunes stale ads.
 * The request method then walks that list one tier at a time from its own index, and each load
 * callback resumes the walk. The per-network index, error count and loading flag are instance
 * state shared by these chains, and a new loadCache pass starts only once every flag is false.
 * removeFromCache takes a consumed ad back out of its tier, and selectBestCandidate picks among
 * candidates gathered elsewhere.
 */
package com.pelvonia.ad.video.reward;

import android.app.Activity;

import com.pelvonia.ad.cache.AdPriceBean;
import com.pelvonia.ad.cache.IRewardAdCache;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.CacheManager;
import com.pelvonia.ad.manager.GdtManager;
import com.pelvonia.ad.manager.KsManager;
import com.pelvonia.ad.manager.MtgManager;
import com.pelvonia.ad.manager.ToutiaoManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.DeviceUtils;
import com.pelvonia.ad.tools.LogUtil;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.mbridge.msdk.out.MBRewardVideoHandler;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo2.ExpressRewardVideoAD;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardVideoCache {

    /**
     * Created lazily by getInstance; the constructor is private, so that method is the only way to
     * obtain one.
     */
    private static RewardVideoCache instance;

    /**
     * One list of tier groups per network, in the sorted order of that network's config ids. Each
     * group holds the ads loaded for its tier, in the list field matching the network.
     */
    public final ArrayList<VideoAdGroup> gdtCaches = new ArrayList<VideoAdGroup>();
    public final ArrayList<VideoAdGroup> gdt2Caches = new ArrayList<VideoAdGroup>();
    public final ArrayList<VideoAdGroup> kuaishouCaches = new ArrayList<VideoAdGroup>();
    public final ArrayList<VideoAdGroup> toutiaoCaches = new ArrayList<VideoAdGroup>();
    public final ArrayList<VideoAdGroup> mtgCaches = new ArrayList<VideoAdGroup>();

    /**
     * Mtg chain state: whether a chain is running, the per-ad cache duration before scaling by
     * 1000, the most ads a tier may hold, the tier now being filled, and failures at that tier.
     * The other networks use the same set of fields below.
     */
    private boolean mtgLoading = false;
    private int mtgTimeout = 600;
    private int mtgNum = 3;
    private int mtgIndex = 0;
    private int mtgErrorCount = 0;

    /**
     * Failures allowed at one tier before the chain moves on. The config's "request_num" replaces
     * it, with 3 as the default.
     */
    private int requestNum = 3;

    /**
     * Most ads kept per tier for each network; a tier already holding this many is skipped. The
     * config's "num" replaces it, with 1 as the default here and 3 for mtg.
     */
    private int kuaishouNum = 1;
    private int gdt2Num = 1;
    private int gdtNum = 1;
    private int toutiaoNum = 1;

    /**
     * Per-network cache durations, multiplied by 1000 when set on a new ad, so the default 600
     * becomes 600000.
     */
    private int kuaishouTimeout = 600;
    private int gdt2Timeout = 600;
    private int gdtTimeout = 600;
    private int toutiaoTimeout = 600;

    /**
     * From the config's "request_next". When it is 1, a successful load moves on to fill the next
     * tier; otherwise the chain stops after the first success.
     */
    private int requestNext = 0;

    /**
     * A flag is true while that network's request chain is running. loadCache refuses to start
     * while any flag is set.
     */
    private boolean toutiaoLoading = false;
    private boolean gdtLoading = false;
    private boolean gdt2Loading = false;
    private boolean pending = false;
    private boolean kuaishouLoading = false;

    /**
     * Position of the tier being filled in each network's list, and the failures counted there.
     * loadCache resets both to 0 for each network named in the config before filling starts.
     */
    private int gdtIndex = 0;
    private int gdtErrorCount = 0;
    private int gdt2Index = 0;
    private int gdt2ErrorCount = 0;
    private int kuaishouIndex = 0;
    private int kuaishouErrorCount = 0;
    private int toutiaoIndex = 0;
    private int toutiaoErrorCount = 0;


    private RewardVideoCache() {
    }

    /**
     * Checks twice, once outside and once inside the class lock, so concurrent first callers still
     * end up sharing a single instance.
     */
    public static RewardVideoCache getInstance() {
        if (instance == null) {
            synchronized (RewardVideoCache.class) {
                if (instance == null) {
                    instance = new RewardVideoCache();
                }
            }
        }
        return instance;
    }


    /**
     * Returns null for an empty list and the only element for a one-element list. Otherwise it
     * prefers the highest sourceIndex and, on a tie, the smaller expireTime. The request methods
     * set sourceIndex to the tier price, so the highest-priced ad wins. Example: (price 50, expire
     * 900), (80, 700), (80, 400) yields (80, 400).
     */
    public static CachedAd selectBestCandidate(List<CachedAd> candidates) {
        if (candidates.size() == 0) {
            return null;
        }
        if (candidates.size() == 1) {
            return candidates.get(0);
        }

        // 选择最佳候选
        CachedAd bestCandidate = candidates.get(candidates.size() - 1);

        // Starts from the last element and compares it with each earlier one. A candidate replaces
        // the current best only when it is strictly better, so among exact ties the later position
        // in the list is kept.
        for (int i = 0; i < candidates.size() - 1; i++) {
            CachedAd candidate = candidates.get(i);
            if (bestCandidate.sourceIndex < candidate.sourceIndex ||
                    (bestCandidate.sourceIndex == candidate.sourceIndex && candidate.expireTime < bestCandidate.expireTime)) {
                bestCandidate = candidates.get(i);
            }
        }
        return bestCandidate;
    }

    /**
     * True when the groups no longer match the sorted config: another number of ids, or a group
     * whose id, price, low or count differs. An mtg group's id is the config's "pId:uId".
     */
    private static boolean changed(ArrayList<VideoAdGroup> groups, ArrayList<AdPriceBean> adIds) {
        // A size mismatch already counts as a change, and the loop then stops before the first
        // pass, so groups.get never runs past a shorter list. Example: 2 groups against 3 ids
        // returns true at once.
        boolean changed = groups.size() != adIds.size();
        for (int i = 0; !changed && i < adIds.size(); i++) {
            AdPriceBean bean = adIds.get(i);
            VideoAdGroup group = groups.get(i);
            // Mtg groups store "pId:uId" as their id, so the config side is built the same way
            // before comparing.
            String id = "mtg".equals(group.source) ? bean.placementId + ":" + bean.unitId : bean.id;
            changed = !id.equals(group.id) || bean.price != group.price || bean.low != group.low || bean.count != group.count;
        }
        return changed;
    }

    /**
     * Returns without work until the mtg SDK reports initialized or when the config lists no
     * tiers. Otherwise it syncs the groups, prunes each tier, and starts the chain at the tier
     * that loadCache has set.
     */
    private void cacheMtgAds(final Activity activity, ArrayList<AdPriceBean> adIds) {
        if (!MtgManager.initialized) return;
        if (adIds.size() <= 0) return;

        // Groups are rebuilt only when the config's tiers changed. Otherwise the existing groups
        // and the ads they hold are kept as they are.
        if (changed(mtgCaches, adIds)) {
            mtgCaches.clear();
            for (int i = 0; i < adIds.size(); i++) {
                VideoAdGroup si = new VideoAdGroup();
                si.source = "mtg";
                // index holds the tier's position in the sorted list.
                si.index = i;
                // The mtg tiers are keyed by pId and uId, copied into placementId and unitId by
                // loadCache, rather than by id.
                si.placementId = adIds.get(i).placementId;
                si.unitId = adIds.get(i).unitId;
                si.id = adIds.get(i).placementId + ":" + adIds.get(i).unitId;
                si.price = adIds.get(i).price;
                si.low = adIds.get(i).low;
                si.count = adIds.get(i).count;
                mtgCaches.add(si);
            }
        }

        // 检测过期广告
        for (VideoAdGroup si : mtgCaches) {
            // Creates the ad list for new groups. In kept groups, status 1 ads are removed when
            // isExpired reports true, status 2 ads are always removed, and ads with any other
            // status stay.
            if (si.mtgAds == null) {
                si.mtgAds = new ArrayList<MtgAd>();
            } else {
                for (Iterator<MtgAd> iterator = si.mtgAds.iterator(); iterator.hasNext(); ) {
                    MtgAd ad = iterator.next();
                    boolean isExpire = false;
                    if (ad.status == 1) {
                        isExpire = ad.isExpired();
                    } else if (ad.status == 2) {
                        isExpire = true;
                    }

                    if (isExpire) {
                        iterator.remove();
                    }
                }
            }
        }

        requestMtg(activity);
    }

    /**
     * Each call either starts one load for the current tier or moves the index and calls itself
     * again. The chain ends when the index passes the last tier. It is synchronized, so a callback
     * resuming the chain waits for a call already in progress.
     */
    private synchronized void requestMtg(final Activity activity) {
        // With request_num set to 0 or below, this check is true on the first call, so no request
        // is made at all.
        if (mtgCaches.size() <= mtgIndex || mtgErrorCount >= requestNum) {
            mtgLoading = false;
            return;
        }
        mtgLoading = true;

        final VideoAdGroup v = mtgCaches.get(mtgIndex);

        // 检测过期广告
        for (Iterator<MtgAd> iterator = v.mtgAds.iterator(); iterator.hasNext(); ) {
            MtgAd ad = iterator.next();
            boolean isExpire = false;
            if (ad.status == 1) {
                isExpire = ad.isExpired();
            } else if (ad.status == 2) {
                isExpire = true;
            }
            if (isExpire) {
                iterator.remove();
            }
        }

        ArrayList<MtgAd> mtgAds = v.mtgAds;
        // A tier already at its limit needs nothing, so the chain moves to the next tier with a
        // fresh error count.
        if (mtgAds.size() >= mtgNum) {
            mtgIndex =mtgIndex+1;
            mtgErrorCount = 0;
            requestMtg(activity);
            return;
        }

        MtgAd ad = new MtgAd(v.placementId, v.unitId);
        ad.cacheDuration = mtgTimeout * 1000;
        // The tier price becomes the ad's rank for selectBestCandidate.
        ad.sourceIndex = v.price;
        // CacheManager decides from the tier's id, count and low values whether this tier may be
        // requested now. A refusal skips the tier the same way a full tier does.
        boolean canRequest = CacheManager.isCanRequsetFenceng("shipin", "mtg", v.id, v.count, v.low);
        if (!canRequest) {
            mtgIndex =mtgIndex+1;
            mtgErrorCount = 0;
            requestMtg(activity);
            return;
        }

        LogUtil.log("mtg 视频分层 request id: " + v.id + ", price: " + v.price);
        // Records the request under code 1 for this tier; the success callback records code 2 for
        // the same id.
        CacheManager.updateCacheInfoFenceng("shipin", 1, "mtg", v.id);

        ad.setCallback(new IRewardAdCache() {
            @Override
            public void error(String errorMsg) {
                LogUtil.log("mtg 视频分层 error id: " + v.id + ", price: " + v.price + " -- " + errorMsg);
                // Retries the same tier until failures reach requestNum, then resets the count and
                // advances. Example: with requestNum 3, failures one and two reload this tier and
                // the third moves to the next.
                mtgErrorCount++;
                if (mtgErrorCount >= requestNum) {
                    mtgErrorCount = 0;
                    mtgIndex =mtgIndex+1;
                }
                requestMtg(activity);
            }
            @Override
            public void success() {
                LogUtil.log("mtg 视频分层 success id: " + v.id + ", price: " + v.price);
                CacheManager.updateCacheInfoFenceng("shipin", 2, "mtg", v.id);
                // Either keeps filling lower tiers or ends the chain, which clears the flag so the
                // next loadCache can run.
                if (requestNext == 1) {
                    mtgIndex =mtgIndex+1;
                    mtgErrorCount = 0;
                    requestMtg(activity);
                } else {
                    mtgLoading = false;
                }
            }
        });

        ad.logEvent("request", "");
        // The handler is kept on the ad and reports load events to MtgRewardListener, which drives
        // the callback above.
        ad.mtgHandler = new MBRewardVideoHandler(activity, ad.placementId, ad.unitId);
        ad.mtgHandler.setRewardVideoListener(new MtgRewardListener(ad));

        ad.mtgHandler.load();
        // The ad joins the tier as soon as its load starts, so it already counts toward mtgNum on
        // the next pass.
        mtgAds.add(ad);
    }

    /**
     * Works like cacheMtgAds for the kuaishou network, except that groups are keyed by the config
     * id.
     */
    private void cacheKuaishouAds(final Activity activity, ArrayList<AdPriceBean> adIds) {
        if (!KsManager.initialized) return;
        if (adIds.size() <= 0) return;

        if (changed(kuaishouCaches, adIds)) {
            kuaishouCaches.clear();
            for (int i = 0; i < adIds.size(); i++) {
                VideoAdGroup si = new VideoAdGroup();
                si.source = "kuaishou";
                si.index = i;
                si.id = adIds.get(i).id;
                si.price = adIds.get(i).price;
                si.low = adIds.get(i).low;
                si.count = adIds.get(i).count;
                kuaishouCaches.add(si);
            }
        }

        // 检测过期广告
        for (VideoAdGroup si : kuaishouCaches) {
            if (si.ksAds == null) {
                si.ksAds = new ArrayList<KsAd>();
            } else {
                for (Iterator<KsAd> iterator = si.ksAds.iterator(); iterator.hasNext(); ) {
                    KsAd ad = iterator.next();
                    boolean isExpire = false;
                    if (ad.status == 1) {
                        isExpire = ad.isExpired();
                    } else if (ad.status == 2) {
                        isExpire = true;
                    }

                    if (isExpire) {
                        iterator.remove();
                    }
                }
            }
        }

        requestKuaishou(activity);
    }

    /**
     * Same tier walk, retry rule and requestNext handling as requestMtg, using the kuaishou fields
     * and a KsAd that loads itself.
     */
    private synchronized void requestKuaishou(final Activity activity) {
        if (kuaishouCaches.size() <= kuaishouIndex || kuaishouErrorCount >= requestNum) {
            kuaishouLoading = false;
            return;
        }
        kuaishouLoading = true;

        final VideoAdGroup v = kuaishouCaches.get(kuaishouIndex);

        // 检测过期广告
        for (Iterator<KsAd> iterator = v.ksAds.iterator(); iterator.hasNext(); ) {
            KsAd ad = iterator.next();
            boolean isExpire = false;
            if (ad.status == 1) {
                isExpire = ad.isExpired();
            } else if (ad.status == 2) {
                isExpire = true;
            }
            if (isExpire) {
                iterator.remove();
            }
        }

        ArrayList<KsAd> ksAds = v.ksAds;
        if (ksAds.size() >= kuaishouNum) {
            kuaishouIndex =kuaishouIndex+1;
            kuaishouErrorCount = 0;
            requestKuaishou(activity);
            return;
        }

        KsAd ad = new KsAd();
        ad.cacheDuration = kuaishouTimeout * 1000;
        ad.adId = v.id;
        ad.sourceIndex = v.price;
        boolean canRequest = CacheManager.isCanRequsetFenceng("shipin", "kuaishou", v.id, v.count, v.low);
        if (!canRequest) {
            kuaishouIndex =kuaishouIndex+1;
            kuaishouErrorCount = 0;
            requestKuaishou(activity);
            return;
        }

        LogUtil.log("kuaishou 视频分层 request id: " + v.id + ", price: " + v.price);
        CacheManager.updateCacheInfoFenceng("shipin", 1, "kuaishou", v.id);

        ad.setCallback(new IRewardAdCache() {
            @Override
            public void error(String errorMsg) {
                LogUtil.log("kuaishou 视频分层 error id: " + v.id + ", price: " + v.price + " -- " + errorMsg);
                kuaishouErrorCount++;
                if (kuaishouErrorCount >= requestNum) {
                    kuaishouErrorCount = 0;
                    kuaishouIndex =kuaishouIndex+1;
                }
                requestKuaishou(activity);
            }
            @Override
            public void success() {
                LogUtil.log("kuaishou 视频分层 success id: " + v.id + ", price: " + v.price);
                CacheManager.updateCacheInfoFenceng("shipin", 2, "kuaishou", v.id);
                if (requestNext == 1) {
                    kuaishouIndex =kuaishouIndex+1;
                    kuaishouErrorCount = 0;
                    requestKuaishou(activity);
                } else {
                    kuaishouLoading = false;
                }
            }
        });

        ad.load();

        // Added after load() returns, so it counts toward kuaishouNum on the next pass even while
        // its load is still pending.
        ksAds.add(ad);

    }

    /**
     * Same tier sync and pruning as the other cache methods, for express GDT ads held in
     * gdtExpressAds and tracked under the "gdt2" name.
     */
    private void cacheGdt2Ads(final Activity activity, ArrayList<AdPriceBean> adIds) {
        if (!GdtManager.initialized) return;
        if (adIds.size() <= 0) return;

        AdLogger.log("--- 缓存 视频分层 ---", "gdt2size=" + gdt2Caches.size() + ", adids=" + adIds.size() + ", request_num=" + requestNum);
        if (changed(gdt2Caches, adIds)) {
            gdt2Caches.clear();
            for (int i = 0; i < adIds.size(); i++) {
                VideoAdGroup si = new VideoAdGroup();
                si.source = "gdt";
                si.index = i;
                si.id = adIds.get(i).id;
                si.price = adIds.get(i).price;
                si.low = adIds.get(i).low;
                si.count = adIds.get(i).count;
                gdt2Caches.add(si);
            }
        }

        // 检测过期广告
        for (VideoAdGroup si : gdt2Caches) {
            if (si.gdtExpressAds == null) {
                si.gdtExpressAds = new ArrayList<ExpressGdtAd>();
            } else {
                for (Iterator<ExpressGdtAd> iterator = si.gdtExpressAds.iterator(); iterator.hasNext(); ) {
                    ExpressGdtAd ad = iterator.next();
                    boolean isExpire = false;
                    if (ad.status == 1) {
                        isExpire = ad.isExpired();
                    } else if (ad.status == 2) {
                        isExpire = true;
                    }

                    if (isExpire) {
                        iterator.remove();
                    }
                }
            }
        }

        requestGdt2(activity);
    }

    /**
     * Same tier walk and retry rule as requestMtg, using the gdt2 counters and limits.
     */
    private synchronized void requestGdt2(final Activity activity) {
        if (gdt2Caches.size() <= gdt2Index || gdt2ErrorCount >= requestNum) {
            gdt2Loading = false;
            return;
        }
        gdt2Loading = true;

        final VideoAdGroup v = gdt2Caches.get(gdt2Index);

        // 检测过期广告
        for (Iterator<ExpressGdtAd> iterator = v.gdtExpressAds.iterator(); iterator.hasNext(); ) {
            ExpressGdtAd ad = iterator.next();
            boolean isExpire = false;
            if (ad.status == 1) {
                isExpire = ad.isExpired();
            } else if (ad.status == 2) {
                isExpire = true;
            }
            if (isExpire) {
                iterator.remove();
            }
        }

        ArrayList<ExpressGdtAd> gdtAds = v.gdtExpressAds;
        if (gdtAds.size() >= gdt2Num) {
            gdt2Index =gdt2Index+1;
            gdt2ErrorCount = 0;
            requestGdt2(activity);
            return;
        }

        ExpressGdtAd ad = new ExpressGdtAd();
        ad.cacheDuration = gdt2Timeout * 1000;
        ad.adId = v.id;
        ad.sourceIndex = v.price;
        boolean canRequest = CacheManager.isCanRequsetFenceng("shipin", "gdt2", v.id, v.count, v.low);
        if (!canRequest) {
            gdt2Index =gdt2Index+1;
            gdt2ErrorCount = 0;
            requestGdt2(activity);
            return;
        }
        LogUtil.log("gdt2 视频分层 request id: " + v.id + ", price: " + v.price);
        CacheManager.updateCacheInfoFenceng("shipin", 1, "gdt2", v.id);


        ad.setCallback(new IRewardAdCache() {
            @Override
            public void error(String errorMsg) {
                LogUtil.log("gdt2 视频分层 error id: " + v.id + ", price: " + v.price + " -- " + errorMsg);
                gdt2ErrorCount++;
                if (gdt2ErrorCount >= requestNum) {
                    gdt2ErrorCount = 0;
                    gdt2Index =gdt2Index+1;
                }
                requestGdt2(activity);
            }
            @Override
            public void success() {
                LogUtil.log("gdt2 视频分层 success id: " + v.id + ", price: " + v.price);
                CacheManager.updateCacheInfoFenceng("shipin", 2, "gdt2", v.id);
                if (requestNext == 1) {
                    gdt2Index =gdt2Index+1;
                    gdt2ErrorCount = 0;
                    requestGdt2(activity);
                } else {
                    gdt2Loading = false;
                }
            }
        });

        ad.logEvent("request", "");

        // The ad is passed as the SDK listener and loads under the tier id copied into adId.
        ad.expressAd = new ExpressRewardVideoAD(activity, ad.adId, ad);
        ad.expressAd.loadAD();

        gdtAds.add(ad);
    }


    /**
     * Same tier sync and pruning, for the standard GDT reward ads held in gdtRewardAds.
     */
    private void cacheGdtAds(final Activity activity, ArrayList<AdPriceBean> adIds) {
        if (!GdtManager.initialized) return;
        if (adIds.size() <= 0) return;

        AdLogger.log("--- 缓存 视频分层 ---", "gdtsize=" + gdtCaches.size() + ", adids=" + adIds.size() + ", request_num=" + requestNum);
        if (changed(gdtCaches, adIds)) {
            gdtCaches.clear();
            for (int i = 0; i < adIds.size(); i++) {
                VideoAdGroup si = new VideoAdGroup();
                si.source = "gdt";
                si.index = i;
                si.id = adIds.get(i).id;
                si.price = adIds.get(i).price;
                si.low = adIds.get(i).low;
                si.count = adIds.get(i).count;
                gdtCaches.add(si);
            }
        }

        // 检测过期广告
        for (VideoAdGroup si : gdtCaches) {
            if (si.gdtRewardAds == null) {
                si.gdtRewardAds = new ArrayList<RewardGdtAd>();
            } else {
                for (Iterator<RewardGdtAd> iterator = si.gdtRewardAds.iterator(); iterator.hasNext(); ) {
                    RewardGdtAd ad = iterator.next();
                    boolean isExpire = false;
                    if (ad.status == 1) {
                        isExpire = ad.isExpired();
                    } else if (ad.status == 2) {
                        isExpire = true;
                    }

                    if (isExpire) {
                        iterator.remove();
                    }
                }
            }
        }

        requestGdt(activity);
    }

    /**
     * Same tier walk and retry rule as requestMtg, using the gdt counters and limits.
     */
    private synchronized void requestGdt(final Activity activity) {
        if (gdtCaches.size() <= gdtIndex || gdtErrorCount >= requestNum) {
            gdtLoading = false;
            return;
        }
        gdtLoading = true;

        final VideoAdGroup v = gdtCaches.get(gdtIndex);

        // 检测过期广告
        for (Iterator<RewardGdtAd> iterator = v.gdtRewardAds.iterator(); iterator.hasNext(); ) {
            RewardGdtAd ad = iterator.next();
            boolean isExpire = false;
            if (ad.status == 1) {
                isExpire = ad.isExpired();
            } else if (ad.status == 2) {
                isExpire = true;
            }
            if(isExpire)
                iterator.remove();
        }

        ArrayList<RewardGdtAd> gdtAds = v.gdtRewardAds;
        if (gdtAds.size() >= gdtNum) {
            gdtIndex =gdtIndex+1;
            gdtErrorCount = 0;
            requestGdt(activity);
            return;
        }

        RewardGdtAd ad = new RewardGdtAd();
        ad.cacheDuration = gdtTimeout * 1000;
        ad.adId = v.id;
        ad.sourceIndex = v.price;
        boolean canRequest = CacheManager.isCanRequsetFenceng("shipin", "gdt", v.id, v.count, v.low);
        if (!canRequest) {
            gdtIndex =gdtIndex+1;
            gdtErrorCount = 0;
            requestGdt(activity);
            return;
        }
        LogUtil.log("gdt 视频分层 request id: " + v.id + ", price: " + v.price);
        CacheManager.updateCacheInfoFenceng("shipin", 1, "gdt", v.id);

        ad.setCallback(new IRewardAdCache() {
            @Override
            public void error(String errorMsg) {
                LogUtil.log("gdt 视频分层 error id: " + v.id + ", price: " + v.price + " -- " + errorMsg);
                gdtErrorCount++;
                if (gdtErrorCount >= requestNum) {
                    gdtErrorCount = 0;
                    gdtIndex =gdtIndex+1;
                }
                requestGdt(activity);
            }
            @Override
            public void success() {
                LogUtil.log("gdt 视频分层 success id: " + v.id + ", price: " + v.price);
                CacheManager.updateCacheInfoFenceng("shipin", 2, "gdt", v.id);
                if (requestNext == 1) {
                    gdtIndex =gdtIndex+1;
                    gdtErrorCount = 0;
                    requestGdt(activity);
                } else {
                    gdtLoading = false;
                }
            }
        });

        // Built with the tier id and the ad as its listener; the load starts before the request
        // event is logged.
        ad.rewardAd = new RewardVideoAD(activity, v.id, ad);
        ad.rewardAd.loadAD();
        ad.logEvent("request", "");

        gdtAds.add(ad);

    }

    /**
     * The log line runs before the initialization check, so calls made before the SDK is ready
     * still leave a trace.
     */
    private void cacheToutiaoAds(final Activity activity, ArrayList<AdPriceBean> adIds) {
        AdLogger.log("--- 缓存 视频分层 ---", "cacheToutiaoReward " + adIds.toString() + " isCanUse: " + ToutiaoManager.initialized + ", request_num=" + requestNum);

        if (!ToutiaoManager.initialized) return;
        if (adIds.size() <= 0) return;

        if (changed(toutiaoCaches, adIds)) {
            toutiaoCaches.clear();
            for (int i = 0; i < adIds.size(); i++) {
                VideoAdGroup si = new VideoAdGroup();
                si.source = "toutiao";
                si.index = i;
                si.id = adIds.get(i).id;
                si.price = adIds.get(i).price;
                si.low = adIds.get(i).low;
                si.count = adIds.get(i).count;
                toutiaoCaches.add(si);
            }
        }

        // 检测过期广告
        for (VideoAdGroup si : toutiaoCaches) {
            if (si.ttAds == null) {
                si.ttAds = new ArrayList<TtAd>();
            } else {
                for (Iterator<TtAd> iterator = si.ttAds.iterator(); iterator.hasNext(); ) {
                    TtAd ttAd = iterator.next();
                    boolean isExpire = false;
                    if (ttAd.status == 1) {
                        isExpire = ttAd.isExpired();
                    } else if (ttAd.status == 2) {
                        isExpire = true;
                    }

                    if (isExpire) {
                        iterator.remove();
                    }
                }
            }
        }

        requestToutiao(activity);
    }

    /**
     * Same tier walk and retry rule as requestMtg, using the toutiao counters. The list reference
     * is taken before pruning, and it points to the same list the pruning loop edits.
     */
    private synchronized void requestToutiao(final Activity activity) {
        if (toutiaoCaches.size() <= toutiaoIndex || toutiaoErrorCount >= requestNum) {
            toutiaoLoading = false;
            return;
        }
        toutiaoLoading = true;

        final VideoAdGroup v = toutiaoCaches.get(toutiaoIndex);

        ArrayList<TtAd> ttAds = v.ttAds;

        // 检测过期广告
        for (Iterator<TtAd> iterator = v.ttAds.iterator(); iterator.hasNext(); ) {
            TtAd ttAd = iterator.next();
            boolean isExpire = false;
            if (ttAd.status == 1) {
                isExpire = ttAd.isExpired();
            } else if (ttAd.status == 2) {
                isExpire = true;
            }
            if (isExpire) {
                iterator.remove();
            }
        }

        if (ttAds.size() >= toutiaoNum) {
            toutiaoIndex =toutiaoIndex+1;
            toutiaoErrorCount = 0;
            requestToutiao(activity);
            return;
        }

        TtAd ttAd = new TtAd();
        ttAd.cacheDuration = toutiaoTimeout * 1000;
        ttAd.adId = v.id;
        ttAd.sourceIndex = v.price;
        boolean canRequest = CacheManager.isCanRequsetFenceng("shipin", "toutiao", v.id, v.count, v.low);
        if (!canRequest) {
            toutiaoIndex =toutiaoIndex+1;
            toutiaoErrorCount = 0;
            requestToutiao(activity);
            return;
        }

        LogUtil.log("tt 视频分层 request id: " + v.id + ", price: " + v.price);
        CacheManager.updateCacheInfoFenceng("shipin", 1, "toutiao", v.id);

        ttAd.logEvent("request", "");

        ttAd.setCallback(new IRewardAdCache() {
            @Override
            public void error(String errorMsg) {
                LogUtil.log("tt 视频分层 error id: " + v.id + ", price: " + v.price + " -- " + errorMsg);
                toutiaoErrorCount++;
                if (toutiaoErrorCount >= requestNum) {
                    toutiaoErrorCount = 0;
                    toutiaoIndex =toutiaoIndex+1;
                }
                requestToutiao(activity);
            }
            @Override
            public void success() {
                LogUtil.log("tt 视频分层 success id: " + v.id + ", price: " + v.price);
                CacheManager.updateCacheInfoFenceng("shipin", 2, "toutiao", v.id);
                if (requestNext == 1) {
                    toutiaoIndex =toutiaoIndex+1;
                    toutiaoErrorCount = 0;
                    requestToutiao(activity);
                } else {
                    toutiaoLoading = false;
                }
            }
        });

        // The TtAd is the load listener; the slot asks for the tier's code id with the given
        // reward name, amount and sizes.
        ToutiaoManager.getAdManager().createAdNative(activity).loadRewardVideoAd(new AdSlot.Builder()
                        .setCodeId(v.id)
                        .setSupportDeepLink(true)
                        .setImageAcceptedSize(1080, 1920)
                        .setExpressViewAcceptedSize(500, 500)
                        .setRewardName("金币") // 奖励的名称
                        .setRewardAmount(3) // 奖励的数量
                        .setUserID("")//用户id
                        .setMediaExtra("media_extra") //附加参数
                        .setOrientation(1) //期望视频的播放方向
                        .build(),
                ttAd);

        // Added while the load is still pending, so it counts toward toutiaoNum on the next pass.
        ttAds.add(ttAd);
    }

    /**
     * 按配置缓存视频分层广告
     */
    public final synchronized void loadCache(final Activity activity) {
        AdLogger.log("--- 缓存 视频分层 ---", "开始缓存视频分层广告 cache " + toutiaoLoading + ":" + gdtLoading);
        // One pass at a time: any running chain blocks a new one.
        if (toutiaoLoading || gdtLoading || gdt2Loading || pending || kuaishouLoading || mtgLoading) return;

        JSONObject jsonObject = AdConfigManager.getConfig();
        if (jsonObject == null) return;

        JSONObject cacheConfig = jsonObject.optJSONObject("cache");
        if (cacheConfig == null) return;

        // Read before the status check, so a disabled config still changes this value for chains
        // that are running.
        requestNext = cacheConfig.optInt("request_next", 0);

        int status = cacheConfig.optInt("status", 0);
        // Only status 1 enables caching; a missing or other value returns before any tiers are
        // read.
        if (status != 1) return;

        requestNum = cacheConfig.optInt("request_num", 3);

        JSONArray configs = cacheConfig.optJSONArray("configs");
        if (configs == null || configs.length() <= 0) return;

        for (int i = 0; i < configs.length(); i++) {
            JSONObject item = configs.optJSONObject(i);
            // A config entry applies only when the device level is at least its "dev" value. A
            // missing "dev" means 100, so such entries need a level of 100 or more.
            if (DeviceUtils.getDevLevel() < item.optInt("dev", 100)) continue;
            JSONArray adIdJsonArray = null;
            JSONArray arrAd = item.optJSONArray("ads");
            if (arrAd == null || arrAd.length() <= 0) continue;

            // Only the first "shipin" entry in "ads" is used; entries without one, or with an
            // empty "ids", are skipped.
            for (int j = 0; j < arrAd.length(); j++) {
                JSONObject jsonItem = arrAd.optJSONObject(j);
                String adt = jsonItem.optString("type");
                if (adt.equals("shipin")) {
                    adIdJsonArray = jsonItem.optJSONArray("ids");
                    break;
                }
            }
            if (adIdJsonArray == null || adIdJsonArray.length() <= 0) continue;

            // Missing numeric fields parse as 0 and missing strings as empty, so the bean gets
            // default values rather than failing.
            final ArrayList<AdPriceBean> adDataList = new ArrayList<AdPriceBean>();
            for (int k = 0; k < adIdJsonArray.length(); k++) {
                AdPriceBean ab = new AdPriceBean();
                JSONObject jsonId = adIdJsonArray.optJSONObject(k);
                ab.id = jsonId.optString("id");
                ab.price = jsonId.optInt("price");
                ab.low = jsonId.optInt("low");
                ab.count = jsonId.optInt("count");
                ab.placementId = jsonId.optString("pId");
                ab.unitId = jsonId.optString("uId");
                adDataList.add(ab);
            }
            // The tiers are sorted before the index is assigned, so tier i and the si.index
            // value set from it follow this sorted order.
            AdPriceBean.sortByPrice(adDataList);

            String key = item.optString("name");
            // Names outside the five handled cases are ignored. Each handled case resets that
            // network's index and error count, so filling restarts from the first tier, then reads
            // "num" and "timeout" before syncing the groups.
            switch (key) {
                case "toutiao":
                    toutiaoIndex = 0;
                    toutiaoErrorCount = 0;
                    toutiaoNum = item.optInt("num", 1);
                    toutiaoTimeout = item.optInt("timeout", 600);
                    cacheToutiaoAds(activity, adDataList);
                    break;
                case "gdt":
                    gdtIndex = 0;
                    gdtErrorCount = 0;
                    gdtNum = item.optInt("num", 1);
                    gdtTimeout = item.optInt("timeout", 600);
                    cacheGdtAds(activity, adDataList);
                    break;
                case "gdt2":
                    gdt2Index = 0;
                    gdt2ErrorCount = 0;
                    gdt2Num = item.optInt("num", 1);
                    gdt2Timeout = item.optInt("timeout", 600);
                    cacheGdt2Ads(activity, adDataList);
                    break;
                case "kuaishou":
                    kuaishouIndex = 0;
                    kuaishouErrorCount = 0;
                    kuaishouNum = item.optInt("num", 1);
                    kuaishouTimeout = item.optInt("timeout", 600);
                    cacheKuaishouAds(activity, adDataList);
                    break;
                case "mtg":
                	mtgIndex = 0;
                	mtgErrorCount = 0;
                	mtgNum = item.optInt("num", 3);
                	mtgTimeout = item.optInt("timeout", 600);
                	cacheMtgAds(activity, adDataList);
                	break;
            }
        }

    }

    /**
     * 从缓存池中移除广告
     */
    public final void removeFromCache(Object ad) {
        if (ad == null) return;

        if (ad instanceof TtAd) {
            for (VideoAdGroup vi : toutiaoCaches) {
                if (vi.ttAds != null) {
                    vi.ttAds.remove(ad);
                }
            }
        } else if (ad instanceof RewardGdtAd) {
            for (VideoAdGroup vi : gdtCaches) {
                if (vi.gdtRewardAds != null) {
                    vi.gdtRewardAds.remove(ad);
                }
            }
        }  else if (ad instanceof ExpressGdtAd) {
            for (VideoAdGroup vi : gdt2Caches) {
                if (vi.gdtExpressAds != null) {
                    vi.gdtExpressAds.remove(ad);
                }
            }
        }  else if (ad instanceof KsAd) {
            for (VideoAdGroup vi : kuaishouCaches) {
                if (vi.ksAds != null) {
                    vi.ksAds.remove(ad);
                }
            }
        } else if (ad instanceof MtgAd) {
            for (VideoAdGroup vi : mtgCaches) {
                if (vi.mtgAds != null) {
                    vi.mtgAds.remove(ad);
                }
            }
        }
    }
}
