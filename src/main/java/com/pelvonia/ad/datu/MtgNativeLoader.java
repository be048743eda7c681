/*
 * Loads MBridge native advanced ads through MBNativeAdvancedHandler, either straight into a
 * caller's container or into a static cache for later display. preload runs request with preLoad
 * true, and onLoadSuccessed then appends the loader to the cache. showCache takes the oldest
 * cached loader, registers it with DatuManager and defers attaching its view until AdConfigManager
 * runs the "mtgmb" task. A container tag of "1" means the ad view is added and shown; any other
 * tag clears the container. The listener reports request, success, the first exposure and the
 * first click through AdReporter under the key "pId:uId".
 */
package com.pelvonia.ad.datu;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.pelvonia.ad.NoAdCall;
import com.pelvonia.ad.bean.AdEntity;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.CacheManager;
import com.pelvonia.ad.manager.MtgManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.tools.DisplayUtil;
import com.mbridge.msdk.out.MBMultiStateEnum;
import com.mbridge.msdk.out.MBNativeAdvancedHandler;
import com.mbridge.msdk.out.NativeAdvancedAdListener;

import java.util.ArrayList;

import org.json.JSONObject;

public final class MtgNativeLoader {

    /**
     * Loaders whose preload succeeded, oldest first. Only onLoadSuccessed with preLoad true adds
     * to it, and showCache removes from index 0.
     */
    private static final ArrayList<MtgNativeLoader> cache = new ArrayList<>();


    /**
     * No container is passed, so a successful load only lands in the cache. noAdCallback is still
     * null here, so a failed preload is only logged.
     */
    public static void preload(Activity context, AdEntity.MtgInfo mtgInfo) {
        MtgNativeLoader datuAd = new MtgNativeLoader(mtgInfo);
        datuAd.request(context, null, true);
    }


