/*
 * Plays a rewarded video taken from the shared RewardVideoCache instead of loading a new one.
 * requestAd reads the comma-separated platform list configured for the page, purges stale entries
 * from each of five networks' cache groups, picks the highest-sourceIndex loaded ad per network,
 * keeps only the networks on the list and lets the cache choose among those. On a hit it stamps
 * the page, records the serving network in platform and adId, attaches that network's listener to
 * forward show, click, complete and error events, then starts playback. On a miss it calls
 * callback and refills the cache.
 */
package com.pelvonia.ad.video.reward2;

import android.app.Activity;
import android.text.TextUtils;

import com.pelvonia.ad.Call;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.LogUtil;
import com.pelvonia.ad.video.BaseVideoAd;
import com.pelvonia.ad.video.reward.CachedAd;
import com.pelvonia.ad.video.reward.KsAd;
import com.pelvonia.ad.video.reward.MtgAd;
import com.pelvonia.ad.video.reward.ExpressGdtAd;
import com.pelvonia.ad.video.reward.RewardGdtAd;
import com.pelvonia.ad.video.reward.RewardVideoCache;
import com.pelvonia.ad.video.reward.TtAd;
import com.pelvonia.ad.video.reward.VideoAdGroup;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.mbridge.msdk.out.RewardVideoListener;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo2.ExpressRewardVideoAdListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 激励视频缓存
 * <pre>
 * 从当前广告位允许的各平台缓存中清除过期广告，选出最优的已加载广告并播放；
 * 未命中缓存时回调 callback 并重新填充缓存。
 * </pre>
 */
public final class CachedRewardVideo extends BaseVideoAd {

    /**
     * Starts as a fixed label. requestAd overwrites it on a hit with the serving network: "gdt"
     * for both gdt kinds, then "toutiao", "kuaishou" or "mtg". getAdSource returns this value.
     */
    public String platform = "激励视频缓存";
    /**
     * Optional hook. back() is called when no cached ad is found, or when the chosen ad matches
     * none of the five handled types. A null value skips the call.
     */
    public Call callback;

    public CachedRewardVideo(Activity activity, String adId, String page) {
        super(activity, adId, page);
        // The page given here is later written into the chosen ad's pageName and returned by
        // getAdPage.
        pageOverride = page;
    }

    //------------该类无需实现 showLoadedAd()。

    @Override
    public final void showLoadedAd() {

    }

