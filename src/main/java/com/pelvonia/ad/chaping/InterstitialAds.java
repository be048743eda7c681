/*
 * Loads and shows interstitial express ads from the ad SDK. preload fetches ads into a static
 * queue shared by all instances. showCached takes the oldest ad and, after
 * ChapingManager.delayTime(), renderAd makes the item its own interaction listener and renders it.
 * The item shows itself when rendering succeeds and reports its show and its click once each. load
 * makes a direct request, queues the results and shows at once, and tells noAdCallback about
 * failures. Ads are sized at 80% of the screen width with a 2:3 width-to-height ratio; in
 * landscape they use 80% of the shorter side as the height with a 3:2 ratio.
 */
package com.pelvonia.ad.chaping;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.pelvonia.ad.NoAdCall;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.ToutiaoManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.tools.DisplayUtil;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.ArrayList;
import java.util.List;

public final class InterstitialAds {

    /**
     * Static, so it switches the sizing for every later preload and load.
     */
    public static boolean landscape = false;

    /**
     * Wraps one loaded ad and listens for its events; activity and callback are set just before it
     * is rendered.
     */
    final static class InterstitialAdItem implements TTNativeExpressAd.AdInteractionListener {

        final TTNativeExpressAd mTTAd;
        final String id;
        /**
         * These flags limit each item to one show report and one click report.
         */
        private boolean shown = false, clicked = false;
        Activity activity;
        BackCallback callback;

        public InterstitialAdItem(TTNativeExpressAd ad, String id) {
            mTTAd = ad;
            this.id = id;
        }

        /**
         * The callback is the one showCached stored; it is null if none was given.
         */
        @Override
        public void onAdDismiss() {
            // 插屏广告关闭时回调
            AdLogger.log("---穿山甲插屏---", "onAdDismiss");
            if (callback != null) {
                callback.back();
            }
        }

        @Override
        public void onAdShow(View view, int type) {
            AdLogger.log("---穿山甲插屏---", "onAdShow");
        }

        @Override
        public void onAdClicked(View view, int type) {
            AdLogger.log("---穿山甲插屏---", "onAdClicked");
            if (!clicked) {
                clicked = true;
                AdReporter.reportAd("2", "", id, "toutiao");
            }
        }

