/*
 * Drives one video request for a placement: playVideo picks an ad entity and an id, builds the
 * matching platform ad, wires its callbacks back to this loader and shows it. A failure from any
 * platform ad goes to nextAd, which allows one retry with an entity from getDadiAdEntity and then
 * ends in onAllFailed. When caching is on, a CachedRewardVideo is tried first. Its fallback
 * callback loads the same entity directly, and its failure refreshes the entity with the cache
 * skipped. Show and close events come back through onShow and onClose, which notify the caller on
 * the main thread and record the play.
 */
package com.pelvonia.ad.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvonia.ad.Call;
import com.pelvonia.ad.bean.AdEntity;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AppContext;
import com.pelvonia.ad.tools.LogUtil;
import com.pelvonia.ad.video.reward.RewardVideoCache;
import com.pelvonia.ad.video.reward2.CachedRewardVideo;
import com.pelvonia.ad.video.reward2.GdtQpVideoAd;
import com.pelvonia.ad.video.reward2.GdtRewardVideo;
import com.pelvonia.ad.video.reward2.GdtVideoAd;
import com.pelvonia.ad.video.reward2.KuaishouQpVideoAd;
import com.pelvonia.ad.video.reward2.KuaishouVideoAd;
import com.pelvonia.ad.video.reward2.MtgQpVideoAd;
import com.pelvonia.ad.video.reward2.MtgVideoAd;
import com.pelvonia.ad.video.reward2.FullScreenVideoAdLoader;
import com.pelvonia.ad.video.reward2.RewardVideoAdLoader;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public final class VideoLoader {

    /**
     * Passed as placeId to every ad through setIds.
     */
    public String extraTag;
    /**
     * True until nextAd first runs, so exactly one retry with a refreshed entity is posted.
     */
    private volatile boolean firstLoad = true;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * When true, onAllFailed skips the failure toast.
     */
    public boolean skipToast;
    /**
     * Limits errorCallback and the toast to a single firing, however often onAllFailed is called.
     */
    private boolean failNotified = false;
    /**
     * Selects the qp loaders in playVideo. selectAndLoad can also switch to them, but only for
     * that one call.
     */
    private boolean qpMode = false;
    /**
     * Set by forceRefresh so that playVideo stops routing through the cache.
     */
    private boolean skipCache = false;

    private VideoLoader() {

    }

    /**
     * Caller-facing callbacks, set for example by VideoManager.loadAd. onShow and onClose run
     * showCallback and closeCallback on the main thread.
     */
    Call closeCallback;
    Call errorCallback;
    Call showCallback;
    Call clickCallback;
    /**
     * Given to each ad as its closeCallback, and run on every onAllFailed call.
     */
    private Call finishCallback;
    private Activity activity;
    private String placement;
    /**
     * Id of the ad being played. playVideo, selectAndLoad and the mtg loaders set it, and onClose
     * records it.
     */
    private String currentAdId;
    private AdEntity adEntity;
    private String adName;
    /**
     * The ad most recently shown. onShow reads its platform and id when it is a CachedRewardVideo.
     */
    BaseVideoAd currentAd;
    /**
     * Optional. onShow calls adInfo on it when it is set.
     */
    VideoManager.VideoListener listener;
    /**
     * Public entry point, with an empty event tag.
     */
    public VideoLoader(Activity activity, String placement) {
        this(activity, placement, "");
    }

    private VideoLoader(Activity activity, String placement, String eventTag) {
        this.activity = activity;
        this.placement = placement;
        extraTag = eventTag;
        qpMode = false;
        // The first entity comes from getAdEntity; a retry uses getDadiAdEntity instead.
        adEntity = AdConfigManager.getAdEntity(placement);
    }

    /**
     * errorCallback and the toast fire only while failNotified is still false, and only when
     * errorCallback is set. failNotified becomes true either way, while finishCallback runs on
     * every call.
     */
    private void onAllFailed() {

        if (errorCallback != null && !failNotified) {
            errorCallback.back();
            if (!skipToast) {
                showLoadFailToast();
            }
        }
        failNotified = true;
        if (finishCallback != null) {
            finishCallback.back();
        }
    }

    private static void showLoadFailToast() {
        // Uses the application context, so the toast does not depend on the activity. Any
        // exception, such as Toast.makeText being called on a thread with no Looper, is only
        // printed.
        try {
            Toast.makeText(AppContext.getContext().getApplicationContext(), "视频加载失败，请稍后再试~", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs under the loader's lock, so concurrent failure callbacks read and clear firstLoad one
     * at a time. The first call posts refreshAdEntity to the main thread, so the retry runs on the
     * UI thread. Every later call ends the request through onAllFailed.
     */
    private synchronized void nextAd() {

            if (firstLoad) {

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshAdEntity();
                    }
                });
            } else {
                onAllFailed();
            }
            firstLoad = false;

    }

    /**
     * Replaces adEntity with the one from getDadiAdEntity and plays it. A null entity means there
     * is no fallback, so the request ends. Reached from nextAd on the first failure and from
     * forceRefresh.
     */
    private void refreshAdEntity() {

        adEntity = AdConfigManager.getDadiAdEntity(placement);
        if (adEntity == null) {
            onAllFailed();
        } else {
            playVideo();
        }
    }
    /**
     * Static, so the one-second throttle in onShow applies across all loaders and placements.
     */
    private static final AtomicLong lastExposureTime = new AtomicLong(0);


    /**
     * Reports the ad name and id to the listener, posts showCallback to the main thread, and then,
     * at most once per second across all loaders, asks RewardVideoCache to load the next cached
     * ad.
     */
    protected final void onShow() {
        if (listener!=null){
        String  name=adName;
            // For a cached ad, a non-empty platform replaces adName unless it equals the cache's
            // own label, so the listener sees the platform stored on the cached ad.
            if (currentAd!=null&&currentAd instanceof CachedRewardVideo){
                CachedRewardVideo cachedAd = (CachedRewardVideo) currentAd;
                String platform = cachedAd.platform;
                if (!TextUtils.isEmpty(platform)){
                    if (!platform.equals("激励视频缓存")) {
                        name=platform;
                    }
                }
            }

            String adId = currentAdId;
            // A non-empty id on the cached ad likewise replaces currentAdId in the report.
            if (currentAd!=null&&currentAd instanceof CachedRewardVideo){
                CachedRewardVideo cachedAd = (CachedRewardVideo) currentAd;
                String cachedAdId = cachedAd.adId;
                if (!TextUtils.isEmpty(cachedAdId)){
                    adId=cachedAdId;
                }
            }
            listener.adInfo(name,adId);
        }

        // showCallback is posted before the throttle check, so the caller is notified on every
        // show, even when the cache reload is skipped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (showCallback != null) {
                    showCallback.back();
                }
            }
        });

        long now = System.currentTimeMillis();
        // Example: a show at 5000 ms stores 5000. One at 5600 ms is only 600 ms later and returns
        // early without storing. One at 6200 ms is 1200 ms after 5000, so it passes and stores
        // 6200.
        if (now - lastExposureTime.get() < 1000) {
            return;
        }

        lastExposureTime.set(System.currentTimeMillis());
        AdLogger.log("---AdVideo---", "===invokeExposure===");

        // 通知广告缓存
        RewardVideoCache.getInstance().loadCache(activity);

    }

    /**
     * The body runs later on the main thread, so it reads adEntity and currentAdId as they are
     * then, not as they were when onClose was called. The play is recorded only when closeCallback
     * is set, and only after it has run.
     */
    protected final synchronized void onClose() {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {


                if (closeCallback != null) {
                    closeCallback.back();
                    AdLogger.log("======", adEntity.getName() + "-" + currentAdId);
                    AdConfigManager.record("shipin", adEntity.getName(), currentAdId);
                    AdConfigManager.recordEntityShow(adEntity, placement, currentAdId);
                }

            }
        });

    }

    /**
     * Chooses the id and the loader for adEntity. With no entity, or an empty random id, it goes
     * to nextAd. It returns this in every case, and loading continues through the ad callbacks.
     */
    public final VideoLoader playVideo() {
        boolean isQpMode = qpMode;

        String randomAdId ;
        AdLogger.log("---AdVideo---", "playVideo");
        boolean noAdId = true;

        // noAdId is always true at this point, so this branch depends only on adEntity being
        // present.
        if ((noAdId)&&(this.adEntity != null)) {

            randomAdId = this.adEntity.getRandomAdId();
            if(!TextUtils.isEmpty(randomAdId)) {
                noAdId=false;
            }else {
                noAdId = true;
            }
        }
        else{
            randomAdId = null;
            noAdId = true;
        }

        if(noAdId) {
            nextAd();
            return this;
        }

        String name = this.adEntity.getName();
        String cacheId = null;
        // A configured show-count id, taken from the entity or else from getShowNumAdId, overrides
        // the random id. If the lookup throws, the random id stays.
        try {
            cacheId = this.adEntity.getIdShowNumId();
            if(TextUtils.isEmpty(cacheId)) {
                cacheId = AdConfigManager.getShowNumAdId(this.adEntity);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(cacheId)){
            randomAdId=cacheId;
        }
        // Stored before loading, so onShow and onClose report this id unless a later loader
        // replaces it.
        this.currentAdId = randomAdId;
        this.adName = this.adEntity.getName();
        AdLogger.log("---AdVideo---", "playVideo randomAdId: " + randomAdId);
        if (isQpMode) {
            // name must not be null, because switching on a null String throws
            // NullPointerException. In qp mode, gdt2 and any unknown name leave the switch and
            // reach nextAd.
            switch(name) {
                case "toutiao":
                    this.loadToutiaoQp(randomAdId);
                    return this;
                case "gdt":
                    this.loadGdtQp(randomAdId);
                    return this;
                case "mtg":
                    this.loadMtgQp(this.adEntity);
                    return this;
                case "kuaishou":
                    this.loadKuaishouQp(randomAdId);
                    return this;
                default:
                    break;
            }
        }
        else {
            // With caching on and not skipped, every platform name goes through loadCachedReward
            // first.
            if(AdConfigManager.isOpenCache() && !this.skipCache) {
                AdLogger.log("--- 缓存 视频分层", "playVideo 分层");
                this.loadCachedReward(this.adEntity, randomAdId);
                return this;
            }

            // Otherwise each known name loads through selectAndLoad, which may still switch to a
            // qp id. An unknown name falls through to nextAd below.
            switch(name) {
                case "toutiao":
                    AdLogger.log("--JGFC_XX_AD-VideoCacheManger---", "toutiao  isOpenCache=" + AdConfigManager.isOpenCache());
                    if(AdConfigManager.isOpenCache() && !this.skipCache) {
                        LogUtil.log("tt 使用缓存ID");
                        this.loadCachedReward(this.adEntity, randomAdId);
                        return this;
                    }

                    LogUtil.log("tt 未使用缓存ID");
                    this.selectAndLoad(this.adEntity);
                    return this;
                case "gdt":
                    AdLogger.log("--JGFC_XX_AD-VideoCacheManger---", "gdt  isOpenCache=" + AdConfigManager.isOpenCache());
                    if(AdConfigManager.isOpenCache() && !this.skipCache) {
                        LogUtil.log("gdt 使用缓存ID");
                        this.loadCachedReward(this.adEntity, randomAdId);
                        return this;
                    }

                    LogUtil.log("gdt 未使用缓存ID");
                    this.selectAndLoad(this.adEntity);
                    return this;
                case "mtg":
                    AdLogger.log("--JGFC_XX_AD-VideoCacheManger---", "mtg  isOpenCache=" + AdConfigManager.isOpenCache());
                    if(AdConfigManager.isOpenCache() && !this.skipCache) {
                        LogUtil.log("mtg 使用缓存ID");
                        this.loadCachedReward(this.adEntity, randomAdId);
                        return this;
                    }

                    LogUtil.log("mtg 未使用缓存ID");
                    this.selectAndLoad(this.adEntity);
                    return this;
                case "gdt2":
                    AdLogger.log("--JGFC_XX_AD-VideoCacheManger---", "gdt2  isOpenCache=" + AdConfigManager.isOpenCache());
                    if(AdConfigManager.isOpenCache() && !this.skipCache) {
                        LogUtil.log("gdt2 使用缓存ID");
                        this.loadCachedReward(this.adEntity, randomAdId);
                        return this;
                    }

                    LogUtil.log("gdt2 未使用缓存ID");
                    this.selectAndLoad(this.adEntity);
                    return this;
                case "kuaishou":
                    AdLogger.log("--JGFC_XX_AD-VideoCacheManger---", "kuaishou  isOpenCache=" + AdConfigManager.isOpenCache());
                    if(AdConfigManager.isOpenCache() && !this.skipCache) {
                        LogUtil.log("kuaishou 使用缓存ID");
                        this.loadCachedReward(this.adEntity, randomAdId);
                        return this;
                    }

                    LogUtil.log("kuaishou 未使用缓存ID");
                    this.selectAndLoad(this.adEntity);
                    return this;
                default:
                    break;
            }
        }

        this.nextAd();
        return this;
    }

    /**
     * Loads the entity without the cache. It is called from the cached ad's fallback callback.
     */
    private void loadEntity(AdEntity entity) {

        selectAndLoad(entity);
    }

    /**
     * isQpMode is a local copy, so a qp draw affects only this call and leaves the qpMode field
     * unchanged.
     */
    private void selectAndLoad(AdEntity ent) {
        boolean isQpMode = qpMode;
        // Draws 0..99 and takes a qp id when the draw is < getQp_gailv(); e.g. 30 matches 30 of
        // 100 draws. Otherwise an already chosen currentAdId is kept, or else a random id is
        // drawn.
        if (ent.getQp_gailv() > 0 && ent.getQpAdId() != null && ent.getQpAdId().size() > 0) {
            if (new Random().nextInt(100) < ent.getQp_gailv()) {
                currentAdId = ent.getQpRandomAdId();
                isQpMode = true;
            } else if (!TextUtils.isEmpty(currentAdId)) {

            } else {
                currentAdId = ent.getRandomAdId();
            }
        } else if (!TextUtils.isEmpty(currentAdId)) {

        } else {
            currentAdId = ent.getRandomAdId();
        }
        // An empty id, or a name with no matching case (gdt2 in qp mode, or any unknown name),
        // ends in nextAd.
        String useId = currentAdId;
        adName = ent.getName();
        if (!TextUtils.isEmpty(useId)) {
            if (isQpMode) {
                switch (ent.getName()) {
                    case "toutiao":
                        loadToutiaoQp(useId);
                        return;
                    case "gdt":
                        loadGdtQp(useId);
                        return;
                    case "mtg":
                        // The mtg loaders ignore useId and draw their own pId:uId pair from the
                        // entity.
                        loadMtgQp(ent);
                        return;
                    case "kuaishou":
                        loadKuaishouQp(useId);
                        return;
                }
            } else {
                switch (ent.getName()) {
                    case "toutiao":
                        loadToutiao(useId);
                        return;
                    case "gdt":
                        loadGdt(useId);
                        return;
                    case "gdt2":
                        loadGdt2(useId);
                        return;
                    case "mtg":
                        loadMtg(ent);
                        return;
                    case "kuaishou":
                        loadKuaishou(useId);
                        return;
                }
            }
        }
        nextAd();
    }

    /**
     * Draws an mtg pair from the entity and ignores any id chosen earlier. If there is no pair, it
     * goes to nextAd.
     */
    private void loadMtg(AdEntity ent) {
        AdEntity.MtgInfo mtgInfo = ent.getRandomMtg();
        if (mtgInfo == null) {
            nextAd();
            return;
        }
        // The id joins both parts with a colon: pId p1 and uId u1 give p1:u1. It replaces
        // currentAdId, so onClose records the pair.
        String id = mtgInfo.pId + ":" + mtgInfo.uId;
        currentAdId = id;
        MtgVideoAd ad = new MtgVideoAd(activity, id, placement);
        ad.mtgInfo = mtgInfo;
        // The same wiring is used by every loader: complete leads to onClose, which reports the close
        // to the caller; fail leads to nextAd; show leads to onShow. The ad's own closeCallback
        // gets finishCallback.
        ad.completeCallback = new Call() {
            @Override
            public void back() {
                onClose();
            }
        };
        ad.failCallback = new Call() {
            @Override
            public void back() {
                nextAd();
            }
        };
        ad.showCallback = new Call() {
            @Override
            public void back() {
                onShow();
            }
        };
        // Click and finish callbacks are handed over unchanged, so the ad runs the caller's
        // handlers directly rather than through this loader.
        ad.clickCallback = clickCallback;
        ad.closeCallback = finishCallback;
        // currentAd is assigned only after show() returns, so callbacks fired synchronously inside
        // showLoadedAd() still see the previous ad.
        currentAd = ad.setIds(extraTag, id).show();
    }

    /**
     * Same as loadMtg, but draws from the entity's qp pairs and builds an MtgQpVideoAd.
     */
    private void loadMtgQp(AdEntity ent) {
        AdEntity.MtgInfo mtgInfo = ent.getRandomMtgQp();
        if (mtgInfo == null) {
            nextAd();
            return;
        }
        String id = mtgInfo.pId + ":" + mtgInfo.uId;
        currentAdId = id;
        MtgQpVideoAd ad = new MtgQpVideoAd(activity, id, placement);
        ad.mtgInfo = mtgInfo;
        ad.completeCallback = new Call() {
            @Override
            public void back() {
                onClose();
            }
        };
        ad.failCallback = new Call() {
            @Override
            public void back() {
                nextAd();
            }
        };
        ad.showCallback = new Call() {
            @Override
            public void back() {
                onShow();
            }
        };
        ad.clickCallback = clickCallback;
        ad.closeCallback = finishCallback;
        currentAd = ad.setIds(extraTag, id).show();
    }

    /**
     * Unlike the platform loaders, a failure here does not use up the nextAd retry: it goes to
     * forceRefresh. The extra callback loads the entity directly instead.
     */
    private void loadCachedReward(final AdEntity entity, final String adId) {
        AdLogger.log("-JGFC_XX_AD--VideoCacheManager---", "loadCacheReward");
        CachedRewardVideo cachedAd = new CachedRewardVideo(activity, adId, placement);
        cachedAd.callback = new Call() {
            @Override
            public void back() {
                loadEntity(entity);
            }
        };
        cachedAd.failCallback = new Call() {
            @Override
            public void back() {
                forceRefresh();
            }
        };
        cachedAd.completeCallback = new Call() {
            @Override
            public void back() {
                onClose();
            }
        };
        cachedAd.showCallback = new Call() {
            @Override
            public void back() {
                onShow();
            }
        };
        cachedAd.clickCallback = clickCallback;
        cachedAd.closeCallback = finishCallback;
        currentAd = cachedAd.setIds(extraTag, adId).show();
    }

    /**
     * Setting skipCache first makes the playVideo reached through refreshAdEntity load directly
     * instead of going back to the cache. firstLoad is not changed, so the nextAd retry is still
     * available.
     */
    private void forceRefresh() {

        skipCache = true;
        refreshAdEntity();
    }

    /**
     * Rewarded-video loader for the toutiao name. The parameter shadows the currentAdId field of
     * the same name.
     */
    private void loadToutiao(String currentAdId) {
        RewardVideoAdLoader rvLoader = new RewardVideoAdLoader(activity, currentAdId, placement);
        rvLoader.completeCallback = new Call() {
            @Override
            public void back() {
                onClose();
            }
        };
        rvLoader.failCallback = new Call() {
            @Override
            public void back() {
                nextAd();
            }
        };
        rvLoader.showCallback = new Call() {
            @Override
            public void back() {
                onShow();
            }
        };
        rvLoader.clickCallback = clickCallback;
        rvLoader.closeCallback = finishCallback;
        currentAd = rvLoader.setIds(extraTag, currentAdId).show();
    }

    /**
     * Full-screen variant for toutiao, used when qp mode is chosen.
     */
    private void loadToutiaoQp(String currentAdId) {
        FullScreenVideoAdLoader fvLoader = new FullScreenVideoAdLoader(activity, currentAdId, placement);
        fvLoader.completeCallback = new Call() {
            @Override
            public void back() {
                onClose();
            }
        };
        fvLoader.failCallback = new Call() {
            @Override
            public void back() {
                nextAd();
            }
        };
        fvLoader.showCallback = new Call() {
            @Override
            public void back() {
                onShow();
            }
        };
        fvLoader.clickCallback = clickCallback;
        fvLoader.closeCallback = finishCallback;
        currentAd = fvLoader.setIds(extraTag, currentAdId).show();
    }

    /**
     * Loader for the gdt name. The gdt2 name uses GdtRewardVideo in loadGdt2 instead.
     */
    private void loadGdt(String currentAdId) {

        GdtVideoAd gdt = new GdtVideoAd(activity, currentAdId, placement);
        gdt.completeCallback = new Call() {
            @Override
            public void back() {
                onClose();
            }
        };
        gdt.failCallback = new Call() {
            @Override
            public void back() {

                nextAd();
            }
        };
        gdt.showCallback = new Call() {
            @Override
            public void back() {
                onShow();
            }
        };
        gdt.clickCallback = clickCallback;
        gdt.closeCallback = finishCallback;
        currentAd = gdt.setIds(extraTag, currentAdId).show();
    }

    private void loadGdtQp(String currentAdId) {
        GdtQpVideoAd gdt = new GdtQpVideoAd(activity, currentAdId, placement);
        gdt.completeCallback = new Call() {
            @Override
            public void back() {
                onClose();
            }
        };
        gdt.failCallback = new Call() {
            @Override
            public void back() {

                nextAd();
            }
        };
        gdt.showCallback = new Call() {
            @Override
            public void back() {
                onShow();
            }
        };
        gdt.clickCallback = clickCallback;
        gdt.closeCallback = finishCallback;
        currentAd = gdt.setIds(extraTag, currentAdId).show();
    }

    private void loadGdt2(String currentAdId) {
        GdtRewardVideo gdt = new GdtRewardVideo(activity, currentAdId, placement);
        gdt.completeCallback = new Call() {
            @Override
            public void back() {
                onClose();
            }
        };
        gdt.failCallback = new Call() {
            @Override
            public void back() {

                nextAd();
            }
        };
        gdt.showCallback = new Call() {
            @Override
            public void back() {
                onShow();
            }
        };
        gdt.clickCallback = clickCallback;
        gdt.closeCallback = finishCallback;
        currentAd = gdt.setIds(extraTag, currentAdId).show();
    }


    /**
     * The ad id goes to the constructor, while setIds receives the kuaishou app id from
     * AdConfigManager as adUnitId, not the ad id.
     */
    private void loadKuaishou(String currentAdId) {
        KuaishouVideoAd ks = new KuaishouVideoAd(activity, currentAdId, placement);
        ks.completeCallback = new Call() {
            @Override
            public void back() {
                onClose();
            }
        };
        ks.failCallback = new Call() {
            @Override
            public void back() {

                nextAd();
            }
        };
        ks.showCallback = new Call() {
            @Override
            public void back() {
                onShow();
            }
        };
        ks.clickCallback = clickCallback;
        ks.closeCallback = finishCallback;
        currentAd = ks.setIds(extraTag, AdConfigManager.getAppId("kuaishou")).show();
    }

    /**
     * 快手渠道
     */
    private void loadKuaishouQp(String currentAdId) {
        // Same wiring and the same setIds arguments as loadKuaishou, but it builds a
        // KuaishouQpVideoAd.
        KuaishouQpVideoAd ks = new KuaishouQpVideoAd(activity, currentAdId, placement);
        ks.completeCallback = new Call() {
            @Override
            public void back() {
                onClose();
            }
        };
        ks.failCallback = new Call() {
            @Override
            public void back() {

                nextAd();
            }
        };
        ks.showCallback = new Call() {
            @Override
            public void back() {
                onShow();
            }
        };
        ks.clickCallback = clickCallback;
        ks.closeCallback = finishCallback;
        currentAd = ks.setIds(extraTag, AdConfigManager.getAppId("kuaishou")).show();
    }

}