    /**
     * Called from the runAfterInit task in showCache, possibly later than the cache removal. The
     * adView.getParent() == null check keeps a view that already sits in a layout from being added
     * again, which Android's addView rejects.
     */
    private static void showAd(final MtgNativeLoader mtgAD, final Activity act, final ViewGroup nativeAdContainer) {
        try {
            if (act == null || act.isFinishing() || nativeAdContainer == null) {
                return;
            }
            mtgAD.container = nativeAdContainer;

            if (mtgAD.adView != null && mtgAD.adView.getParent() == null && mtgAD.container != null) {
                if (mtgAD.container.getTag().toString().equals("1")) {
                    mtgAD.container.setVisibility(View.VISIBLE);
                    mtgAD.container.addView(mtgAD.adView);
                } else {
                    mtgAD.container.removeAllViews();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean hasCache() {
        return cache.size() > 0;
    }

    /**
     * Returns true once a cached loader is taken, before it is actually shown, because display
     * waits for the "mtgmb" init task. Each call consumes at most one entry.
     */
    public static boolean showCache(final Activity act, ViewGroup nativeAdContainer, DatuManager.AdListener adListener) {
        try {
            if (hasCache()) {
                final MtgNativeLoader mtgNativeLoader = cache.remove(0);
                // Preloaded loaders are registered here rather than in request, matching what
                // request does for direct loads.
                DatuManager.addMgtScrope(act, mtgNativeLoader);
                AdConfigManager.runAfterInit("mtgmb", () -> showAd(mtgNativeLoader, act, nativeAdContainer));
                if (adListener != null && mtgNativeLoader.datuInfo != null) {
                    adListener.adInfo("mtg", mtgNativeLoader.datuInfo.pId + ":" + mtgNativeLoader.datuInfo.uId);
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
     * These three fields are package-private and are not assigned in this class. They stay null
     * unless other code in the package sets them, and every use checks for null first.
     */
    MBNativeAdvancedHandler handler;
    NoAdCall noAdCallback;
    DatuManager.AdListener adListener;
    private final AdEntity.MtgInfo datuInfo;
    private ViewGroup adView;
    private ViewGroup container;

    public MtgNativeLoader(AdEntity.MtgInfo datuInfo) {
        this.datuInfo = datuInfo;
    }


    /**
     * Without MtgManager.initialized it reports through noAdCallback and returns before creating a
     * handler. Otherwise it configures the handler, attaches a listener and calls load, and the
     * result arrives asynchronously in the listener.
     */
    public void request(final Activity act, ViewGroup nativeAdContainer, boolean preLoad) {
        try {
            if (!MtgManager.initialized) {
                if (noAdCallback != null) {
                    noAdCallback.back("mtg SDK未初始化");
                }
                return;
            }
            container = nativeAdContainer;
            // Example: pId "123" and uId "456" give "123:456", the key used for every report from
            // this request.
            final String adKey = datuInfo.pId + ":" + datuInfo.uId;
            AdReporter.report("request", "", adKey, "mtg");
            handler = new MBNativeAdvancedHandler(act, datuInfo.pId, datuInfo.uId);
            // The height is two thirds of the pixel width with integer division. If dpToPx returns
            // 900 the size is 900 by 600, and a width of 100 gives 66.
            int with = DisplayUtil.dpToPx(CacheManager.getDatuWidth());
            handler.setNativeViewSize(with, with * 2 / 3);
            handler.setCloseButtonState(MBMultiStateEnum.positive);
            handler.setPlayMuteState(1);
            handler.autoLoopPlay(3);

            // The style list pads and colours the title element and pads the media content.
            // setViewElementStyle is given this list before loading.
            JSONObject renderJson = new JSONObject("{\"list\": [{\n" +
                    "\"target\": \"title\",\n" +
                    "\"values\": {\n" +
                    "\"paddingLeft\": 15,\"backgroundColor\": \"yellow\",\n" +
                    "                    \"fontSize\": 15,\n" +
                    "                    \"color\": \"red\"\n" +
                    "                  }\n" +
                    "              },{\n" +
                    "                  \"target\": \"mediaContent\",\n" +
                    "\n" +
                    "                  \"values\": {\n" +
                    "                      \"paddingLeft\": 60\n" +
                    "                  }\n" +
                    "              }]\n" +
                    "            }");
            handler.setViewElementStyle(renderJson);

            // The view group is fetched before load, and the handler fills it once the ad arrives.
            // The listener and showAd attach this same instance.
            adView = handler.getAdViewGroup();


            handler.setAdListener(new NativeAdvancedAdListener() {
                // Flags live per listener, so one request reports exposure and click at most once
                // even if the SDK fires the callbacks repeatedly.
                boolean clicked, exposed;

                @Override
                public void onLoadSuccessed() {
                    AdLogger.log("---DatuMtg---", "onLoadSuccessed");
                    AdReporter.report("request_success", "", adKey, "mtg");
                    // preLoad is captured from request, so one listener either caches the loader
                    // or displays it, never both.
                    if (preLoad) {
                        // preloaded ads wait in the cache until showCache is called
                        cache.add(MtgNativeLoader.this);
                    } else {
                        try {
                            // The same attach rules as showAd, plus adInfo is reported only when
                            // the view is really added.
                            if (adView != null && adView.getParent() == null && container != null) {
                                if (container.getTag().toString().equals("1")) {
                                    if (adListener != null && datuInfo != null) {
                                        adListener.adInfo("mtg", datuInfo.pId + ":" + datuInfo.uId);
                                    }
                                    container.setVisibility(View.VISIBLE);
                                    container.addView(adView);
                                } else {
                                    container.removeAllViews();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onLoadFailed(String cause) {
                    AdLogger.log("---DatuMtg---", "onLoadFailed " + cause);
                    if (noAdCallback != null) {
                        noAdCallback.back(cause);
                    }
                }

                @Override
                public void onLogImpression() {
                    AdLogger.log("---DatuMtg---", "onLogImpression");
                    if (!exposed) {
                        exposed = true;
                        AdReporter.report("exposure", "", adKey, "mtg");
                        // datushow is called once per loader, on the first impression only.
                        DatuManager.datushow();
                    }
                }

                @Override
                public void onClick() {
                    AdLogger.log("---DatuMtg---", "onClick");
                    if (!clicked) {
                        clicked = true;
                        AdReporter.report("click", "", adKey, "mtg");
                    }
                }

                @Override
                public void onLeaveApp() {
                    AdLogger.log("---DatuMtg---", "onLeaveApp");

                }

                @Override
                public void showFullScreen() {
                    AdLogger.log("---DatuMtg---", "showFullScreen");

                }

                @Override
                public void closeFullScreen() {
                    AdLogger.log("---DatuMtg---", "closeFullScreen");

                }

                @Override
                public void onClose() {
                    AdLogger.log("---DatuMtg---", "onClose");

                }
            });

            handler.load();
            // Only direct loads register here, because preloaded loaders are registered when
            // showCache hands them out.
            if (!preLoad) {
                DatuManager.addMgtScrope(act, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when request returned before creating a handler.
     */
    public void release() {
        try {
            if (handler != null) {
                handler.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
