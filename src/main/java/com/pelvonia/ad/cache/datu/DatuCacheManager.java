/*
 * Keeps a tiered cache of large-image ads for six walks: toutiao, gdt, gdt2, kuaishou, mtg and
 * mtgmb. Each walk has its own slot list, cursor, retry counter and loading flag. cache reads the
 * remote config, builds ordered slots for each network and starts a walk that requests one ad at a
 * time. A walk retries a slot up to request_num times before moving on, and advances after a
 * success only when request_next is 1. When no walk is loading, checkCacheOver peeks the cache and
 * falls back to DatuManager.cache if nothing is ready; getCache picks the best ready item across
 * enabled platforms and removes it unless asked not to.
 */
package com.pelvonia.ad.cache.datu;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.pelvonia.ad.cache.AdCacheBase;
import com.pelvonia.ad.cache.AdCacheItem;
import com.pelvonia.ad.cache.AdPriceBean;
import com.pelvonia.ad.cache.IRewardAdCache;
import com.pelvonia.ad.cache.datu.item.GdtExpressAd;
import com.pelvonia.ad.cache.datu.item.GdtExpressAd2;
import com.pelvonia.ad.cache.datu.item.KsNativeAdapter;
import com.pelvonia.ad.cache.datu.item.KuaishouNativeAd;
import com.pelvonia.ad.cache.datu.item.MTGAdvancedAdapter;
import com.pelvonia.ad.cache.datu.item.MTGNativeAdapter;
import com.pelvonia.ad.cache.datu.item.MtgAdvancedNativeAd;
import com.pelvonia.ad.cache.datu.item.MtgNativeAd;
import com.pelvonia.ad.cache.datu.item.TtExpressAd;
import com.pelvonia.ad.datu.DatuManager;
import com.pelvonia.ad.datu.ToutiaoNativeLoader;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.CacheManager;
import com.pelvonia.ad.manager.GdtManager;
import com.pelvonia.ad.manager.KsManager;
import com.pelvonia.ad.manager.MtgManager;
import com.pelvonia.ad.manager.ToutiaoManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.tools.AppContext;
import com.pelvonia.ad.tools.DeviceUtils;
import com.pelvonia.ad.tools.DisplayUtil;
import com.pelvonia.ad.tools.LogUtil;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsScene;
import com.mbridge.msdk.out.MBMultiStateEnum;
import com.mbridge.msdk.out.MBNativeAdvancedHandler;
import com.mbridge.msdk.out.MBNativeHandler;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.express2.NativeExpressAD2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * There is one shared instance, and all walk state lives in its fields. A new round on a network
 * therefore reuses that network's cursor, retry counter and loading flag instead of getting fresh
 * ones.
 */
public class DatuCacheManager {
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static DatuCacheManager instance;
    /**
     * Log tag passed to AdLogger by the per-network prepare methods and by cache.
     */
    public static final String TAG = "--- 大图分层 缓存 ---";
    /**
     * One slot per configured gdt tier, in the order AdPriceBean.sortByPrice left the ids, and
     * each slot owns its list of cached items. The other five lists follow the same pattern for
     * their networks.
     */
    private final ArrayList<DatuAdCache> gdtList = new ArrayList<>();
    private final ArrayList<DatuAdCache> gdt2List = new ArrayList<>();
    private final ArrayList<DatuAdCache> ttList = new ArrayList<>();
    private final ArrayList<DatuAdCache> ksList = new ArrayList<>();
    private final ArrayList<DatuAdCache> mtgList = new ArrayList<>();
    private final ArrayList<DatuAdCache> mtgmbList = new ArrayList<>();
    /**
     * Attempts allowed on one slot before its walk moves to the next slot; cache overwrites it
     * from cache.request_num on each accepted call. With a value of 0 or less, the walk condition
     * fails on the first step and every walk ends without sending a request.
     */
    private int request_num = 3;
    //mintegral原生大图
    private boolean mtgLoading = false;
    /**
     * Multiplied by 1000 into each new item's cacheDuration, so the default 600 becomes 600000;
     * cache replaces it from the entry's timeout field.
     */
    private int mtgTimeout = 600; //缓存有效期秒
    /**
     * Number of items one mtg slot may hold, outstanding requests included, before the walk skips
     * that slot; taken from the entry's num field, default 3.
     */
    private int mtgCacheNum = 3;
    /**
     * Position in mtgList of the slot the mtg walk is filling; cache sets it back to 0 before each
     * new mtg walk.
     */
    private int curMtgIndex = 0;
    /**
     * Counts failed attempts on the current mtg slot; when it reaches request_num it returns to 0
     * and curMtgIndex advances by one.
     */
    private int curMtgReqNum = 0; // 同一广告位重试次数
    //mintegral原生大图 mtgmb
    private boolean mtgmbLoading = false;
    private int mtgmbTimeout = 600; //缓存有效期秒
    /**
     * Capacity per mtgmb slot, read from the mtgmb entry's num field.
     */
    private int mtgmbCacheNum = 3;
    /**
     * Cursor into mtgmbList, reset to 0 by cache before each mtgmb walk.
     */
    private int curMtgmbIndex = 0;
    private int curMtgmbReqNum = 0; // 同一广告位重试次数

    /**
     * Per-slot capacities for the gdt, gdt2, toutiao and kuaishou walks; each is overwritten from
     * its entry's num field, with default 3.
     */
    private int gdtCacheNum = 3;
    private int gdt2CacheNum = 3;
    private int ttCacheNum = 3;
    private int ksCacheNum = 3;
    /**
     * Per-network lifetimes, multiplied by 1000 into each item's cacheDuration and overwritten
     * from the entry's timeout field.
     */
    private int gdtTimeout = 600; //缓存有效期秒
    private int gdt2Timeout = 600; //缓存有效期秒
    private int ttTimeout = 600; //缓存有效期秒
    private int ksTimeout = 600; //缓存有效期秒
    /**
     * A value of 1 makes a success move on to the next slot and keep walking; any other value
     * stops the walk after its first success. It is read from cache.request_next with default 0,
     * before the status check.
     */
    private int request_next = 0;
    /**
     * Gates cache together with the other five flags; a walk sets its flag on every step and
     * clears it when the walk ends or stops after a success.
     */
    private boolean ttLoading = false;
    private boolean gdtLoading = false;
    private boolean gdt2Loading = false;
    private boolean ksLoading = false;
    /**
     * Cursors and retry counters for the gdt, gdt2, toutiao and kuaishou walks, each reset to 0 by
     * cache before its walk starts.
     */
    private int curGdtIndex = 0;
    private int curGdtReqNum = 0; // 同一广告位重试次数
    private int curGdt2Index = 0;
    private int curGdt2ReqNum = 0; // 同一广告位重试次数
    private int curTtIndex = 0;
    private int curTtReqNum = 0;
    private int curKsIndex = 0;
    private int curKsReqNum = 0;

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private DatuCacheManager() {
    }

    /**
     * The second null check, made under the class lock, stops a caller that waited on the lock
     * from building another instance after an earlier caller already built one.
     */
    public static DatuCacheManager getInstance() {
        if (instance == null)
            synchronized (DatuCacheManager.class) {
                if (instance == null)
                    instance = new DatuCacheManager();
            }
        return instance;
    }

