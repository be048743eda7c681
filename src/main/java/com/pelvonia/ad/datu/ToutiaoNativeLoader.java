/*
 * Loads Pangle express native ads through TTAdNative on two paths that share ExpressAdWrapper.
 * preload fills a static cache with wrappers, and a static requesting flag keeps more than one
 * preload from being in flight. load requests a single ad and renders it at once into the given
 * container. A wrapper binds itself as the interaction listener, renders, and on onRenderSuccess
 * places the view according to the container tag. showCache hands out the oldest cached wrapper
 * and renders it once AdConfigManager runs the "toutiao" init task.
 */
package com.pelvonia.ad.datu;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.pelvonia.ad.NoAdCall;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.CacheManager;
import com.pelvonia.ad.manager.ToutiaoManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.tools.AppContext;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.ArrayList;
import java.util.List;

public final class ToutiaoNativeLoader {

    /**
     * The express height keeps a 375:280 ratio to the width. A width of 375 gives 280, and 300
     * gives 224. Image size is fixed at 640 by 320, and one ad is requested per call.
     */
    public static AdSlot buildSlot(String pId) {
        float width = CacheManager.getDatuWidth();
        return new AdSlot.Builder()
                .setCodeId(pId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize
                        (width, 280f * width / 375f)
                .setImageAcceptedSize(640, 320)
                .build();
    }

    /**
     * Set by preload and cleared in both of its callbacks. load neither checks nor sets it, so a
     * direct load can overlap a preload.
     */
    private static boolean requesting;
    private static final List<ExpressAdWrapper> cache = new ArrayList<>();

    public static void preload(Activity act, final String pId) {
        // A pId of "0" skips the request entirely. Unlike load, this path does not check
        // ToutiaoManager.initialized.
        if (act == null || pId == null || pId.equals("0") || requesting) {
            return;
        }
        requesting = true;
        AdReporter.report("request", "", pId, "toutiao");
        AdSlot slot = buildSlot(pId);
        ToutiaoManager.getAdManager().createAdNative(AppContext.getContext().getApplicationContext()).loadNativeExpressAd(slot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                requesting = false;
                // Code and text are merged for logging and reporting. For example, code 40001 with
                // "bad slot" becomes "40001:bad slot".
                message = code + ":" + message;
                AdLogger.log("--- 大图 tt ----", "onError: " + message);
                AdReporter.report("request_failed", message, pId, "toutiao");

            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                requesting = false;
                if (ads != null && ads.size() > 0) {
                    AdReporter.report("request_success", "", pId, "toutiao");
                    // Every returned ad is cached, even though the slot asks for one.
                    for (TTNativeExpressAd ad : ads) {
                        ExpressAdWrapper expressAdWrapper = new ExpressAdWrapper(ad, pId);
                        cache.add(expressAdWrapper);
                    }
                } else {
                    AdReporter.report("request_failed", "未返回数据", pId, "toutiao");
                }

            }
        });
    }

    /**
     * Uses only the first returned ad and leaves the cache untouched. A failure or empty fill is
     * reported through callback with the merged error or the no-fill text.
     */
    public static void load(final Activity act, final String pId, final ViewGroup nativeAdContainer, final NoAdCall callback, final DatuManager.AdListener adListener) {
        if (!ToutiaoManager.initialized) {
            if (callback != null) {
                callback.back("csj SDK未初始化");
            }
            return;
        }


        AdReporter.report("request", "", pId, "toutiao");

        AdSlot slot = buildSlot(pId);

        ToutiaoManager.getAdManager().createAdNative(AppContext.getContext().getApplicationContext()).loadNativeExpressAd(slot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                message = code + ":" + message;
                AdLogger.log("--- 大图 tt ----", "onError: " + message);
                AdReporter.report("request_failed", message, pId, "toutiao");
                if (callback != null) {
                    callback.back(message);
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads != null && ads.size() > 0) {
                    AdReporter.report("request_success", "", pId, "toutiao");
                    if (adListener != null) {
                        adListener.adInfo("toutiao", pId);
                    }
                    ExpressAdWrapper expressAdWrapper = new ExpressAdWrapper(ads.get(0), pId);
                    expressAdWrapper.render(act, nativeAdContainer);
                } else {
                    AdReporter.report("request_failed", "csj未填充", pId, "toutiao");
                    if (callback != null) {
                        callback.back("csj未填充");
                    }
                }
            }
        });
    }


    /**
     * Holds one express ad and serves as its interaction listener. The clicked and exposed flags
     * make each event report once per wrapper.
     */
    private static class ExpressAdWrapper implements TTNativeExpressAd.ExpressAdInteractionListener {
        private final TTNativeExpressAd ad;
        private boolean clicked, exposed;
        private final String pId;
        private ViewGroup container;

        public ExpressAdWrapper(TTNativeExpressAd ad, String pId) {
            this.ad = ad;
            this.pId = pId;
        }

        /**
         * The container is stored before render because onRenderSuccess attaches the view
         * asynchronously. Choosing a dislike reason clears the container.
         */
        public void render(final Activity act, final ViewGroup nativeAdContainer) {
            this.container = nativeAdContainer;
            ad.setExpressInteractionListener(this);
            ad.setDislikeCallback(act, new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onShow() {

                }

                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    try {
                        if (nativeAdContainer != null) {
                            nativeAdContainer.removeAllViews();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            ad.render();
        }


        @Override
        public void onAdClicked(View view, int type) {
            AdLogger.log("--- 大图 tt ----", "onAdClicked");
            if (!clicked) {
                clicked = true;
                // Click and exposure events are reported with the codes "2" and "1", while request
                // events use names.
                AdReporter.report("2", "", pId, "toutiao");
            }

        }

        @Override
        public void onAdShow(View view, int type) {
            AdLogger.log("--- 大图 tt ----", "onAdShow");
            if (!exposed) {
                exposed = true;
                DatuManager.datushow();
                AdReporter.report("1", "", pId, "toutiao");
            }

        }

        @Override
        public void onRenderFail(View view, String msg, int code) {
            AdLogger.log("--- 大图 tt ----", "onRenderFail");

        }

        /**
         * Old children are removed first, so the container holds at most this view. Any tag other
         * than "1" hides the container with GONE instead of leaving it empty but visible.
         */
        @Override
        public void onRenderSuccess(View view, float width, float height) {
            AdLogger.log("--- 大图 tt ----", "onRenderSuccess");
            if (container != null) {
                container.removeAllViews();
                if (container.getTag().toString().equals("1")) {
                    container.setVisibility(View.VISIBLE);
                    container.addView(view);
                } else {
                    container.setVisibility(View.GONE);
                }
            }

        }
    }

    public static boolean hasCache() {
        return cache.size() > 0;
    }

    /**
     * Same consumption rules as the MBridge cache: the oldest wrapper is removed and true is
     * returned before rendering happens. No DatuManager registration is done here.
     */
    public static boolean showCache(final Activity act, final ViewGroup nativeAdContainer, DatuManager.AdListener adListener) {
        try {
            if (cache.size() > 0) {
                final ExpressAdWrapper expressAdWrapper = cache.remove(0);
                AdConfigManager.runAfterInit("toutiao", () -> showAd(expressAdWrapper, act, nativeAdContainer));
                if (adListener != null) {
                    adListener.adInfo("toutiao", expressAdWrapper.pId);
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Rendering only starts the process. The view is attached later in onRenderSuccess.
     */
    private static void showAd(final ExpressAdWrapper expressAdWrapper, final Activity act, final ViewGroup nativeAdContainer) {
        expressAdWrapper.render(act, nativeAdContainer);
    }
}