    /**
     * Runs the whole cache lookup and playback in one call. Nothing is loaded from the network
     * here, except the cache refill on a miss.
     */
    @Override
    public final void requestAd() {

        // 获取当前平台组,当前广告位
        final String pageAb = AdConfigManager.getConfig(adPage);
        final RewardVideoCache cache = RewardVideoCache.getInstance();
        Object cacheVideo = null;
        // If the config gives null or "" for the page, the purge and the selection are both
        // skipped. cacheVideo then stays null and the miss branch below runs.
        if (!TextUtils.isEmpty(pageAb)) {
            // Tokens must match exactly. "toutiao,gdt2" gives ["toutiao","gdt2"], so only those
            // two networks can supply candidates, although all five caches are still purged and
            // scanned. A token with a stray space, such as " gdt", matches nothing.
            final List<String> asList = Arrays.asList(pageAb.split(","));
            // The first pass removes, from every toutiao group, each entry that is either loaded
            // and now expired or has status 2. The removal goes through the iterator so the list
            // can shrink while it is walked.
            Iterator<TtAd> ttAdIterator = null;
            //toutiao判断过期
            for (VideoAdGroup cacheItem : cache.toutiaoCaches) {
                ArrayList<TtAd> ttAds = cacheItem.ttAds;
                if (null != ttAds && ttAds.size() > 0) {
                    ttAdIterator = ttAds.iterator();
                    while (ttAdIterator.hasNext()) {
                        TtAd next = ttAdIterator.next();
                        // Example: status 1 with isExpired() true is removed, status 2 is removed,
                        // and status 1 that is not yet expired is kept. Any other status, such as
                        // 0, is kept whatever its age.
                        boolean isExpiredItem = next.status == 1 ? next.isExpired() : next.status == 2;
                        if (isExpiredItem) {
                            // 已经过期的对象
                            ttAdIterator.remove();
                        }
                    }
                }
            }

            // The second pass spans all toutiao groups and picks the status-1 entry with the
            // largest sourceIndex. The first group that holds a loaded entry seeds the choice, and
            // later entries replace it only when strictly larger, so ties keep the earlier one.
            // Example: group A [status 1 idx 3, status 0 idx 9] and group B [status 1 idx 5] give
            // idx 3 as the seed, then idx 5. Idx 9 never counts because it is not loaded.
            TtAd bestItemTT = null;
            for (VideoAdGroup cacheItem : cache.toutiaoCaches) {
                ArrayList<TtAd> ttAds = cacheItem.ttAds;
                if (null != ttAds && ttAds.size() > 0) {
                    // 1. 获取第一个已加载的对象
                    if (null == bestItemTT) {
                        // The labeled break leaves only this inner loop, as soon as the first
                        // loaded entry is found.
                        ttCheckWhile:
                        for (TtAd item : ttAds) {
                            if (item.status == 1) {
                                bestItemTT = item;
                                break ttCheckWhile;
                            }
                        }
                    }
                    if (null != bestItemTT) {
                        for (TtAd item : ttAds) {
                            if (item.status == 1) {
                                //已加载，取 sourceIndex 更大的广告
                                if (item.sourceIndex > bestItemTT.sourceIndex) {
                                    bestItemTT = item;
                                }
                            }
                        }
                    }
                }
            }


            // The gdt caches get the same purge and pick, using gdtRewardAds.
            RewardGdtAd bestItemGdt = null;
            Iterator<RewardGdtAd> rewardGdtAdListIterator = null;

            //gdt判断过期
            for (VideoAdGroup cacheItem : cache.gdtCaches) {
                ArrayList<RewardGdtAd> gdtRewardAds = cacheItem.gdtRewardAds;
                if (null != gdtRewardAds && gdtRewardAds.size() > 0) {
                    rewardGdtAdListIterator = gdtRewardAds.iterator();
                    while (rewardGdtAdListIterator.hasNext()) {
                        RewardGdtAd item = rewardGdtAdListIterator.next();
                        boolean isExpiredItem = item.status == 1 ? item.isExpired() : item.status == 2;
                        if (isExpiredItem) {
                            rewardGdtAdListIterator.remove();
                        }
                    }
                }
            }

            for (VideoAdGroup cacheItem : cache.gdtCaches) {
                ArrayList<RewardGdtAd> gdtRewardAds = cacheItem.gdtRewardAds;
                if (null != gdtRewardAds && gdtRewardAds.size() > 0) {
                    if (null == bestItemGdt) {
                        gdtCheckWhile:
                        for (RewardGdtAd item : gdtRewardAds) {
                            if (item.status == 1) {
                                bestItemGdt = item;
                                break gdtCheckWhile;
                            }
                        }
                    }

                    if (null != bestItemGdt) {
                        for (RewardGdtAd item : gdtRewardAds) {
                            if (item.status == 1) {
                                if (item.sourceIndex > bestItemGdt.sourceIndex) {
                                    bestItemGdt = item;
                                }
                            }
                        }
                    }
                }
            }


            // The gdt2 caches get the same purge and pick, using gdtExpressAds.
            ExpressGdtAd bestItemGdt2 = null;
            Iterator<ExpressGdtAd> expressGdtAdIterator = null;

            //gdt2判断过期
            for (VideoAdGroup cacheItem : cache.gdt2Caches) {
                ArrayList<ExpressGdtAd> gdtExpressAds = cacheItem.gdtExpressAds;
                if (null != gdtExpressAds && gdtExpressAds.size() > 0) {
                    expressGdtAdIterator = gdtExpressAds.iterator();
                    while (expressGdtAdIterator.hasNext()) {
                        ExpressGdtAd item = expressGdtAdIterator.next();
                        boolean isExpiredItem = item.status == 1 ? item.isExpired() : item.status == 2;
                        if (isExpiredItem) {
                            expressGdtAdIterator.remove();
                        }
                    }
                }
            }

            for (VideoAdGroup cacheItem : cache.gdt2Caches) {
                ArrayList<ExpressGdtAd> gdtExpressAds = cacheItem.gdtExpressAds;
                if (null != gdtExpressAds && gdtExpressAds.size() > 0) {
                    if (null == bestItemGdt2) {
                        gdt2CheckWhile:
                        for (ExpressGdtAd item : gdtExpressAds) {
                            if (item.status == 1) {
                                bestItemGdt2 = item;
                                break gdt2CheckWhile;
                            }
                        }
                    }

                    if (null != bestItemGdt2) {
                        for (ExpressGdtAd item : gdtExpressAds) {
                            if (item.status == 1) {
                                if (item.sourceIndex > bestItemGdt2.sourceIndex) {
                                    bestItemGdt2 = item;
                                }
                            }
                        }
                    }
                }
            }

            // The kuaishou caches get the same purge and pick, using ksAds.
            KsAd bestItemKS = null;
            Iterator<KsAd> ksAdIterator = null;

            //ks判断过期
            for (VideoAdGroup cacheItem : cache.kuaishouCaches) {
                ArrayList<KsAd> ksAds = cacheItem.ksAds;
                if (null != ksAds && ksAds.size() > 0) {
                    ksAdIterator = ksAds.iterator();
                    while (ksAdIterator.hasNext()) {
                        KsAd item = ksAdIterator.next();
                        boolean isExpiredItem = item.status == 1 ? item.isExpired() : item.status == 2;
                        if (isExpiredItem) {
                            ksAdIterator.remove();
                        }
                    }
                }
            }

            for (VideoAdGroup cacheItem : cache.kuaishouCaches) {
                ArrayList<KsAd> ksAds = cacheItem.ksAds;
                if (null != ksAds && ksAds.size() > 0) {
                    if (null == bestItemKS) {
                        ksCheckWhile:
                        for (KsAd item : ksAds) {
                            if (item.status == 1) {
                                bestItemKS = item;
                                break ksCheckWhile;
                            }
                        }
                    }

                    if (null != bestItemKS) {
                        for (KsAd item : ksAds) {
                            if (item.status == 1) {
                                if (item.sourceIndex > bestItemKS.sourceIndex) {
                                    bestItemKS = item;
                                }
                            }
                        }
                    }
                }
            }

            // Same purge and pick, applied to the mtg caches.
            MtgAd bestItemMtg = null;
            Iterator<MtgAd> mtgAdIterator = null;

            //mtg判断过期
            for (VideoAdGroup cacheItem : cache.mtgCaches) {
                ArrayList<MtgAd> mtgAds = cacheItem.mtgAds;
                if (null != mtgAds && mtgAds.size() > 0) {
                    mtgAdIterator = mtgAds.iterator();
                    while (mtgAdIterator.hasNext()) {
                        MtgAd item = mtgAdIterator.next();
                        boolean isExpiredItem = item.status == 1 ? item.isExpired() : item.status == 2;
                        if (isExpiredItem) {
                            mtgAdIterator.remove();
                        }
                    }
                }
            }

            for (VideoAdGroup cacheItem : cache.mtgCaches) {
                ArrayList<MtgAd> mtgAds = cacheItem.mtgAds;
                if (null != mtgAds && mtgAds.size() > 0) {
                    if (null == bestItemMtg) {
                        mtgCheckWhile:
                        for (MtgAd item : mtgAds) {
                            if (item.status == 1) {
                                bestItemMtg = item;
                                break mtgCheckWhile;
                            }
                        }
                    }

                    if (null != bestItemMtg) {
                        for (MtgAd item : mtgAds) {
                            if (item.status == 1) {
                                if (item.sourceIndex > bestItemMtg.sourceIndex) {
                                    bestItemMtg = item;
                                }
                            }
                        }
                    }
                }
            }


            // Holds at most one candidate per network, added in the fixed order toutiao, gdt,
            // gdt2, kuaishou, mtg. A network is added only if it is on the page list and has a
            // loaded entry, so the list may be empty.
            List<CachedAd> bestAll = new ArrayList<>();
            //加入缓存队列
            if (asList.contains("toutiao")) {
                // 当前平台在策略内,并且满足缓存条件，加入缓存队列

                if (null != bestItemTT) {
                    bestAll.add(bestItemTT);
                }
            }
            if (asList.contains("gdt")) {
                // 当前平台在策略内,并且满足缓存条件，加入缓存队列
                if (null != bestItemGdt) {
                    bestAll.add(bestItemGdt);
                }
            }

            if (asList.contains("gdt2")) {
                // 当前平台在策略内,并且满足缓存条件，加入缓存队列
                if (null != bestItemGdt2) {
                    bestAll.add(bestItemGdt2);
                }
            }
            if (asList.contains("kuaishou")) {
                // 当前平台在策略内,并且满足缓存条件，加入缓存队列
                if (null != bestItemKS) {
                    bestAll.add(bestItemKS);
                }
            }
            //mtg 判断
            if (asList.contains("mtg")) {
                // 当前平台在策略内,并且满足缓存条件，加入缓存队列
                if (null != bestItemMtg) {
                    bestAll.add(bestItemMtg);
                }
            }

            // The chosen ad is handed to removeFromCache before playback and becomes cacheVideo. A
            // null result leads to the miss branch below.
            CachedAd bestCacheAD = RewardVideoCache.selectBestCandidate(bestAll);
            //从缓存中移除选中的广告
            cache.removeFromCache(bestCacheAD);
            cacheVideo = bestCacheAD;
        }


        AdLogger.log("--JGFC_XX_AD-CacheRewardVideo---", "getCacheVideo(): " + cacheVideo + "   " + adPage + "   " + pageAb);
        // On a miss, callback runs first, then loadCache starts refilling from this activity. The
        // return means nothing is shown.
        if (cacheVideo == null) {
            LogUtil.log("广告分层 未获取到缓存数据");
            if (callback != null) {
                callback.back();
            }
            // 重新填充缓存
            RewardVideoCache.getInstance().loadCache(activity);
            return;
        }
        // The branch is chosen by the runtime type of the hit. Each branch writes pageOverride
        // into the ad, copies its adId into this object so later reports name the serving network
        // and slot, installs a listener, then starts playback.
        if (cacheVideo instanceof ExpressGdtAd) {
            ExpressGdtAd gdt2Ad = (ExpressGdtAd) cacheVideo;
            LogUtil.log("广告分层 缓存命中 gdt2 " + gdt2Ad.adId + ", price: " + gdt2Ad.sourceIndex);
            gdt2Ad.pageName = pageOverride;
            platform = "gdt";
            adId = gdt2Ad.adId;
            // The once-only flags belong to this listener instance. A new set is created for each
            // hit, so exposure, click, the close report and error are each passed on at most once
            // for this show.
            gdt2Ad.listener = new ExpressRewardVideoAdListener() {
                boolean exposed2 = false;
                boolean clicked = false;
                boolean closed = false;
                boolean rewarded = false;
                boolean onError = false;

                @Override
                public void onExpose() {
                    // 展示 曝光
                    if (!exposed2) {
                        exposed2 = true;
                        notifyShow();
                        reportEvent("exposure", "");
                    }
                }

                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onClick() {
                    // 点击
                    if (!clicked) {
                        clicked = true;
                        reportEvent("click", "");
                        notifyClick();
                    }
                }

                // The close event is reported only once, but the reward check runs on every close.
                // A rewarded close calls notifyComplete(); any other close goes to handleError.
                @Override
                public void onClose() {
                    // 播放结束
                    if (!closed) {
                        closed = true;
                        reportEvent("close", "");
                    }
                    if (rewarded) {
                        notifyComplete();
                    } else {
                        handleError("播放未完成");
                    }
                }

                @Override
                public void onVideoCached() {

                }

                @Override
                public void onShow() {

                }

                @Override
                public void onVideoComplete() {

                }

                @Override
                public void onError(AdError adError) {
                    // 播放失败 onError adError
                    if (!onError) {
                        onError = true;
                        handleError(adError.getErrorCode() + ":" + adError.getErrorMsg());
                    }
                }

                // The map is ignored. Only the flag matters, and it is read at close.
                @Override
                public void onReward(Map<String, Object> map) {
                    // 奖励回调
                    rewarded = true;
                }
            };
            // A null expressAd or an exception from showAD goes to handleError, as for the other
            // networks.
            try {
                if (gdt2Ad.expressAd != null)
                    gdt2Ad.expressAd.showAD(activity);
                else
                    handleError("gdt2激励视频 缓存不存在");
            } catch (Exception e) {
                e.printStackTrace();
                handleError(String.valueOf(e));
            }
        } else if (cacheVideo instanceof RewardGdtAd) {
            RewardGdtAd gdtRewardAd = (RewardGdtAd) cacheVideo;
            LogUtil.log("广告分层 缓存命中 gdt " + gdtRewardAd.adId + ", price: " + gdtRewardAd.sourceIndex);
            gdtRewardAd.pageName = pageOverride;
            platform = "gdt";
            adId = gdtRewardAd.adId;
            // Unlike the gdt2 branch, this listener has no once-only guards and makes no
            // reportEvent calls. Exposure and click are forwarded on every callback. onError is
            // only logged, so a failed play surfaces only through a close without reward.
            gdtRewardAd.listener = new RewardVideoADListener() {
                boolean rewarded = false;

                @Override
                public void onVideoCached() {
                    AdLogger.log("--JGFC_XX_AD-CacheRewardVideo---", "onVideoCached");
                }

                @Override
                public void onADLoad() {
                    AdLogger.log("--JGFC_XX_AD-CacheRewardVideo---", "onADLoad");
                }


                @Override
                public void onVideoComplete() {
                }

                @Override
                public void onADExpose() {
                    notifyShow();
                }

                @Override
                public void onReward(Map<String, Object> map) {
                    AdLogger.log("--JGFC_XX_AD-CacheRewardVideo---", "onReward");
                    rewarded = true;
                }

                @Override
                public void onADClick() {
                    // 广告点击
                    notifyClick();
                }

                @Override
                public void onADClose() {
                    // 播放结束
                    if (rewarded) {
                        notifyComplete();
                    } else {
                        handleError("gdt ad not show");
                    }
                }

                @Override
                public void onADShow() {
                    // 广告展示
                    AdLogger.log("--JGFC_XX_AD-CacheRewardVideo---", "onADShow");
                }

                @Override
                public void onError(AdError adError) {
                    // 播放失败 onError adError
                    AdLogger.log("--JGFC_XX_AD-CacheRewardVideo---", "onError " + adError.getErrorCode() + ":" + adError.getErrorMsg());
                }
            };
            gdtRewardAd.rewardAd.showAD(activity);
        } else if (cacheVideo instanceof TtAd) {
            TtAd _item = (TtAd) cacheVideo;
            LogUtil.log("广告分层 缓存命中 tt " + _item.adId + ", price: " + _item.sourceIndex);
            _item.pageName = pageOverride;
            platform = "toutiao";
            adId = _item.adId;
            TTRewardVideoAd rewardAd = _item.rewardAd;
            // A missing SDK object ends the request with an error before any listener is set or
            // playback started.
            if (null == rewardAd) {
                handleError("头条激励视频 缓存不存在");
                return;
            }
            rewardAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                boolean shown = false;
                boolean clicked = false;
                boolean rewarded = false;

                @Override
                public void onAdShow() {
                    // 广告展示
                    AdLogger.log("--JGFC_XX_AD-CacheRewardVideo---", "onAdShow");
                    // 曝光
                    if (!shown) {
                        shown = true;
                        notifyShow();
                        reportEvent("exposure", "");
                    }
                }

                @Override
                public void onAdVideoBarClick() {
                    // 点击
                    AdLogger.log("--JGFC_XX_AD-CacheRewardVideo---", "onAdVideoBarClick");
                    if (!clicked) {
                        clicked = true;
                        notifyClick();
                        reportEvent("click", "");
                    }
                }

                @Override
                public void onAdClose() {
                    // 播放结束
                    AdLogger.log("--JGFC_XX_AD-CacheRewardVideo---", "onAdClose");
                    // Completes only when the last reward verification was true. notifyClose() and
                    // the close report follow in every case, and an unrewarded close does not call
                    // handleError.
                    if (rewarded) {
                        notifyComplete();
                    }
                    notifyClose();
                    reportEvent("close", "");
                }

                @Override
                public void onSkippedVideo() {
                    AdLogger.log("--JGFC_XX_AD-CacheRewardVideo---", "onSkippedVideo");
                }

                @Override
                public void onVideoComplete() {
                    AdLogger.log("--JGFC_XX_AD-CacheRewardVideo---", "onVideoComplete");
                }

                // A video error only calls notifyClose. It makes no handleError call and no
                // report.
                @Override
                public void onVideoError() {
                    AdLogger.log("--JGFC_XX_AD-CacheRewardVideo---", "onVideoError");
                    notifyClose();
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                    // Only the verification flag is kept. Amount, name and error fields are logged
                    // and then dropped.
                    AdLogger.log("--JGFC_XX_AD-CacheRewardVideo---", "onRewardVerify " + rewardVerify + ", i: " + rewardAmount + ", s: " + rewardName + ", i1: " + errorCode + ", s1: " + errorMsg);
                    rewarded = rewardVerify;
                }
            });
            rewardAd.showRewardVideoAd(activity);
        } else if (cacheVideo instanceof KsAd) {
            KsAd _item = (KsAd) cacheVideo;
            AdLogger.log("--JGFC_XX_AD-CacheRewardVideo---", "广告分层 缓存命中 ks " + _item.adId + ", price: " + _item.sourceIndex);
            LogUtil.log("广告分层 缓存命中 ks " + _item.adId + ", price: " + _item.sourceIndex);
            _item.pageName = pageOverride;
            platform = "kuaishou";
            adId = _item.adId;
            KsRewardVideoAd rewardAd = _item.rewardAd;
            if (null == rewardAd) {
                // A missing SDK object ends the request with an empty error message.
                handleError("");
                return;
            }

            rewardAd.setRewardAdInteractionListener(new KsRewardVideoAd.RewardAdInteractionListener() {
                boolean shown = false;
                boolean clicked = false;
                boolean rewarded = false;
                // The flag keeps handleError to the first play error. Shown and clicked do the
                // same for exposure and click.
                boolean onError = false;

                // A click is reported and passed on once per show.
                @Override
                public void onAdClicked() {
                    // 点击
                    if (!clicked) {
                        clicked = true;
                        reportEvent("click", "");
                        notifyClick();
                    }
                }

                @Override
                public void onVideoPlayError(int code, int extra) {
                    // 播放失败 onError adError
                    if (!onError) {
                        onError = true;
                        handleError(code + ":" + extra);
                    }
                }

                // Any call marks the ad as rewarded, and the flag is read when the page is
                // dismissed.
                @Override
                public void onRewardVerify() {
                    // 激励验证
                    rewarded = true;
                }

                @Override
                public void onVideoPlayStart() {
                    // 曝光
                    if (!shown) {
                        shown = true;
                        notifyShow();
                        reportEvent("exposure", "");
                    }
                }

                // Every dismiss reports close. Reward-verified dismissals complete; the rest go to
                // handleError.
                @Override
                public void onPageDismiss() {
                    // 播放结束
                    reportEvent("close", "");
                    if (rewarded) {
                        notifyComplete();
                    } else {
                        handleError("未播放完成");
                    }
                }

                @Override
                public void onVideoPlayEnd() {

                }
            });
            rewardAd.showRewardVideoAd(activity, null);
        } else if (cacheVideo instanceof MtgAd) {
            MtgAd _item = (MtgAd) cacheVideo;
            AdLogger.log("--JGFC_XX_AD-CacheRewardVideo---", "广告分层 缓存命中 mtg " + _item.adId + ", price: " + _item.sourceIndex);
            LogUtil.log("广告分层 缓存命中 mtg " + _item.adId + ", price: " + _item.sourceIndex);
            _item.pageName = pageOverride;
            platform = "mtg";
            adId = _item.adId;
            MtgAd mtgAd = _item;

            if (null == mtgAd) {
                handleError("");
                return;
            }

            // This listener makes no reportEvent calls. Exposure, click and the first load failure
            // are forwarded once each, but every onShowFail reaches handleError.
            mtgAd.listener = new RewardVideoListener() {

                boolean shown = false;
                boolean clicked = false;
                boolean loadFail = false;

                @Override
                public void onVideoLoadSuccess(String placementId, String unitId) {

                }

                @Override
                public void onLoadSuccess(String placementId, String unitId) {

                }

                @Override
                public void onVideoLoadFail(String msg) {
                    // 播放失败 onError adError
                    if (!loadFail) {
                        loadFail = true;
                        handleError(msg);
                    }
                }

                @Override
                public void onAdShow() {
                    // 曝光
                    if (!shown) {
                        shown = true;
                        notifyShow();
                    }
                }

                @Override
                public void onShowFail(String msg) {
                    handleError(msg);
                }

                @Override
                public void onVideoAdClicked(String placementId, String unitId) {
                    // 点击
                    if (!clicked) {
                        clicked = true;
                        notifyClick();
                    }
                }

                @Override
                public void onVideoComplete(String placementId, String unitId) {

                }

                // The decision rests only on isCompleteView; reward name and amount are not used.
                // notifyClose() follows completion and error alike.
                @Override
                public void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount) {
                    // 播放结束
                    if (isCompleteView) {
                        notifyComplete();
                    } else {
                        handleError("未播放完毕");
                    }
                    notifyClose();
                }

                @Override
                public void onEndcardShow(String placementId, String unitId) {

                }
            };
            // A null mtgHandler or an exception from show goes to handleError, as for the other
            // networks.
            try {
                if (mtgAd.mtgHandler != null)
                    mtgAd.mtgHandler.show("", "");
                else
                    handleError("mtg激励视频 缓存不存在");
            } catch (Exception e) {
                e.printStackTrace();
                handleError(String.valueOf(e));
            }
        } else {
            // Reached when the selected ad is non-null but of none of the five handled types.
            // Unlike a miss, no cache refill is started here.
            LogUtil.log("广告分层 获取到的缓存广告不匹配");
            AdLogger.log("--JGFC_XX_AD-CacheRewardVideo---", "cacheVideo null");
            if (callback != null) {
                callback.back();
            }
        }
    }

    @Override
    public final String getAdSource() {
        // Returns the network of the last hit, or the initial label if no hit has occurred.
        return platform;
    }

    @Override
    public final String getAdType() {
        return "激励视频";
    }

    @Override
    public final String getAdPage() {
        // Always the page passed to the constructor, not the adPage the base class may hold.
        return pageOverride;
    }

}