    /**
     * Prepares the gdt slots and starts the walk. It returns without a request, leaving gdtLoading
     * false, when the gdt SDK is not initialized or no ids were configured.
     */
    private void cacheGdt(Activity context, ArrayList<AdPriceBean> adids) {
        if (!GdtManager.initialized)
            return;
        if (adids != null && adids.size() > 0) {
            AdLogger.log(TAG, "gdtsize=" + gdtList.size() + ", adids=" + adids.size() + ", request_num=" + request_num);
            // Slots are rebuilt only when the config's tiers changed. Otherwise the existing slots
            // keep their cached ads.
            if (AdCacheBase.changed(gdtList, adids)) {
                // Clearing discards the old slots together with every item they had cached.
                gdtList.clear();
                for (int i = 0; i < adids.size(); i++) {
                    // Slot i mirrors adids[i]: id, price, low and count are copied, and index
                    // records its place in the sorted order.
                    DatuAdCache adCache = new DatuAdCache();
                    adCache.source = "gdt";
                    adCache.index = i;
                    adCache.id = adids.get(i).id;
                    adCache.price = adids.get(i).price;
                    adCache.low = adids.get(i).low;
                    adCache.count = adids.get(i).count;
                    gdtList.add(adCache);
                }
            }
            for (DatuAdCache adCache : gdtList) {
                // cacheGdtAd iterates this list with no null check, so every slot must have a list
                // before the walk starts; a new empty list needs no pruning, hence the continue.
                if (adCache.gdtAds == null) {
                    adCache.gdtAds = new ArrayList<>();
                    continue;
                }
                Iterator<GdtExpressAd> it = adCache.gdtAds.iterator();
                while (it.hasNext()) {
                    GdtExpressAd next = it.next();
                    // Pruning rule used throughout: an item with state 1 is dropped once it has
                    // expired, an item with state 2 is always dropped, and any other state is
                    // kept.
                    if (next.state == 1 ? next.isExpired() : next.state == 2) {
                        it.remove();
                    }
                }
            }
            // The walk starts at curGdtIndex, which cache reset to 0 just before calling this
            // method.
            cacheGdtAd(context);
        }
    }

    /**
     * Same preparation as cacheGdt for the gdt2 slots, whose items are kept in gdtFeedAds.
     */
    private void cacheGdt2(Activity context, ArrayList<AdPriceBean> adids) {
        if (!GdtManager.initialized)
            return;
        if (adids != null && adids.size() > 0) {
            AdLogger.log(TAG, "gdt2size=" + gdt2List.size() + ", adids=" + adids.size() + ", request_num=" + request_num);
            if (AdCacheBase.changed(gdt2List, adids)) {
                gdt2List.clear();
                for (int i = 0; i < adids.size(); i++) {
                    DatuAdCache adCache = new DatuAdCache();
                    // The gdt2 slots carry the source string "gdt", the same as the gdt slots.
                    adCache.source = "gdt";
                    adCache.index = i;
                    adCache.id = adids.get(i).id;
                    adCache.price = adids.get(i).price;
                    adCache.low = adids.get(i).low;
                    adCache.count = adids.get(i).count;
                    gdt2List.add(adCache);
                }
            }
            // Makes sure each slot has a gdtFeedAds list and prunes the lists that already exist,
            // before cacheGdt2Ad reads them.
            for (DatuAdCache adCache : gdt2List) {
                if (adCache.gdtFeedAds == null) {
                    adCache.gdtFeedAds = new ArrayList<>();
                    continue;
                }
                Iterator<GdtExpressAd2> it = adCache.gdtFeedAds.iterator();
                while (it.hasNext()) {
                    GdtExpressAd2 next = it.next();
                    if (next.state == 1 ? next.isExpired() : next.state == 2) {
                        it.remove();
                    }
                }
            }
            cacheGdt2Ad(context);
        }
    }