        /**
         * Showing waits for rendering to succeed and happens only while the activity is alive and
         * this item has not been shown. The show is reported before the show call runs.
         */
        @Override
        public void onRenderSuccess(View view, float width, float height) {
            AdLogger.log("---穿山甲插屏---", "onRenderSuccess");
            try {
                if (activity != null && !activity.isFinishing() && !shown) {
                    shown = true;
                    AdReporter.reportAd("1", "", id, "toutiao");
                    // 展示插屏
                    mTTAd.showInteractionExpressAd(activity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A render failure is only logged; no listener or callback is told from here.
         */
        @Override
        public void onRenderFail(View view, String msg, int code) {
            AdLogger.log("---穿山甲插屏---", "onRenderFail: " + (code + ":" + msg));
        }
    }

    /**
     * Oldest first: preload and load append, and showCached takes index 0.
     */
    private static final List<InterstitialAdItem> cachedAds = new ArrayList<>();

    /**
     * Does nothing when the queue is empty. The item leaves the queue at once, so it cannot be
     * handed out twice while its render is pending.
     */
    public static void showCached(Activity activity, final ChapingManager.AdListener adListener, final BackCallback callback) {
        try {
            if (cachedAds.size() > 0) {
                final InterstitialAdItem item = cachedAds.remove(0);
                item.callback = callback;
                DisplayUtil.postOnMainThreadDelayed(() -> renderAd(activity, adListener, item), ChapingManager.delayTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the activity is gone by the time the delay ends, the item is already out of the queue and
     * is dropped. The listener is set before render() so that onRenderSuccess reaches this item.
     */
    private static void renderAd(Activity activity, final ChapingManager.AdListener adListener, InterstitialAdItem item) {
        if (activity == null || activity.isFinishing())
            return;
        if (adListener != null) {
            adListener.adInfo("toutiao", item.id);
        }
        item.activity = activity;
        AdConfigManager.record("chaping", "toutiao", item.id);
        //设置广告事件监听

        item.mTTAd.setExpressInteractionListener(item);
        item.mTTAd.render();
    }

    /**
     * Volatile because it is written from the SDK callbacks as well as from the caller.
     */
    private static volatile boolean requesting = false;

    public static void preload(Activity activity, final String posId) {
        try {
            // An empty id or "0" means there is no ad position to load.
            if (TextUtils.isEmpty(posId) || posId.equals("0")) {
                return;
            }
            // Preloading is skipped while any ad is still queued.
            if (hasCachedAds()) {
                return;
            }
            // Blocks overlapping preloads; both load callbacks clear it, so the next preload can
            // start only after the current one answers. A request that fails to start clears it too.
            if (requesting) {
                return;
            }
            requesting = true;
            // A width of 288 dp gives a height of 432 dp; in landscape, a height of 300 dp gives a
            // width of 450 dp.
            int expectWidth = DisplayUtil.pxToDp(DisplayUtil.getScreenWidth() * 0.8f);
            int expectHeight = expectWidth * 3 / 2;
            if (landscape) {
                expectHeight = DisplayUtil.pxToDp(Math.min(DisplayUtil.getScreenWidth(), DisplayUtil.getScreenHeight()) * 0.8f);
                expectWidth = expectHeight * 3 / 2;
            }
            AdLogger.log("---穿山甲插屏---", "w: " + expectWidth + ", h: " + expectHeight);
            //创建TTAdNative对象
            TTAdNative mTTAdNative = ToutiaoManager.getAdManager().createAdNative(activity);
            //创建广告请求参数AdSlot
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(posId)
                    .setSupportDeepLink(true)
                    .setAdCount(1)
                    //模板广告期望的宽高,单位dp
                    .setExpressViewAcceptedSize(expectWidth, expectHeight)
                    .build();
            AdReporter.reportAd("request", "", posId, "toutiao");
            mTTAdNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onError(int code, String msg) {
                    requesting = false;
                    final String desc = code + ":" + msg;
                    AdLogger.log("---穿山甲插屏---", "onError: " + desc);
                    AdReporter.reportAd("request_failed", desc, posId, "toutiao");
                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                    requesting = false;
                    AdLogger.log("---穿山甲插屏---", "onNativeExpressAdLoad: " + list);
                    AdReporter.reportAd("request_success", "", posId, "toutiao");
                    try {
                        if (list != null && list.size() > 0) {
                            TTNativeExpressAd ad;
                            for (int i = 0; i < list.size(); i++) {
                                ad = list.get(i);
                                final InterstitialAdItem item = new InterstitialAdItem(ad, posId);
                                cachedAds.add(item);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            requesting = false;
            e.printStackTrace();
        }
    }

    public static boolean hasCachedAds() {
        return cachedAds.size() > 0;
    }

    /**
     * Told when load gets no ad, either because the SDK is not ready or because the load failed.
     */
    NoAdCall noAdCallback;

    /**
     * Unlike preload, this does not check the queue or the requesting flag, and an empty posId
     * returns without telling noAdCallback.
     */
    public final void load(final Activity activity, final String posId, final ChapingManager.AdListener adListener, final BackCallback callback) {
        try {
            if (!ToutiaoManager.initialized) {
                if (noAdCallback != null) {
                    noAdCallback.back("csj SDK未初始化");
                }
                return;
            }
            if (TextUtils.isEmpty(posId) || posId.equals("0")) {
                return;
            }
            int expectWidth = DisplayUtil.pxToDp(DisplayUtil.getScreenWidth() * 0.8f);
            int expectHeight = expectWidth * 3 / 2;
            if (landscape) {
                expectHeight = DisplayUtil.pxToDp(Math.min(DisplayUtil.getScreenWidth(), DisplayUtil.getScreenHeight()) * 0.8f);
                expectWidth = expectHeight * 3 / 2;
            }
            AdLogger.log("---穿山甲插屏---", "w: " + expectWidth + ", h: " + expectHeight);
            //创建TTAdNative对象
            TTAdNative mTTAdNative = ToutiaoManager.getAdManager().createAdNative(activity);
            //创建广告请求参数AdSlot
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(posId)
                    .setSupportDeepLink(true)
                    .setAdCount(1)
                    //模板广告期望的宽高,单位dp
                    .setExpressViewAcceptedSize(expectWidth, expectHeight)
                    .build();
            AdReporter.reportAd("request", "", posId, "toutiao");
            mTTAdNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onError(int code, String msg) {
                    AdLogger.log("---穿山甲插屏---", "onError: " + code + ", " + msg);
                    if (noAdCallback != null) {
                        noAdCallback.back(code + ", " + msg);
                    }
                    AdReporter.reportAd("request_failed", code + ", " + msg, posId, "toutiao");
                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                    AdLogger.log("---穿山甲插屏---", "onNativeExpressAdLoad: " + list);
                    AdReporter.reportAd("request_success", "", posId, "toutiao");
                    // An empty list is not reported to noAdCallback.
                    if (list != null) {
                        TTNativeExpressAd ad;
                        for (int i = 0; i < list.size(); i++) {
                            ad = list.get(i);
                            final InterstitialAdItem item = new InterstitialAdItem(ad, posId);
                            cachedAds.add(item);
                        }
                    }
                    // showCached takes the oldest queued ad, which may be an earlier preloaded one
                    // rather than the ad just loaded.
                    if (cachedAds.size() > 0) {
                        showCached(activity, adListener, callback);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
