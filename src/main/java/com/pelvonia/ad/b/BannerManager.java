/*
 * Loads one banner ad into a caller's container and keeps refreshing it on a timer. The static
 * loadAd builds an instance, sizes the container to the full screen width at 6:1, registers it
 * with AmJyManager, and then runs the private loadAd. That method schedules the next reload, frees
 * the previous ad, prunes the shared banner cache and shows the best cached toutiao entry; if
 * there is none, it makes a live toutiao express or gdt unified banner request. The container tag
 * ("1" or "0") decides whether a late-rendered toutiao view may be added, and isCanReload decides
 * whether the timer reloads or just waits another interval.
 */
package com.pelvonia.ad.b;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.pelvonia.ad.AmJyManager;
import com.pelvonia.ad.bean.AdEntity;
import com.pelvonia.ad.cache.AdCacheItem;
import com.pelvonia.ad.cache.banner.BannerCacheManager;
import com.pelvonia.ad.cache.banner2.BannerCache;
import com.pelvonia.ad.cache.banner2.TtBannerBean;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.ToutiaoManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.tools.DisplayUtil;
import com.pelvonia.ad.tools.LogUtil;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Shows one banner in the given container. It first tries a cached loaded toutiao banner,
 * then makes a live toutiao or gdt request, and reloads every configured interval while the
 * activity is in the foreground.
 */
public class BannerManager {

    public static final String TAG = "---BannerManager---";
    /**
     * Main-looper handler that only ever carries delayTask, so removeCallbacksAndMessages(null)
     * cancels every pending reload at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private ViewGroup viewGroup;
    private BannerListener bannerListener;
    /**
     * Each of the three ad references below is destroyed by release before the next load and on
     * destory.
     */
    private UnifiedBannerView mUnifiedBannerView;
    private TTNativeExpressAd mTTNativeExpressAd;
    private TtBannerBean curTtCacheBannerBean;

    /**
     * The default of 60 is replaced in the constructor by widthDp / 6, so it is only seen if that
     * constructor is bypassed.
     */
    private int bannerHeight = 60;
    private int widthDp;

    private BannerManager() {//默认不允许这样实例化
    }

    /**
     * The container must already have layout params: getLayoutParams is dereferenced without a
     * null check. With a 1080 px screen whose pxToDpInt gives 360, bannerHeight becomes 60 dp and
     * the container height becomes 1080 / 6 = 180 px, both by integer division.
     */
    private BannerManager(Activity activity, ViewGroup viewGroup, BannerListener bannerListener) {
        this.activity = activity;
        this.viewGroup = viewGroup;
        this.bannerListener = bannerListener;
        int widthPixels = DisplayUtil.getScreenWidth();
        widthDp = DisplayUtil.pxToDpInt(widthPixels);
        bannerHeight = widthDp / 6;//banner 宽高比 6:1
        ViewGroup.LayoutParams lp = viewGroup.getLayoutParams();
        lp.width = widthPixels;
        lp.height = lp.width / 6;//banner 宽高比 6:1
        viewGroup.setLayoutParams(lp);
        // AmJyManager gets the activity and this instance; onPause, onResume and destory are
        // public so code outside this class can drive the reload gate and teardown.
        AmJyManager.addBannerListener(activity, this);
    }

    /**
     * The caller gets no reference back; the instance stays reachable through AmJyManager and the
     * handler's pending delayTask.
     */
    public static void loadAd(Activity activity, ViewGroup viewGroup, BannerListener bannerListener) {
        BannerManager adManager = new BannerManager(activity, viewGroup, bannerListener);
        adManager.loadAd();
    }