    /**
     * Makes one step of the gdt2 walk: it sends one load for the current slot, moves the cursor
     * and calls itself again, or ends the walk. Load results come back through the item's
     * callback, which calls this method again. The walk is therefore a chain of calls, not a loop.
     */
    private synchronized void cacheGdt2Ad(Activity context) {
        // The walk ends when the cursor passes the last slot. The retry count is reset every time
        // it reaches request_num, so the second test only ends the walk when request_num is 0 or
        // less.
        if (gdt2List.size() > curGdt2Index && curGdt2ReqNum < request_num) {
            gdt2Loading = true;
            DatuAdCache adCache = gdt2List.get(curGdt2Index);
            Iterator<GdtExpressAd2> it = adCache.gdtFeedAds.iterator();
            while (it.hasNext()) {
                GdtExpressAd2 next = it.next();
                // The slot is pruned again before the size check, so items that expired or reached
                // state 2 since the last pass free their places.
                if (next.state == 1 ? next.isExpired() : next.state == 2) {
                    it.remove();
                }
            }
            ArrayList<GdtExpressAd2> gdtAds = adCache.gdtFeedAds;
            // Example with gdt2CacheNum 3: a slot holding two ready items and one outstanding
            // request has size 3, so it is skipped without a request and the walk moves to the
            // next slot.
            if (gdtAds.size() < gdt2CacheNum) {

                // The item is built before the gate check, and if the gate refuses, it is dropped
                // unused.
                GdtExpressAd2 gdtExpressAd2 = new GdtExpressAd2();
                gdtExpressAd2.cacheDuration = gdt2Timeout * 1000;
                gdtExpressAd2.adId = adCache.id;
                // Every item gets its slot's price as priority, so items in the same slot share
                // one priority and getGdt2One in effect ranks slots.
                gdtExpressAd2.priority = adCache.price;
                // CacheManager decides from the slot's count and low whether this tier may be
                // requested now. A refusal skips the slot and resets the retry count, exactly as a
                // full slot does.
                if (!CacheManager.isCanRequsetFenceng("datu", "gdt2", adCache.id, adCache.count, adCache.low)) {
                    curGdt2Index++;
                    curGdt2ReqNum = 0;
                    cacheGdt2Ad(context);
                    return;
                }
                LogUtil.log("gdt2 大图分层 request id: " + adCache.id + ", price: " + adCache.price);
                // Status 1 is recorded when a request goes out, and status 2 in success, both
                // keyed by "datu", the network key and the slot id.
                CacheManager.updateCacheInfoFenceng("datu", 1, "gdt2", adCache.id);
                gdtExpressAd2.callback = new IRewardAdCache() {
                    @Override
                    public void error(String msg) {
                        LogUtil.log("gdt2 大图分层缓存 error " + adCache.id + ", price: " + adCache.price + " -- " + msg);
                        // Example with request_num 3: the first and second failures retry the same
                        // slot, and the third sets the count back to 0 and moves to the next slot.
                        curGdt2ReqNum++;
                        if (curGdt2ReqNum >= request_num) {
                            curGdt2ReqNum = 0;
                            curGdt2Index++;
                        }
                        cacheGdt2Ad(context);
                    }

                    @Override
                    public void success() {
                        LogUtil.log("gdt2 大图分层缓存 success " + adCache.id + ", price: " + adCache.price);
                        CacheManager.updateCacheInfoFenceng("datu", 2, "gdt2", adCache.id);
                        // With request_next 1, a success moves straight to the next slot even if
                        // this slot is still below gdt2CacheNum. Otherwise the walk stops here,
                        // and this path does not call checkCacheOver.
                        if (request_next == 1) {
                            curGdt2Index++;
                            curGdt2ReqNum = 0;
                            cacheGdt2Ad(context);
                        } else {
                            gdt2Loading = false;
                        }
                    }
                };
                // The request event is reported before the load starts, so every load has a
                // matching request report.
                gdtExpressAd2.reportEvent("request", "");
                // gdtExpressAd2 is the listener handed to the SDK for this load.
                NativeExpressAD2 nativeExpressAD = new NativeExpressAD2(context, adCache.id, gdtExpressAd2);
                // Width comes from CacheManager.getDatuWidth, and the height wraps the content.
                nativeExpressAD.setAdSize(CacheManager.getDatuWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                nativeExpressAD.setVideoOption2(com.pelvonia.ad.datu.GdtExpressLoader2.buildVideoOption());
                // Asks for one ad per request.
                nativeExpressAD.loadAd(1);
                // The item joins the slot list as soon as its load starts, so it counts toward
                // gdt2CacheNum while its result is outstanding.
                gdtAds.add(gdtExpressAd2);
            } else {
                // The slot is full, so the walk moves to the next slot with a fresh retry count.
                curGdt2Index++;
                curGdt2ReqNum = 0;
                cacheGdt2Ad(context);
            }
        } else {
            // Clears the flag before checkCacheOver, which only acts once every walk's flag is
            // clear.
            gdt2Loading = false;
            checkCacheOver(context);
        }
    }

    /**
     * Same walk as cacheGdt2Ad, over gdtList with items in gdtAds, loaded through NativeExpressAD
     * instead of NativeExpressAD2.
     */
    private synchronized void cacheGdtAd(final Activity context) {
        if (gdtList.size() > curGdtIndex && curGdtReqNum < request_num) {
            gdtLoading = true;
            DatuAdCache adCache = gdtList.get(curGdtIndex);
            Iterator<GdtExpressAd> it = adCache.gdtAds.iterator();
            while (it.hasNext()) {
                GdtExpressAd next = it.next();
                if (next.state == 1 ? next.isExpired() : next.state == 2) {
                    it.remove();
                }
            }
            ArrayList<GdtExpressAd> gdtAds = adCache.gdtAds;
            // Outstanding requests count toward gdtCacheNum here as well, because each item is
            // added right after its load starts.
            if (gdtAds.size() < gdtCacheNum) {
                GdtExpressAd gdtExpressAd = new GdtExpressAd();
                gdtExpressAd.cacheDuration = gdtTimeout * 1000;
                gdtExpressAd.adId = adCache.id;
                gdtExpressAd.priority = adCache.price;
                // A refusal from the gate skips this tier without using up any of its retries.
                if (!CacheManager.isCanRequsetFenceng("datu", "gdt", adCache.id, adCache.count, adCache.low)) {
                    curGdtIndex++;
                    curGdtReqNum = 0;
                    cacheGdtAd(context);
                    return;
                }
                LogUtil.log("gdt 大图分层 request id: " + adCache.id + ", price: " + adCache.price);
                CacheManager.updateCacheInfoFenceng("datu", 1, "gdt", adCache.id);
                gdtExpressAd.callback = new IRewardAdCache() {
                    @Override
                    public void error(String msg) {
                        LogUtil.log("gdt 大图分层缓存 error " + adCache.id + ", price: " + adCache.price + " -- " + msg);
                        curGdtReqNum++;
                        if (curGdtReqNum >= request_num) {
                            curGdtReqNum = 0;
                            curGdtIndex++;
                        }
                        cacheGdtAd(context);
                    }

                    @Override
                    public void success() {
                        LogUtil.log("gdt 大图分层缓存 success " + adCache.id + ", price: " + adCache.price);
                        CacheManager.updateCacheInfoFenceng("datu", 2, "gdt", adCache.id);
                        // With request_next not 1, the walk stops after this success with
                        // gdtLoading cleared; the next call to cache restarts it from slot 0.
                        if (request_next == 1) {
                            curGdtIndex++;
                            curGdtReqNum = 0;
                            cacheGdtAd(context);
                        } else {
                            gdtLoading = false;
                        }
                    }
                };
                gdtExpressAd.reportEvent("request", "");
                // Size the SDK gets: the configured width and a height that wraps the content.
                ADSize adSize = new ADSize(CacheManager.getDatuWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                NativeExpressAD nativeExpressAD = new NativeExpressAD(context, adSize, adCache.id, gdtExpressAd);
                // Uses the same video play policy as GdtExpressLoader.
                nativeExpressAD.setVideoPlayPolicy(com.pelvonia.ad.datu.GdtExpressLoader.getVideoPlayPolicy());
                // Requests one ad; gdtExpressAd, passed to the constructor above, is the listener.
                nativeExpressAD.loadAD(1);
                gdtAds.add(gdtExpressAd);
            } else {
                curGdtIndex++;
                curGdtReqNum = 0;
                cacheGdtAd(context);
            }
        } else {
            gdtLoading = false;
            checkCacheOver(context);
        }
    }

    /**
     * Prepares the kuaishou slots and starts their walk; it returns without a request when the
     * kuaishou SDK is not initialized or no ids were configured.
     */
    private void cacheKs(Activity context, ArrayList<AdPriceBean> adids) {
        if (!KsManager.initialized)
            return;
        if (adids != null && adids.size() > 0) {
            AdLogger.log(TAG, "kssize=" + ksList.size() + ", adids=" + adids.size() + ", request_num=" + request_num);
            if (AdCacheBase.changed(ksList, adids)) {
                ksList.clear();
                for (int i = 0; i < adids.size(); i++) {
                    DatuAdCache adCache = new DatuAdCache();
                    // The kuaishou slots are tagged with the source string "kuaishou".
                    adCache.source = "kuaishou";
                    adCache.index = i;
                    adCache.id = adids.get(i).id;
                    adCache.price = adids.get(i).price;
                    adCache.low = adids.get(i).low;
                    adCache.count = adids.get(i).count;
                    ksList.add(adCache);
                }
            }
            for (DatuAdCache adCache : ksList) {
                if (adCache.ksAds == null) {
                    adCache.ksAds = new ArrayList<>();
                    continue;
                }
                Iterator<KuaishouNativeAd> it = adCache.ksAds.iterator();
                while (it.hasNext()) {
                    KuaishouNativeAd next = it.next();
                    if (next.state == 1 ? next.isExpired() : next.state == 2) {
                        it.remove();
                    }
                }
            }
            cacheKsAd(context);
        }
    }

    /**
     * Same walk as cacheGdtAd for the kuaishou slots. The loader is built from the slot id parsed
     * as a long rather than from the Activity.
     */
    private synchronized void cacheKsAd(Activity context) {
        if (ksList.size() > curKsIndex && curKsReqNum < request_num) {
            ksLoading = true;
            DatuAdCache adCache = ksList.get(curKsIndex);
            Iterator<KuaishouNativeAd> it = adCache.ksAds.iterator();
            while (it.hasNext()) {
                KuaishouNativeAd next = it.next();
                if (next.state == 1 ? next.isExpired() : next.state == 2) {
                    it.remove();
                }
            }
            ArrayList<KuaishouNativeAd> ksAds = adCache.ksAds;
            // Capacity check against ksCacheNum, which counts items that are already loaded and
            // ones still in flight.
            if (ksAds.size() < ksCacheNum) {

                KuaishouNativeAd ksNativeAd = new KuaishouNativeAd();
                ksNativeAd.cacheDuration = ksTimeout * 1000;
                ksNativeAd.adId = adCache.id;
                ksNativeAd.priority = adCache.price;
                // The gate is keyed "kuaishou", the same key used by the status updates below.
                if (!CacheManager.isCanRequsetFenceng("datu", "kuaishou", adCache.id, adCache.count, adCache.low)) {
                    curKsIndex++;
                    curKsReqNum = 0;
                    cacheKsAd(context);
                    return;
                }
                LogUtil.log("kuaishou 大图分层 request id: " + adCache.id + ", price: " + adCache.price);
                CacheManager.updateCacheInfoFenceng("datu", 1, "kuaishou", adCache.id);
                ksNativeAd.callback = new IRewardAdCache() {
                    @Override
                    public void error(String msg) {
                        LogUtil.log("kuaishou 大图分层缓存 error " + adCache.id + ", price: " + adCache.price + " -- " + msg);
                        curKsReqNum++;
                        if (curKsReqNum >= request_num) {
                            curKsReqNum = 0;
                            curKsIndex++;
                        }
                        cacheKsAd(context);
                    }

                    @Override
                    public void success() {
                        LogUtil.log("kuaishou 大图分层缓存 success " + adCache.id + ", price: " + adCache.price);
                        CacheManager.updateCacheInfoFenceng("datu", 2, "kuaishou", adCache.id);
                        if (request_next == 1) {
                            curKsIndex++;
                            curKsReqNum = 0;
                            cacheKsAd(context);
                        } else {
                            ksLoading = false;
                        }
                    }
                };
                // Reported through AdReporter directly, with the slot id and the network key,
                // before the id is parsed.
                AdReporter.report("request", "", ksNativeAd.adId, "kuaishou");
                // Kuaishou slot ids must parse as a long. Anything else fails as a load error
                // would, so the tier is retried, then passed over, and ksLoading clears at the end.
                KsScene scene;
                try {
                    // adNum(1) asks for one ad. Example: the id "123" parses to 123L, while an id
                    // such as "abc" ends in the catch.
                    scene = new KsScene.Builder(Long.parseLong(ksNativeAd.adId)).adNum(1).build();
                } catch (NumberFormatException e) {
                    // The item is never added to ksAds on this path, so a bad id does not take a
                    // place counted against ksCacheNum.
                    new KsNativeAdapter(ksNativeAd).onError(0, e.getMessage());
                    return;
                }
                // A fresh KsNativeAdapter wraps the item and serves as the listener for this load.
                KsAdSDK.getLoadManager().loadNativeAd(scene, new KsNativeAdapter(ksNativeAd));
                ksAds.add(ksNativeAd);
            } else {
                curKsIndex++;
                curKsReqNum = 0;
                cacheKsAd(context);
            }
        } else {
            ksLoading = false;
            checkCacheOver(context);
        }
    }

    /**
     * Prepares the mtg slots from pId and uId pairs and starts their walk; it returns at once when
     * the mtg SDK is not initialized or no ids were configured.
     */
    private void cacheMtg(Activity context, ArrayList<AdPriceBean> adids) {
        if (!MtgManager.initialized)
            return;
        if (adids != null && adids.size() > 0) {
            AdLogger.log(TAG, "mtg size=" + mtgList.size() + ", adids=" + adids.size() + ", request_num=" + request_num);
            if (AdCacheBase.changed(mtgList, adids)) {
                mtgList.clear();
                for (int i = 0; i < adids.size(); i++) {
                    DatuAdCache adCache = new DatuAdCache();
                    adCache.source = "mtg";
                    adCache.index = i;
                    // mtg tiers are addressed by pId and uId; the slot id used for gating and
                    // logging joins them, so pId "p" with uId "u" gives "p:u".
                    adCache.placementId = adids.get(i).placementId;
                    adCache.unitId = adids.get(i).unitId;
                    adCache.id = adids.get(i).placementId + ":" + adids.get(i).unitId;
                    adCache.price = adids.get(i).price;
                    adCache.low = adids.get(i).low;
                    adCache.count = adids.get(i).count;
                    mtgList.add(adCache);
                }
            }
            for (DatuAdCache adCache : mtgList) {
                if (adCache.mtgAds == null) {
                    adCache.mtgAds = new ArrayList<>();
                    continue;
                }
                Iterator<MtgNativeAd> it = adCache.mtgAds.iterator();
                while (it.hasNext()) {
                    MtgNativeAd next = it.next();
                    if (next.state == 1 ? next.isExpired() : next.state == 2) {
                        it.remove();
                    }
                }
            }
            cacheMtgAd(context);
        }
    }

    /**
     * Same walk as cacheGdtAd for mtgList. Each item owns an MBNativeHandler that is created for
     * its request.
     */
    private synchronized void cacheMtgAd(Activity context) {
        if (mtgList.size() > curMtgIndex && curMtgReqNum < request_num) {
            mtgLoading = true;
            DatuAdCache adCache = mtgList.get(curMtgIndex);
            Iterator<MtgNativeAd> it = adCache.mtgAds.iterator();
            while (it.hasNext()) {
                MtgNativeAd next = it.next();
                if (next.state == 1 ? next.isExpired() : next.state == 2) {
                    it.remove();
                }
            }
            ArrayList<MtgNativeAd> mtgAds = adCache.mtgAds;
            if (mtgAds.size() < mtgCacheNum) {

                // The item is built with the slot's placement and unit, and its adId repeats the
                // joined "placement:unit" form of the slot id.
                MtgNativeAd mtgNativeAd = new MtgNativeAd(adCache.placementId, adCache.unitId);
                mtgNativeAd.cacheDuration = mtgTimeout * 1000;
                mtgNativeAd.adId = adCache.placementId + ":" + adCache.unitId;
                mtgNativeAd.priority = adCache.price;
                if (!CacheManager.isCanRequsetFenceng("datu", "mtg", adCache.id, adCache.count, adCache.low)) {
                    curMtgIndex++;
                    curMtgReqNum = 0;
                    cacheMtgAd(context);
                    return;
                }
                LogUtil.log("mtg 大图分层 request id: " + adCache.id + ", price: " + adCache.price);
                CacheManager.updateCacheInfoFenceng("datu", 1, "mtg", adCache.id);
                mtgNativeAd.callback = new IRewardAdCache() {
                    @Override
                    public void error(String msg) {
                        LogUtil.log("mtg 大图分层缓存 error " + adCache.id + ", price: " + adCache.price + " -- " + msg);
                        curMtgReqNum++;
                        if (curMtgReqNum >= request_num) {
                            curMtgReqNum = 0;
                            curMtgIndex++;
                        }
                        cacheMtgAd(context);
                    }

                    @Override
                    public void success() {
                        LogUtil.log("mtg 大图分层缓存 success " + adCache.id + ", price: " + adCache.price);
                        CacheManager.updateCacheInfoFenceng("datu", 2, "mtg", adCache.id);
                        if (request_next == 1) {
                            curMtgIndex++;
                            curMtgReqNum = 0;
                            cacheMtgAd(context);
                        } else {
                            mtgLoading = false;
                        }
                    }
                };
                // Reports with the item's cacheKey rather than its adId.
                AdReporter.report("request", "", mtgNativeAd.cacheKey, "mtg");
                // Starts from the SDK's default properties for this placement and unit, then sets
                // ad_num to ask for one ad.
                Map<String, Object> nativeProperties = MBNativeHandler.getNativeProperties(mtgNativeAd.placementId, mtgNativeAd.unitId);
                nativeProperties.put("ad_num", 1);
                // The handler is stored on the item, and an MTGNativeAdapter wrapping the item
                // listens to it.
                mtgNativeAd.nativeHandler = new MBNativeHandler(nativeProperties, context);
                mtgNativeAd.nativeHandler.setAdListener(new MTGNativeAdapter(mtgNativeAd));
                mtgNativeAd.nativeHandler.load();
                // Added after load() is called, so the request counts toward mtgCacheNum while it
                // is in flight.
                mtgAds.add(mtgNativeAd);
            } else {
                curMtgIndex++;
                curMtgReqNum = 0;
                cacheMtgAd(context);
            }
        } else {
            mtgLoading = false;
            checkCacheOver(context);
        }
    }

    /**
     * Same preparation as cacheMtg for mtgmbList, whose items are kept in mtgAdvancedAds.
     */
    private void cacheMtgmb(Activity context, ArrayList<AdPriceBean> adids) {
        if (!MtgManager.initialized)
            return;
        if (adids != null && adids.size() > 0) {
            AdLogger.log(TAG, "mtgmb size=" + mtgList.size() + ", adids=" + adids.size() + ", request_num=" + request_num);
            if (AdCacheBase.changed(mtgmbList, adids)) {
                mtgmbList.clear();
                for (int i = 0; i < adids.size(); i++) {
                    DatuAdCache adCache = new DatuAdCache();
                    // The mtgmb slots use the source string "mtg", the same as the mtg slots.
                    adCache.source = "mtg";
                    adCache.index = i;
                    adCache.placementId = adids.get(i).placementId;
                    adCache.unitId = adids.get(i).unitId;
                    adCache.id = adids.get(i).placementId + ":" + adids.get(i).unitId;
                    adCache.price = adids.get(i).price;
                    adCache.low = adids.get(i).low;
                    adCache.count = adids.get(i).count;
                    mtgmbList.add(adCache);
                }
            }
            // Makes sure each slot has an mtgAdvancedAds list and prunes the lists that already
            // exist, before cacheMtgmbAd reads them.
            for (DatuAdCache adCache : mtgmbList) {
                if (adCache.mtgAdvancedAds == null) {
                    adCache.mtgAdvancedAds = new ArrayList<>();
                    continue;
                }
                Iterator<MtgAdvancedNativeAd> it = adCache.mtgAdvancedAds.iterator();
                while (it.hasNext()) {
                    MtgAdvancedNativeAd next = it.next();
                    if (next.state == 1 ? next.isExpired() : next.state == 2) {
                        it.remove();
                    }
                }
            }
            cacheMtgmbAd(context);
        }
    }

    /**
     * Same walk as cacheMtgAd for mtgmbList. Each item owns an MBNativeAdvancedHandler, which is
     * sized and styled before it loads.
     */
    private synchronized void cacheMtgmbAd(Activity context) {
        if (mtgmbList.size() > curMtgmbIndex && curMtgmbReqNum < request_num) {
            mtgmbLoading = true;
            DatuAdCache adCache = mtgmbList.get(curMtgmbIndex);
            Iterator<MtgAdvancedNativeAd> it = adCache.mtgAdvancedAds.iterator();
            while (it.hasNext()) {
                MtgAdvancedNativeAd next = it.next();
                if (next.state == 1 ? next.isExpired() : next.state == 2) {
                    it.remove();
                }
            }
            ArrayList<MtgAdvancedNativeAd> mtgAdvancedAds = adCache.mtgAdvancedAds;
            if (mtgAdvancedAds.size() < mtgmbCacheNum) {

                MtgAdvancedNativeAd mtgAdvancedNative = new MtgAdvancedNativeAd(adCache.placementId, adCache.unitId);
                mtgAdvancedNative.cacheDuration = mtgmbTimeout * 1000;
                mtgAdvancedNative.adId = adCache.placementId + ":" + adCache.unitId;
                mtgAdvancedNative.priority = adCache.price;
                // The gate and the status calls use the network key "mtg", the same key the mtg
                // walk uses for its own slots.
                if (!CacheManager.isCanRequsetFenceng("datu", "mtg", adCache.id, adCache.count, adCache.low)) {
                    curMtgmbIndex++;
                    curMtgmbReqNum = 0;
                    cacheMtgmbAd(context);
                    return;
                }
                LogUtil.log("mtgmb 大图分层 request id: " + adCache.id + ", price: " + adCache.price);
                CacheManager.updateCacheInfoFenceng("datu", 1, "mtg", adCache.id);
                mtgAdvancedNative.callback = new IRewardAdCache() {
                    @Override
                    public void error(String msg) {
                        LogUtil.log("mtgmb 大图分层缓存 error " + adCache.id + ", price: " + adCache.price + " -- " + msg);
                        curMtgmbReqNum++;
                        if (curMtgmbReqNum >= request_num) {
                            curMtgmbReqNum = 0;
                            curMtgmbIndex++;
                        }
                        cacheMtgmbAd(context);
                    }

                    @Override
                    public void success() {
                        LogUtil.log("mtgmb 大图分层缓存 success " + adCache.id + ", price: " + adCache.price);
                        CacheManager.updateCacheInfoFenceng("datu", 2, "mtg", adCache.id);
                        if (request_next == 1) {
                            curMtgmbIndex++;
                            curMtgmbReqNum = 0;
                            cacheMtgmbAd(context);
                        } else {
                            mtgmbLoading = false;
                        }
                    }
                };
                // Any exception raised while the handler is built, styled or loaded is printed and
                // swallowed, and the item is still added to the list after this block.
                try {
                    AdReporter.report("request", "", mtgAdvancedNative.cacheKey, "mtg");
                    mtgAdvancedNative.advancedHandler = new MBNativeAdvancedHandler(context, mtgAdvancedNative.placementId, mtgAdvancedNative.unitId);
                    // The height is two thirds of the pixel width, using integer division: 600 px
                    // gives 400 px, and 601 px also gives 400.
                    int width = DisplayUtil.dpToPx(CacheManager.getDatuWidth());
                    mtgAdvancedNative.advancedHandler.setNativeViewSize(width, width * 2 / 3);
                    mtgAdvancedNative.advancedHandler.setCloseButtonState(MBMultiStateEnum.positive);
                    mtgAdvancedNative.advancedHandler.setPlayMuteState(1);
                    // auto start play when the loop playing
                    mtgAdvancedNative.advancedHandler.autoLoopPlay(3);
                    // A fixed style literal, parsed on every request. The title gets padding, a
                    // background, a font size and a colour, and the media content gets left
                    // padding. A malformed literal would throw into the catch below.
                    JSONObject jsonObject = new JSONObject("{\"list\": [{\n\"target\": \"title\",\n\"values\": {\n\"paddingLeft\": 15,\"backgroundColor\": \"yellow\",\n                    \"fontSize\": 15,\n                    \"color\": \"red\"\n                  }\n              },{\n                  \"target\": \"mediaContent\",\n\n                  \"values\": {\n                      \"paddingLeft\": 60\n                  }\n              }]\n            }");
                    mtgAdvancedNative.advancedHandler.setViewElementStyle(jsonObject);
                    // The ad view is taken from the handler and stored on the item before the load
                    // starts.
                    mtgAdvancedNative.adView = mtgAdvancedNative.advancedHandler.getAdViewGroup();
                    // MTGAdvancedAdapter wraps the item as the handler's listener, and is attached
                    // just before load().
                    mtgAdvancedNative.advancedHandler.setAdListener(new MTGAdvancedAdapter(mtgAdvancedNative));
                    mtgAdvancedNative.advancedHandler.load();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mtgAdvancedAds.add(mtgAdvancedNative);
            } else {
                curMtgmbIndex++;
                curMtgmbReqNum = 0;
                cacheMtgmbAd(context);
            }
        } else {
            mtgmbLoading = false;
            checkCacheOver(context);
        }
    }

    /**
     * Same preparation for the toutiao slots. It logs adids before any check and has no null test,
     * and its only caller, cache, always passes a list it has built.
     */
    private void cacheTt(final Activity context, ArrayList<AdPriceBean> adids) {
        AdLogger.log(TAG, "cacheToutiaoChaping " + adids.toString() + " isCanUse: " + ToutiaoManager.initialized + ", request_num=" + request_num);
        if (!ToutiaoManager.initialized)
            return;
        if (adids.size() <= 0)
            return;
        if (AdCacheBase.changed(ttList, adids)) { //初始化tt
            ttList.clear();
            for (int i = 0; i < adids.size(); i++) {
                DatuAdCache adCache = new DatuAdCache();
                adCache.source = "toutiao";
                adCache.index = i;
                adCache.id = adids.get(i).id;
                adCache.price = adids.get(i).price;
                adCache.low = adids.get(i).low;
                adCache.count = adids.get(i).count;
                ttList.add(adCache);
            }
        }
        // Gives each slot a ttAds list before cacheTtAd reads it, and prunes the lists that
        // already exist.
        for (DatuAdCache adCache : ttList) {
            if (adCache.ttAds == null) {
                adCache.ttAds = new ArrayList<>();
                continue;
            }
            Iterator<TtExpressAd> it = adCache.ttAds.iterator();
            while (it.hasNext()) {
                TtExpressAd next = it.next();
                if (next.state == 1 ? next.isExpired() : next.state == 2) {
                    it.remove();
                }
            }
        }
        cacheTtAd(context);
    }

    /**
     * Same walk as cacheGdtAd for ttList. The load goes through the toutiao ad manager on the
     * application context.
     */
    private synchronized void cacheTtAd(final Activity context) {
        if (ttList.size() > curTtIndex && curTtReqNum < request_num) {
            ttLoading = true;
            DatuAdCache adCache = ttList.get(curTtIndex);
            ArrayList<TtExpressAd> ttAds = adCache.ttAds;
            Iterator<TtExpressAd> it = adCache.ttAds.iterator();
            while (it.hasNext()) {
                TtExpressAd next = it.next();
                if (next.state == 1 ? next.isExpired() : next.state == 2) {
                    it.remove();
                }
            }
            if (ttAds.size() < ttCacheNum) { //是否需要请求一条广告
                TtExpressAd ttAd = new TtExpressAd();
                ttAd.cacheDuration = ttTimeout * 1000;
                ttAd.adId = adCache.id;
                ttAd.priority = adCache.price;
                // The gate is keyed "toutiao", matching the status updates below.
                if (!CacheManager.isCanRequsetFenceng("datu", "toutiao", adCache.id, adCache.count, adCache.low)) {
                    curTtIndex++;
                    curTtReqNum = 0;
                    cacheTtAd(context);
                    return;
                }
                LogUtil.log("tt 大图分层 request " + adCache.id + ", price: " + adCache.price);
                CacheManager.updateCacheInfoFenceng("datu", 1, "toutiao", adCache.id);
                // Here the request event is reported before the callback is attached, unlike the
                // gdt walks.
                ttAd.reportEvent("request", "");
                ttAd.callback = new IRewardAdCache() {
                    @Override
                    public void error(String msg) {
                        LogUtil.log("tt 大图分层缓存 error " + adCache.id + ", price: " + adCache.price + " -- " + msg);
                        curTtReqNum++;
                        if (curTtReqNum >= request_num) {
                            curTtReqNum = 0;
                            curTtIndex++;
                        }
                        cacheTtAd(context);
                    }

                    @Override
                    public void success() {
                        LogUtil.log("tt 大图分层缓存 success " + adCache.id + ", price: " + adCache.price);
                        CacheManager.updateCacheInfoFenceng("datu", 2, "toutiao", adCache.id);
                        if (request_next == 1) {
                            curTtIndex++;
                            curTtReqNum = 0;
                            cacheTtAd(context);
                        } else
                            ttLoading = false;
                    }
                };

                // The slot is built by ToutiaoNativeLoader.buildSlot from the slot id. The
                // Activity is not used for the load; it is only passed along to later steps of the
                // walk.
                AdSlot adSlot = ToutiaoNativeLoader.buildSlot(adCache.id);
                // ttAd is the listener for the express load.
                ToutiaoManager.getAdManager().createAdNative(AppContext.getContext().getApplicationContext()).loadNativeExpressAd(adSlot, ttAd);
                // Added once the load is started, so it counts toward ttCacheNum while the load is
                // in flight.
                ttAds.add(ttAd);
            } else {
                curTtIndex++;
                curTtReqNum = 0;
                cacheTtAd(context);
            }
        } else {
            ttLoading = false;
            checkCacheOver(context);
        }
    }

    /**
     * Entry point. Starts nothing while the toutiao, gdt, gdt2, kuaishou, mtg or mtgmb walk is
     * still running. Config is read fresh on each call, and caching proceeds only when
     * cache.status is 1.
     */
    public synchronized void cache(Activity activity) {
        // The log line shows only the toutiao and gdt flags.
        AdLogger.log(TAG, "开始缓存大图分层广告 chaping " + ttLoading + ":" + gdtLoading);
        // A call made while any walk is loading is ignored entirely, config included, so a changed
        // config takes effect only on the first call after all walks have stopped.
        if ((!ttLoading && !gdtLoading && !gdt2Loading && !ksLoading && !mtgLoading && !mtgmbLoading)) {
            JSONObject config = AdConfigManager.getConfig();
            if (config == null)
                return;
            JSONObject cacheJson = config.optJSONObject("cache");
            if (cacheJson == null)
                return;
            // request_next is stored even when status then turns out not to be 1.
            request_next = cacheJson.optInt("request_next", 0);
            int status = cacheJson.optInt("status", 0);
            if (status != 1) return;
            // Set before any walk starts and shared by all six walks.
            request_num = cacheJson.optInt("request_num", 3);
            JSONArray configs = cacheJson.optJSONArray("configs");
            if (configs == null || configs.length() <= 0)
                return;
            for (int i = 0; i < configs.length(); i++) {
                JSONObject jsonObject = configs.optJSONObject(i);
                // An entry with no dev field needs level 100. An entry is used only when
                // DeviceUtils.getDevLevel() is at least its dev: dev 60 is used on a level-80
                // device and skipped on a level-40 one.
                int dev = jsonObject.optInt("dev", 100);
                if (DeviceUtils.getDevLevel() < dev) continue;
                JSONArray ids = null;
                JSONArray ads = jsonObject.optJSONArray("ads");
                // Only the first ads element whose type is exactly "datu" supplies ids. An entry
                // with no ads, or without such ids, is skipped.
                if (ads != null && ads.length() > 0) {
                    for (int j = 0; j < ads.length(); j++) {
                        JSONObject jsonObject2 = ads.optJSONObject(j);
                        String type = jsonObject2.optString("type");
                        if (type.equals("datu")) {
                            ids = jsonObject2.optJSONArray("ids");
                            break;
                        }
                    }
                    if (ids == null || ids.length() <= 0)
                        continue;
                    ArrayList<AdPriceBean> adids = new ArrayList<>();
                    // Missing fields take org.json defaults: empty strings for id, pId and uId,
                    // and 0 for price, low and count.
                    for (int k = 0; k < ids.length(); k++) {
                        AdPriceBean adPriceBean = new AdPriceBean();
                        JSONObject jsonObject2 = ids.optJSONObject(k);
                        adPriceBean.id = jsonObject2.optString("id");
                        adPriceBean.price = jsonObject2.optInt("price");
                        adPriceBean.low = jsonObject2.optInt("low");
                        adPriceBean.count = jsonObject2.optInt("count");
                        adPriceBean.placementId = jsonObject2.optString("pId");
                        adPriceBean.unitId = jsonObject2.optString("uId");
                        adids.add(adPriceBean);
                    }
                    // Slot 0, where every walk starts, is whatever AdPriceBean.sortByPrice puts
                    // first.
                    AdPriceBean.sortByPrice(adids);
                    // Each case resets its walk to slot 0 with retry count 0, takes num and
                    // timeout from the entry (defaults 3 and 600), then prepares the slots. Any
                    // other name is ignored.
                    switch (jsonObject.optString("name")) {
                        case "toutiao": //穿山甲
                            curTtIndex = 0;
                            curTtReqNum = 0;
                            ttCacheNum = jsonObject.optInt("num", 3);
                            ttTimeout = jsonObject.optInt("timeout", 600);
                            cacheTt(activity, adids);
                            break;
                        case "gdt": //广点通
                            curGdtIndex = 0;
                            curGdtReqNum = 0;
                            gdtCacheNum = jsonObject.optInt("num", 3);
                            gdtTimeout = jsonObject.optInt("timeout", 600);
                            cacheGdt(activity, adids);
                            break;
                        case "gdt2": //广点通
                            curGdt2Index = 0;
                            curGdt2ReqNum = 0;
                            gdt2CacheNum = jsonObject.optInt("num", 3);
                            gdt2Timeout = jsonObject.optInt("timeout", 600);
                            cacheGdt2(activity, adids);
                            break;
                        case "kuaishou": //快手
                            curKsIndex = 0;
                            curKsReqNum = 0;
                            ksCacheNum = jsonObject.optInt("num", 3);
                            ksTimeout = jsonObject.optInt("timeout", 600);
                            cacheKs(activity, adids);
                            break;
                        case "mtg": //mintegral原生大图
                            curMtgIndex = 0;
                            curMtgReqNum = 0;
                            mtgCacheNum = jsonObject.optInt("num", 3);
                            mtgTimeout = jsonObject.optInt("timeout", 600);
                            cacheMtg(activity, adids);
                            break;
                        case "mtgmb": //mintegral原生大图 mtgmb
                            curMtgmbIndex = 0;
                            curMtgmbReqNum = 0;
                            mtgmbCacheNum = jsonObject.optInt("num", 3);
                            mtgmbTimeout = jsonObject.optInt("timeout", 600);
                            cacheMtgmb(activity, adids);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Called by each walk as it runs out of slots, and acts only when all six loading flags are
     * clear. getCache(false) prunes but takes nothing out. When no enabled platform has a ready
     * item, it hands over to DatuManager.cache.
     */
    private void checkCacheOver(Activity context) {
        if (!ttLoading && !gdtLoading && !gdt2Loading && !ksLoading && !mtgLoading && !mtgmbLoading) {
            Object cached = getCache(false);
            if (cached == null) {
                LogUtil.log("有低价缓存完毕 但未拉取到缓存 直接预加载一条大图");
                DatuManager.cache(context);
            }
        }
    }

    /**
     * Prunes every slot, then returns the state-1 item with the highest priority across all slots,
     * or null. Only a strictly higher priority replaces the current pick, so ties keep the first
     * one found in slot order.
     */
    private GdtExpressAd2 getGdt2One() {
        Iterator<DatuAdCache> it1 = gdt2List.iterator();
        while (it1.hasNext()) {
            DatuAdCache next = it1.next();
            if (next.gdtFeedAds != null) {
                Iterator<GdtExpressAd2> it2 = next.gdtFeedAds.iterator();
                while (it2.hasNext()) {
                    GdtExpressAd2 next2 = it2.next();
                    //检测是否过期, 并移除过期缓存
                    if (next2.state == 1 ? next2.isExpired() : next2.state == 2) {
                        it2.remove();
                    }
                }
            }
        }
        // Example with slot prices 80 and 50: slot 0 holds only an item not in state 1, and slot 1
        // holds a state-1 item. Slot 0 seeds nothing, slot 1 seeds its item, and the pick has
        // priority 50.
        GdtExpressAd2 tmp = null;
        for (DatuAdCache adCache2 : gdt2List) {
            if (adCache2.gdtFeedAds != null) {
                // The first state-1 item found seeds the search; later slots only compare against
                // it.
                if (tmp == null) {
                    Iterator<GdtExpressAd2> it = adCache2.gdtFeedAds.iterator();
                    while (it.hasNext()) {
                        GdtExpressAd2 next = it.next();
                        if (next.state == 1) {
                            tmp = next;
                            break;
                        }
                    }
                }
                // This also runs for the slot that supplied the seed, comparing the seed with the
                // other items in its own slot.
                if (tmp != null) {
                    for (GdtExpressAd2 next : adCache2.gdtFeedAds) {
                        if (next.state == 1 && next.priority > tmp.priority)
                            tmp = next;
                    }
                }
            }
        }
        return tmp;
    }

    /**
     * Same prune-then-pick as getGdt2One, over gdtList. The pruning changes the cache, so even a
     * peek through getCache(false) drops expired and state-2 items.
     */
    private GdtExpressAd getGdtOne() {
        Iterator<DatuAdCache> it1 = gdtList.iterator();
        while (it1.hasNext()) {
            DatuAdCache next = it1.next();
            if (next.gdtAds != null) {
                Iterator<GdtExpressAd> it2 = next.gdtAds.iterator();
                while (it2.hasNext()) {
                    GdtExpressAd next2 = it2.next();
                    //检测是否过期, 并移除过期缓存
                    if (next2.state == 1 ? next2.isExpired() : next2.state == 2) {
                        it2.remove();
                    }
                }
            }
        }
        GdtExpressAd tmp = null;
        for (DatuAdCache adCache2 : gdtList) {
            if (adCache2.gdtAds != null) {
                if (tmp == null) {
                    Iterator<GdtExpressAd> it = adCache2.gdtAds.iterator();
                    while (it.hasNext()) {
                        GdtExpressAd next = it.next();
                        if (next.state == 1) {
                            tmp = next;
                            break;
                        }
                    }
                }
                if (tmp != null) {
                    for (GdtExpressAd next : adCache2.gdtAds) {
                        if (next.state == 1 && next.priority > tmp.priority)
                            tmp = next;
                    }
                }
            }
        }
        return tmp;
    }

    /**
     * Same prune-then-pick as getGdt2One, over the kuaishou slots' ksAds lists.
     */
    private KuaishouNativeAd getKsOne() {
        Iterator<DatuAdCache> it1 = ksList.iterator();
        while (it1.hasNext()) {
            DatuAdCache next = it1.next();
            if (next.ksAds != null) {
                Iterator<KuaishouNativeAd> it2 = next.ksAds.iterator();
                while (it2.hasNext()) {
                    KuaishouNativeAd next2 = it2.next();
                    //检测是否过期, 并移除过期缓存
                    if (next2.state == 1 ? next2.isExpired() : next2.state == 2) {
                        it2.remove();
                    }
                }
            }
        }
        KuaishouNativeAd tmp = null;
        for (DatuAdCache adCache2 : ksList) {
            if (adCache2.ksAds != null) {
                if (tmp == null) {
                    Iterator<KuaishouNativeAd> it = adCache2.ksAds.iterator();
                    while (it.hasNext()) {
                        KuaishouNativeAd next = it.next();
                        if (next.state == 1) {
                            tmp = next;
                            break;
                        }
                    }
                }
                if (tmp != null) {
                    for (KuaishouNativeAd next : adCache2.ksAds) {
                        if (next.state == 1 && next.priority > tmp.priority)
                            tmp = next;
                    }
                }
            }
        }
        return tmp;
    }

    /**
     * Delegates to getBest with the slot's mtgAds list.
     */
    private MtgNativeAd getMtgOne() {
        return getBest(mtgList, adCache -> adCache.mtgAds);
    }

    /**
     * Delegates to getBest with the slot's mtgAdvancedAds list.
     */
    private MtgAdvancedNativeAd getMtgmbOne() {
        return getBest(mtgmbList, adCache -> adCache.mtgAdvancedAds);
    }

    /**
     * Same pick as getGdtOne, over the Mintegral lists: ads gives a slot's item list.
     */
    private static <T extends AdCacheItem> T getBest(ArrayList<DatuAdCache> slots, Function<DatuAdCache, ArrayList<T>> ads) {
        // ads is applied again at each use. For the field-reading lambdas above, it returns the
        // same list each time, so removals made through the iterator show up in the later passes.
        Iterator<DatuAdCache> it1 = slots.iterator();
        while (it1.hasNext()) {
            DatuAdCache next = it1.next();
            if (ads.apply(next) != null) {
                Iterator<T> it2 = ads.apply(next).iterator();
                while (it2.hasNext()) {
                    T next2 = it2.next();
                    //检测是否过期, 并移除过期缓存
                    if (next2.state == 1 ? next2.isExpired() : next2.state == 2) {
                        it2.remove();
                    }
                }
            }
        }
        // The seed is the first state-1 item met in slot order; after that, only a strictly higher
        // priority replaces it.
        T tmp = null;
        for (DatuAdCache adCache2 : slots) {
            if (ads.apply(adCache2) != null) {
                if (tmp == null) {
                    Iterator<T> it = ads.apply(adCache2).iterator();
                    while (it.hasNext()) {
                        T next = it.next();
                        if (next.state == 1) {
                            tmp = next;
                            break;
                        }
                    }
                }
                if (tmp != null) {
                    for (T next : ads.apply(adCache2)) {
                        if (next.state == 1 && next.priority > tmp.priority)
                            tmp = next;
                    }
                }
            }
        }
        return tmp;
    }

    /**
     * Chooses among the per-network winners: highest priority first, then the smaller expireTime
     * on equal priority. It starts from the last entry. Example: toutiao at 50 expiring at 1000,
     * gdt at 50 expiring at 900, and kuaishou at 40. The pick starts at kuaishou, toutiao replaces
     * it because 50 beats 40, and gdt then wins the tie because 900 is below 1000.
     */
    private Object getOne(List<AdCacheItem> list) {
        // An empty list gives null, and a single entry is returned without comparison.
        if (list.size() == 0)
            return null;
        if (list.size() == 1)
            return list.get(0);
        AdCacheItem tmp = list.get(list.size() - 1);
        for (int i = 0; i < list.size() - 1; i++) {
            // Only a strict improvement replaces the pick. When priority and expireTime are both
            // equal, the last entry in the list keeps its place.
            if (tmp.priority < list.get(i).priority || (tmp.priority == list.get(i).priority && list.get(i).expireTime < tmp.expireTime))
                tmp = list.get(i);
        }
        return tmp;
    }

    /**
     * Takes the best ready item and removes it from its slot, so the same ad is not handed out
     * twice.
     */
    public Object getCache() {
        return getCache(true);
    }

    /**
     * Returns a cached ad item, or null when the "datu" platform list is empty or no enabled
     * platform has a state-1 item.
     */
    public Object getCache(boolean isNeedRemove) {
        // Platforms come from the "datu" config value as a comma-separated list. The parts are not
        // trimmed, so names must match exactly: "gdt, toutiao" enables gdt but not toutiao.
        String platforms = AdConfigManager.getConfig("datu");
        if (TextUtils.isEmpty(platforms))
            return null;
        List<String> items = Arrays.asList(platforms.split(","));
        // All six getters run before the platform filter, so every network's lists are pruned even
        // when that network is not enabled.
        GdtExpressAd2 gdtAd2 = getGdt2One();
        GdtExpressAd gdtAd = getGdtOne();
        TtExpressAd ttAd = getTtOne();
        KuaishouNativeAd ksAd = getKsOne();
        MtgNativeAd mtgAd = getMtgOne();
        MtgAdvancedNativeAd mtgmbAd = getMtgmbOne();
        // Entries are added in the order toutiao, gdt, gdt2, kuaishou, mtg, mtgmb, and getOne
        // relies on this order to break full ties.
        List<AdCacheItem> list = new ArrayList<>();
        if (items.contains("toutiao") && ttAd != null)
            list.add(ttAd);
        if (items.contains("gdt") && gdtAd != null)
            list.add(gdtAd);
        if (items.contains("gdt2") && gdtAd2 != null)
            list.add(gdtAd2);
        if (items.contains("kuaishou") && ksAd != null)
            list.add(ksAd);
        if (items.contains("mtg") && mtgAd != null)
            list.add(mtgAd);
        if (items.contains("mtgmb") && mtgmbAd != null)
            list.add(mtgmbAd);
        Object adItem = getOne(list);
        // With isNeedRemove false the item stays in its slot; checkCacheOver uses this to peek.
        if (isNeedRemove)
            remove(adItem);
        return adItem;
    }

    /**
     * Same prune-then-pick as getGdt2One, over the toutiao slots' ttAds lists.
     */
    private TtExpressAd getTtOne() {
        Iterator<DatuAdCache> it1 = ttList.iterator();
        while (it1.hasNext()) {
            DatuAdCache next = it1.next();
            if (next.ttAds != null) {
                Iterator<TtExpressAd> it2 = next.ttAds.iterator();
                while (it2.hasNext()) {
                    TtExpressAd next2 = it2.next();
                    //检测是否过期, 并移除过期缓存
                    if (next2.state == 1 ? next2.isExpired() : next2.state == 2) {
                        it2.remove();
                    }
                }
            }
        }
        TtExpressAd tmp = null;
        for (DatuAdCache adCache2 : ttList) {
            if (adCache2.ttAds != null) {
                if (tmp == null) {
                    Iterator<TtExpressAd> it = adCache2.ttAds.iterator();
                    while (it.hasNext()) {
                        TtExpressAd next = it.next();
                        if (next.state == 1) {
                            tmp = next;
                            break;
                        }
                    }
                }
                if (tmp != null) {
                    for (TtExpressAd next : adCache2.ttAds) {
                        if (next.state == 1 && next.priority > tmp.priority)
                            tmp = next;
                    }
                }
            }
        }
        return tmp;
    }

    /**
     * Picks the network's slots by the item's runtime class and removes the item from each slot
     * list by equals. It does nothing for null, for an item found in no slot, or for an object of
     * any other type.
     */
    private void remove(Object adItem) {
        if (adItem == null)
            return;
        if (adItem instanceof TtExpressAd) {
            for (DatuAdCache adCache2 : ttList) {
                if (adCache2.ttAds != null) {
                    adCache2.ttAds.remove(adItem);
                }
            }
        } else if (adItem instanceof GdtExpressAd) {
            for (DatuAdCache adCache2 : gdtList) {
                if (adCache2.gdtAds != null)
                    adCache2.gdtAds.remove(adItem);
            }
        } else if (adItem instanceof GdtExpressAd2) {
            for (DatuAdCache adCache2 : gdt2List) {
                if (adCache2.gdtFeedAds != null)
                    adCache2.gdtFeedAds.remove(adItem);
            }
        } else if (adItem instanceof KuaishouNativeAd) {
            for (DatuAdCache adCache2 : ksList) {
                if (adCache2.ksAds != null)
                    adCache2.ksAds.remove(adItem);
            }
        } else if (adItem instanceof MtgNativeAd) {
            for (DatuAdCache adCache2 : mtgList) {
                if (adCache2.mtgAds != null)
                    adCache2.mtgAds.remove(adItem);
            }
        } else if (adItem instanceof MtgAdvancedNativeAd) {
            for (DatuAdCache adCache2 : mtgmbList) {
                if (adCache2.mtgAdvancedAds != null)
                    adCache2.mtgAdvancedAds.remove(adItem);
            }
        }
    }
}