    /**
     * Wires one loaded toutiao express ad to reporting, the caller's listener and the container,
     * then attaches the dislike handling.
     */
    private void bindAdListener(TTNativeExpressAd ad, final String adId) {
        AdLogger.log(TAG, "TTNativeExpressAd=" + ad.getClass().getName());

        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            // Flags live per listener, so each loaded ad reports at most one exposure and one
            // click and forwards each to bannerListener only once, even if the SDK repeats the
            // callback.
            boolean exposureReported, clickReported;

            @Override
            public void onAdClicked(View view, int type) {
                AdLogger.log(TAG, "tt onAdClicked");

                if (!clickReported) {
                    clickReported = true;
                    AdReporter.report("2", "", adId, "toutiao");
                    if (bannerListener != null) {
                        bannerListener.onAdClicked();
                    }
                }
            }

            @Override
            public void onAdShow(View view, int type) {
                AdLogger.log(TAG, "tt onAdShow");

                if (!exposureReported) {
                    AdReporter.report("1", "", adId, "toutiao");
                    exposureReported = true;
                    if (bannerListener != null) {
                        bannerListener.onAdShow();
                    }
                }
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                AdLogger.log(TAG, "tt onRenderFail " + code + ":" + msg);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                AdLogger.log(TAG, "tt onRenderSuccess");

                //返回view的宽高 单位 dp
                try {
                    // viewGroup is null after destory, so a render that finishes after teardown is
                    // ignored.
                    if (viewGroup == null) return;

                    Object tag = viewGroup.getTag();
                    // Only tag "1" (set by loadAd) lets the view in; tag "0" from destory or a
                    // dislike keeps a late render from re-showing the banner.
                    if (tag != null && tag.toString().equals("1")) {
                        // Clearing first keeps a single banner view in the container.
                        viewGroup.removeAllViews();
                        viewGroup.setVisibility(View.VISIBLE);
                        viewGroup.addView(view);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        //dislike设置
        bindDislike(ad);
    }

    /**
     * Choosing a dislike reason hides and empties the container and sets tag "0"; the next loadAd
     * sets tag "1" again, so the banner is hidden only until the next reload.
     */
    private void bindDislike(TTNativeExpressAd ad) {
        ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
                //don't need
            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                try {
                    if (viewGroup != null) {
                        viewGroup.removeAllViews();
                        viewGroup.setVisibility(View.GONE);
                        viewGroup.setTag("0");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                //don't need
            }
        });
    }

    /**
     * Starts true; onPause and destory set it false, onResume sets it true. delayTask reads it to
     * choose between reloading and waiting.
     */
    private boolean isCanReload = true;
    private final Runnable delayTask = new Runnable() {
        @Override
        public void run() {
            // After destory activity is null, so the reload chain stops here instead of reposting.
            if (viewGroup != null && activity != null && !activity.isFinishing()) {
                AdLogger.log(TAG, "delayTask " + isCanReload);
                // Clearing the queue keeps at most one delayTask pending, because loadAd or the
                // repost below adds exactly one back.
                handler.removeCallbacksAndMessages(null);

                if (isCanReload) {
                    //activity在前台 可以重新加载 否则延迟任务
                    loadAd();
                } else {
                    // While the activity is in the background, the task only re-arms itself every
                    // interval; the reload happens on the first firing after onResume.
                    handler.postDelayed(delayTask, AdConfigManager.getReloadInterval());
                }
            }
        }
    };

    private void loadAd() {
        // Scheduling first means the reload cycle continues even when this method returns early on
        // a cache hit or an error.
        handler.postDelayed(delayTask, AdConfigManager.getReloadInterval());
        // The previous cached, toutiao or gdt ad is destroyed before a new one is chosen.
        this.release();
        // Tag "1" re-enables toutiao rendering; the container stays hidden until a cached bean is
        // bound, a rendered view arrives or a gdt view is added.
        viewGroup.setTag("1");
        viewGroup.removeAllViews();
        viewGroup.setVisibility(View.GONE);
        Object result_ad = null;
        //分层
        BannerCacheManager bannerCacheManager = BannerCacheManager.getInstance();
        // The "banner" config is a comma-separated platform list, e.g. "toutiao,gdt"; matching is
        // exact, so only an item equal to "toutiao" enables the cache. An empty or null value
        // skips the cache entirely.
        String platforms = AdConfigManager.getConfig("banner");
        if (!TextUtils.isEmpty(platforms)) {
            List<String> platformList = Arrays.asList(platforms.split(","));
            //分层 移除过期的缓存数据
            for (BannerCache bannerCache : bannerCacheManager.configs) {
                List<TtBannerBean> ttBannerBeans = bannerCache.banners;
                if (ttBannerBeans != null && ttBannerBeans.size() > 0) {
                    // An explicit Iterator lets entries be removed during the scan without a
                    // ConcurrentModificationException.
                    Iterator<TtBannerBean> it = ttBannerBeans.iterator();
                    while (it.hasNext()) {
                        TtBannerBean ttBannerBean = it.next();
                        // Cached loaded entries (state 1) are kept until they expire; failed ones
                        // (state 2) are always dropped here.
                        if (ttBannerBean.state == 1 && ttBannerBean.isExpired()) {
                            it.remove();
                        } else if (ttBannerBean.state == 2) {
                            it.remove();
                        }
                    }
                }
            }
            //分层 找到tt第一层数据
            TtBannerBean tt1 = null;
            // Caches before the first one holding a loaded entry contain none, so this loop
            // ends with the highest-priority loaded entry across all caches; the strict
            // comparison keeps the earliest one on ties.
            for (BannerCache bannerCache : bannerCacheManager.configs) {
                if (tt1 == null) {
                    List<TtBannerBean> ttBannerBeans = bannerCache.banners;
                    if (ttBannerBeans != null && ttBannerBeans.size() > 0) {
                        for (TtBannerBean ttBannerBean : ttBannerBeans) {
                            if (ttBannerBean.state == 1) {
                                tt1 = ttBannerBean;
                                break;
                            }
                        }
                    }
                }
                //找到tt优先级最高的数据
                if (tt1 != null) {
                    List<TtBannerBean> ttBannerBeans = bannerCache.banners;
                    if (ttBannerBeans != null && ttBannerBeans.size() > 0) {
                        for (TtBannerBean ttBannerBean : ttBannerBeans) {
                            if (ttBannerBean.state == 1 && ttBannerBean.priority > tt1.priority) {
                                tt1 = ttBannerBean;
                            }
                        }
                    }
                }
            }
            // At most one candidate is added, and only when toutiao is listed in the config and a
            // loaded entry was found.
            List<AdCacheItem> candidates = new ArrayList<>();
            if (platformList.contains("toutiao") && tt1 != null) {
                candidates.add(tt1);
            }
            Object best = BannerCacheManager.selectBest(candidates);
            bannerCacheManager.removeShown(best);//使用后移除缓存池
            result_ad = best;
        }
        // Both branches restart caching, so every load consumes from the pool and starts refilling
        // it; only the log line differs.
        if (result_ad == null) {
            LogUtil.log("banner分层 未匹配到分层缓存");
            BannerCacheManager.getInstance().startCache(activity);//重新开始下一轮缓存
        } else {
            BannerCacheManager.getInstance().startCache(activity);//重新开始下一轮缓存
            if (result_ad instanceof TtBannerBean) {
                TtBannerBean bannerBean = (TtBannerBean) result_ad;
                LogUtil.log("banner分层 使用 tt " + bannerBean.isValid());
                // If isValid returns false, the cached entry has already been removed
                // from the pool and the code falls through to a live request.
                if (bannerBean.isValid()) {
                    // Kept so release destroys this cached ad's expressAd on the next reload or on
                    // destory.
                    curTtCacheBannerBean = bannerBean;
                    viewGroup.removeAllViews();
                    viewGroup.setTag("1");
                    viewGroup.setVisibility(View.VISIBLE);
                    // The bean takes over the container and the caller's listener. A failure
                    // inside bind is swallowed, and adInfo is still reported.
                    bannerBean.container = viewGroup;
                    bannerBean.listener = bannerListener;
                    try {
                        bannerBean.bind(this.activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (bannerListener != null) {
                        bannerListener.adInfo("toutiao", bannerBean.adId);
                    }
                    // A cache hit skips the live request; the next reload was already scheduled at
                    // the top.
                    return;
                }
            }
        }
        // Live-request path. A missing entity or ad id ends with onError, but the reload already
        // scheduled still fires later.
        AdEntity ad = AdConfigManager.getAdEntity("banner");
        if (ad == null) {
            if (bannerListener != null) {
                bannerListener.onError("未匹配到广告");
            }
            return;
        }
        String adId = ad.getRandomAdId();
        if (TextUtils.isEmpty(adId)) {
            if (bannerListener != null) {
                bannerListener.onError("未匹配到广告");
            }
            return;
        }
        // The request is recorded before dispatch, so it is counted even if the platform name
        // turns out to be unsupported below.
        AdConfigManager.recordAdRequest("banner", ad.getName(), adId);
        boolean handled = false;
        // Only "toutiao" and "gdt" are dispatched; any other name leaves handled false and ends in
        // onError.
        switch (ad.getName()) {
            case "toutiao":
                handled = true;
                if (bannerListener != null) {
                    bannerListener.adInfo("toutiao", adId);
                }
                loadCsj(adId);
                break;
            case "gdt":
                handled = true;
                if (bannerListener != null) {
                    bannerListener.adInfo("gdt", adId);
                }
                loadGdt(adId);
                break;
        }
        if (!handled) {
            if (bannerListener != null) {
                bannerListener.onError("未匹配到广告");
            }
        }
    }

    /**
     * Returns silently if the activity is gone, but reports onError if the toutiao SDK is not
     * initialized.
     */
    private void loadCsj(final String adId) {
        AdLogger.log(TAG, "加载穿山甲广告 " + adId);

        if (activity == null || activity.isFinishing()) return;

        if (!ToutiaoManager.initialized) {
            if (bannerListener != null) {
                bannerListener.onError("tt SDK未初始化");
            }
            return;
        }

        TTAdNative adNative = ToutiaoManager.getAdManager().createAdNative(activity);
        // Asks for one ad sized widthDp by bannerHeight in dp (for example 360 by 60), with a 600
        // by 100 image, also 6:1.
        AdSlot slot = new AdSlot.Builder().setCodeId(adId).setSupportDeepLink(true).setAdCount(1)
                .setExpressViewAcceptedSize(widthDp, bannerHeight).setImageAcceptedSize(600, 100).build();

        AdLogger.log(TAG, "adNative=" + adNative.getClass().getName());

        AdReporter.report("request", "", adId, "toutiao");
        adNative.loadBannerExpressAd(slot, new TTAdNative.NativeExpressAdListener() {
            // These flags limit the request_failed and request_success reports to one per request,
            // but every onError call is still passed to bannerListener.
            boolean errorReported, loadReported;

            @Override
            public void onError(int code, String msg) {
                String message = code + ":" + msg;
                AdLogger.log(TAG, "tt error " + message);

                if (!errorReported) {
                    errorReported = true;
                    AdReporter.report("request_failed", message, adId, "toutiao");
                }
                if (bannerListener != null) {
                    bannerListener.onError(message);
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (!loadReported) {
                    loadReported = true;
                    AdReporter.report("request_success", "", adId, "toutiao");
                }
                // Only the first ad in the list is used. render() leads to onRenderSuccess, which
                // adds the view when the tag is "1". A null or empty list goes to onError.
                if (ads != null && ads.size() > 0) {
                    mTTNativeExpressAd = ads.get(0);
                    bindAdListener(mTTNativeExpressAd, adId);
                    //调用render开始渲染广告
                    mTTNativeExpressAd.render();
                } else {
                    if (bannerListener != null) {
                        bannerListener.onError("广告无填充");
                    }
                }
            }
        });
    }

    /**
     * Unlike loadCsj, there is no activity check here. The gdt view is added to the container and
     * shown before its ad arrives.
     */
    private void loadGdt(final String adId) {
        AdLogger.log(TAG, "load gdt " + adId);

        UnifiedBannerADListener listener = new UnifiedBannerADListener() {
            // Once-only flags for the load, failure, exposure and click reports. onADClosed and
            // onNoAD still forward to bannerListener every time.
            boolean errorReported, loadReported, exposureReported, clickReported;

            @Override
            public void onADReceive() {
                AdLogger.log(TAG, "onADReceive");

                if (!loadReported) {
                    loadReported = true;
                    AdReporter.report("request_success", "", adId, "gdt");
                }
            }

            @Override
            public void onNoAD(AdError error) {
                String message = error.getErrorCode() + ":" + error.getErrorMsg();
                AdLogger.log(TAG, message);

                if (!errorReported) {
                    errorReported = true;
                    AdReporter.report("request_failed", message, adId, "gdt");
                }
                if (bannerListener != null) {
                    bannerListener.onError(message);
                }
            }

            @Override
            public void onADExposure() {
                AdLogger.log(TAG, "onADExposure");

                if (!exposureReported) {
                    exposureReported = true;
                    AdReporter.report("1", "", adId, "gdt");
                    if (bannerListener != null) {
                        bannerListener.onAdShow();
                    }
                }
            }

            @Override
            public void onADClosed() {
                AdLogger.log(TAG, "onADClosed");

                if (bannerListener != null) {
                    bannerListener.onClose();
                }
            }

            @Override
            public void onADClicked() {
                AdLogger.log(TAG, "onADClicked");

                if (!clickReported) {
                    clickReported = true;
                    AdReporter.report("2", "", adId, "gdt");
                    if (bannerListener != null) {
                        bannerListener.onAdClicked();
                    }
                }
            }

            @Override
            public void onADLeftApplication() {
                AdLogger.log(TAG, "onADLeftApplication");
            }

            @Override
            public void onADOpenOverlay() {
                AdLogger.log(TAG, "onADOpenOverlay");
            }

            @Override
            public void onADCloseOverlay() {
                AdLogger.log(TAG, "onADCloseOverlay");
            }
        };
        // Kept in the field so release destroys it on the next reload or on destory.
        mUnifiedBannerView = new UnifiedBannerView(activity, adId, listener);
        viewGroup.setVisibility(View.VISIBLE);
        viewGroup.addView(mUnifiedBannerView);
        // The request report is sent before loadAD, matching the toutiao path, which reports
        // before loadBannerExpressAd.
        AdReporter.report("request", "", adId, "gdt");
        mUnifiedBannerView.loadAD();
    }

    /**
     * Order matters: cancelling the handler and the gate stops reloads, tag "0" blocks late
     * renders, release frees the ads, and nulling viewGroup and activity makes any later callback
     * or delayTask bail out. Any exception is swallowed.
     */
    public void destory() {
        try {
            handler.removeCallbacksAndMessages(null);
            isCanReload = false;
            if (viewGroup != null) {
                viewGroup.removeAllViews();
                viewGroup.setTag("0");
                viewGroup.setVisibility(View.GONE);
            }
            release();
            viewGroup = null;
            activity = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each destroy is wrapped on its own, so one throwing does not skip the others. The fields are
     * not cleared here.
     */
    private void release() {
        try {
            if (viewGroup != null) {
                viewGroup.removeAllViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //分层
        if (curTtCacheBannerBean != null) {
            try {
                if (curTtCacheBannerBean.expressAd != null) {
                    curTtCacheBannerBean.expressAd.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mUnifiedBannerView != null) {
            try {
                mUnifiedBannerView.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mTTNativeExpressAd != null) {
            try {
                mTTNativeExpressAd.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only closes the gate; a pending delayTask still fires and reposts itself instead of
     * reloading.
     */
    public void onPause() {
        AdLogger.log(TAG, "onPause " + AdConfigManager.getReloadInterval() + ", " + isCanReload);
        isCanReload = false;
    }

    /**
     * Reopens the gate without reloading at once, so the next load can be up to one reload
     * interval away.
     */
    public void onResume() {
        AdLogger.log(TAG, "onResume " + AdConfigManager.getReloadInterval() + ", " + isCanReload);
        isCanReload = true;
    }

    /**
     * adInfo is called with the platform and ad id once one is chosen. onError covers no config,
     * no ad id, an unknown platform, an uninitialized toutiao SDK, load failures and no fill.
     */
    public interface BannerListener {
        void adInfo(String adSource, String adId);

        void onError(String error);

        void onClose();

        void onAdShow();

        void onAdClicked();
    }
}
