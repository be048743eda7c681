/*
 * Shows interstitial ads and keeps their caches filled. showChaping is throttled to one call per
 * 1500 ms and gated by a chance roll. It then tries the ad held by ChapingCacheManager, then each
 * provider class's own cached ad in a fixed order, and last a live load for the configured entry,
 * which falls back to showDadi on failure. After an unlayered show or load,
 * cacheByConfigWhenNoCache either refills the layered cache or, when layering is disabled,
 * preloads one unlayered ad through cache(). Each close callback can call showChaping once more
 * with followUp true, and that call cannot schedule another.
 */
package com.pelvonia.ad.chaping;

import android.app.Activity;
import android.text.TextUtils;

import com.pelvonia.ad.bean.AdEntity;
import com.pelvonia.ad.cache.chaping.ChapingCacheManager;
import com.pelvonia.ad.cache.interstitial.provider.GdtExpressInterstitial;
import com.pelvonia.ad.cache.interstitial.provider.GdtInterstitial;
import com.pelvonia.ad.cache.interstitial.provider.TtInterstitial;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.LogUtil;
import com.pelvonia.ad.tools.SpManager;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class ChapingManager {
    /**
     * Shared by every showChaping call, follow-ups included. It is set before the chance roll, so
     * a call that then finds nothing still blocks the next 1500 ms. A follow-up arriving within
     * 1500 ms of its own show is dropped.
     */
    private static final AtomicLong lastShowTime = new AtomicLong(0);

    /**
     * Preloads one unlayered interstitial. It does nothing when
     * ChapingCacheManager.getCache(false) returns an ad, when the config has no usable entry or
     * id, or when any provider already holds a cached ad. Unknown platform names match no case and
     * load nothing.
     */
    public static void cache(Activity activity) {
        try {
            ChapingCacheManager chapingCacheManager = ChapingCacheManager.getInstance();
            Object cache = chapingCacheManager.getCache(false);
            if (cache != null) {
                LogUtil.log("插屏 存在底价缓存 不再进行无底价缓存");
                return;
            }
            AdEntity adEntity = AdConfigManager.getAdEntity("chaping");
            if (adEntity == null) {
                return;
            }
            // The id is drawn before the name is checked, so an mtg entry also needs a non-empty
            // adId list to get past this point.
            String adId = adEntity.getRandomAdId();
            if (TextUtils.isEmpty(adId)) {
                return;
            }
            // One provider holding a cached ad is enough to stop, so a new preload starts only
            // when every provider listed here has nothing cached.
            if (InterstitialAds.hasCachedAds()) {
                return;
            }
            if (KsInterstitial.hasCached()) {
                return;
            }
            if (UnifiedGdtInterstitial.hasCached()) {
                return;
            }
            if (ExpressGdtInterstitial.hasCached()) {
                return;
            }
            if (MtgInterstitial.hasCached()) {
                return;
            }
            // A null name throws here and the catch below swallows it.
            switch (adEntity.getName()) {
                case "toutiao":
                    InterstitialAds.preload(activity, adId);
                    break;
                case "gdt":
                    UnifiedGdtInterstitial.preload(activity, adId);
                    break;
                case "gdt2":
                    ExpressGdtInterstitial.preload(activity, adId);
                    break;
                case "kuaishou":
                    KsInterstitial.preload(adId);
                    break;
                case "mtg": {
                    AdEntity.MtgInfo mtgInfo = adEntity.getRandomMtg();
                    if (mtgInfo != null) {
                        MtgInterstitial.preload(activity, mtgInfo);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With layering disabled, an unlayered preload starts only when notCache is true. With
     * layering enabled, the layered cache is refilled whatever notCache is. Called with false
     * after a layered miss, it therefore does nothing when layering is off.
     */
    private static void cacheByConfigWhenNoCache(Activity activity, boolean notCache) {
        if (AdConfigManager.isLayerDisabled("chaping")) {
            if (notCache) {
                LogUtil.log("插屏缓存 未启用价格分层 开始无底价预加载");
                cache(activity);
            }
        } else {
            LogUtil.log("插屏缓存 未匹配到分层缓存 开始价格分层缓存");
            ChapingCacheManager.getInstance().cache(activity);
        }
    }

    // 插屏延迟时间
    public static long delayTime() {
        // Read from SpManager key chaping_delay, 1000 when unset.
        return SpManager.getLong("chaping_delay", 1000);
    }

    /**
     * onNoAd gets a reason when nothing can be loaded. adInfo reports the platform name and ad id
     * when an ad is taken from the layered cache. The listener is also passed on to the provider
     * classes.
     */
    public interface AdListener {
        void onNoAd(String reason);

        void adInfo(String name, String adId);
    }

    public static void showChaping(Activity activity, AdListener listener) {
        // A call from outside, so the chance roll applies and a follow-up may be scheduled.
        showChaping(activity, listener, false);
    }

    /**
     * Runs under the class lock, so concurrent calls are serialised. followUp is true only for the
     * follow-up call made from a close callback. That call skips the chaping_gailv roll and forces
     * showAgainOnClose to false, so a user-triggered show chains at most one follow-up.
     */
    private static synchronized void showChaping(Activity activity, AdListener listener, boolean followUp) {

        // Example: a call at t=0 records the time, a call at t=1000 returns at once, and one at
        // t=1600 proceeds.
        if (System.currentTimeMillis() - lastShowTime.get() < 1500) return;
        lastShowTime.set(System.currentTimeMillis());

        try {
            // The draw is 0 to 99 and the call returns when chaping_gailv is below it. The default
            // 0 still passes on a draw of 0, so 1 in 100 calls go on. A value of 99 or more always
            // passes.
            int showChance = SpManager.getInt("chaping_gailv", 0);
            int random = new Random().nextInt(100);
            if (!followUp && showChance < random) return;

            int s_chance = SpManager.getInt("s_chance", 0);
            // The draw passes when it is at or below s_chance, so the default 0 still gives 1 in
            // 100. Every close callback below captures this value.
            boolean showAgainOnClose = new Random().nextInt(100) <= s_chance && !followUp;

            TtInterstitial ttInterstitial = null;
            GdtInterstitial gdtInterstitial = null;
            GdtExpressInterstitial gdtExpressInterstitial = null;
            com.pelvonia.ad.cache.interstitial.provider.KsInterstitial ksInterstitial = null;
            com.pelvonia.ad.cache.interstitial.provider.MtgInterstitial mtgInterstitial = null;

            // Taking a layered ad at once starts a new layered cache, so the next show has one
            // ready.
            Object cacheInterstitial = ChapingCacheManager.getInstance().getCache();
            if (cacheInterstitial != null) {
                ChapingCacheManager.getInstance().cache(activity);
                // A TtInterstitial whose isValid returns false matches no branch below
                // and falls through to the unlayered fallbacks.
                if (cacheInterstitial instanceof TtInterstitial && ((TtInterstitial) cacheInterstitial).isValid()) {
                    ttInterstitial = (TtInterstitial) cacheInterstitial;
                    LogUtil.log("插屏分层 使用 tt " + ttInterstitial.adId + ", price: " + ttInterstitial.priority);
                    if (listener != null) {
                        listener.adInfo("toutiao", ttInterstitial.adId);
                    }
                    // Runs back() when the ad closes and, if the roll allowed it, makes one
                    // follow-up show.
                    BackCallback callback = () -> {
                        if (showAgainOnClose) {
                            showChaping(activity, null, true);
                        }
                    };
                    if (ttInterstitial.isValid()) {
                        // The interaction listener carrying the close callback is attached before
                        // render is called.
                        TtInterstitial.TtInteractionListener eventListener = new TtInterstitial.TtInteractionListener(activity,
                                ttInterstitial.adId, ttInterstitial.expressAd);
                        eventListener.listener = callback;
                        ttInterstitial.expressAd.setExpressInteractionListener(eventListener);
                        ttInterstitial.expressAd.render();
                    } else {
                        ttInterstitial.notifyClosed();
                    }
                    return;
                } else if (cacheInterstitial instanceof GdtInterstitial) {
                    gdtInterstitial = (GdtInterstitial) cacheInterstitial;
                    // Other layered ads are used only when state is 1 and the ad is still valid.
                    // Otherwise the method continues with the unlayered fallbacks.
                    boolean usable = !gdtInterstitial.isExpired() && gdtInterstitial.state == 1;
                    if (usable) {
                        LogUtil.log("插屏分层 使用 gdt " + gdtInterstitial.adId + ", price: " + gdtInterstitial.priority);
                        if (listener != null) {
                            listener.adInfo("gdt", gdtInterstitial.adId);
                        }
                        // Set before the ad is shown, so closing it can trigger the follow-up.
                        gdtInterstitial.listener = () -> {
                            if (showAgainOnClose) {
                                showChaping(activity, null, true);
                            }
                        };
                        try {
                            // If the activity is null or finishing, nothing is shown but the
                            // method still returns here, after adInfo has been reported and
                            // without onNoAd.
                            if (activity != null && !activity.isFinishing() && gdtInterstitial.interstitialAd != null) {
                                gdtInterstitial.interstitialAd.showAsPopupWindow(activity);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                } else if (cacheInterstitial instanceof GdtExpressInterstitial) {
                    gdtExpressInterstitial = (GdtExpressInterstitial) cacheInterstitial;
                    // Usable needs only a non-null express ad and state 1; no expiry is checked
                    // for this type.
                    boolean usable = gdtExpressInterstitial.expressAd != null && gdtExpressInterstitial.state == 1;
                    if (usable) {
                        LogUtil.log("插屏分层 使用 gdt2 " + gdtExpressInterstitial.adId + ", price: " + gdtExpressInterstitial.priority);
                        if (listener != null) {
                            // Reported under the name "gdt", the same as the other gdt type.
                            listener.adInfo("gdt", gdtExpressInterstitial.adId);
                        }
                        gdtExpressInterstitial.listener = () -> {
                            if (showAgainOnClose) {
                                showChaping(activity, null, true);
                            }
                        };
                        try {
                            if (gdtExpressInterstitial.expressAd != null && activity != null && !activity.isFinishing()) {
                                gdtExpressInterstitial.expressAd.showHalfScreenAD(activity);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                } else if (cacheInterstitial instanceof com.pelvonia.ad.cache.interstitial.provider.KsInterstitial) {
                    ksInterstitial = (com.pelvonia.ad.cache.interstitial.provider.KsInterstitial) cacheInterstitial;
                    // Needs an unexpired ad, state 1 and a loaded ksAd.
                    boolean usable = !ksInterstitial.isExpired() && ksInterstitial.state == 1 && ksInterstitial.ksAd != null;
                    if (usable) {
                        LogUtil.log("插屏分层 使用 ks " + ksInterstitial.adId + ", price: " + ksInterstitial.priority);
                        if (listener != null) {
                            listener.adInfo("kuaishou", ksInterstitial.adId);
                        }
                        ksInterstitial.listener = () -> {
                            if (showAgainOnClose) {
                                showChaping(activity, null, true);
                            }
                        };
                        ksInterstitial.show(activity);
                        return;
                    }
                } else if (cacheInterstitial instanceof com.pelvonia.ad.cache.interstitial.provider.MtgInterstitial) {
                    mtgInterstitial = (com.pelvonia.ad.cache.interstitial.provider.MtgInterstitial) cacheInterstitial;
                    // Needs state 1, a handler and an unexpired ad.
                    boolean usable = mtgInterstitial.state == 1 && mtgInterstitial.mtgHandler != null && !mtgInterstitial.isExpired();
                    if (usable) {
                        LogUtil.log("插屏分层 使用 mtgmb " + mtgInterstitial.adId + ", price: " + mtgInterstitial.priority);
                        if (listener != null) {
                            listener.adInfo("mtg", mtgInterstitial.adId);
                        }
                        mtgInterstitial.listener = () -> {
                            if (showAgainOnClose) {
                                showChaping(activity, null, true);
                            }
                        };
                        mtgInterstitial.show(activity);
                        return;
                    }
                }
            } else {
                LogUtil.log("插屏分层 未匹配到分层缓存");
                // With layering enabled this starts a layered cache; with it disabled nothing
                // happens here, and the fallbacks below refill after they show.
                cacheByConfigWhenNoCache(activity, false);
            }

            // Unlayered cached ads are tried in this order: UnifiedGdt, InterstitialAds,
            // ExpressGdt, Ks, Mtg. The first one shown ends the call and asks for a refill with
            // notCache true.
            boolean shown = UnifiedGdtInterstitial.showCached(activity, listener, () -> {
                if (showAgainOnClose) {
                    showChaping(activity, null, true);
                }
            });
            if (shown) {
                cacheByConfigWhenNoCache(activity, true);
                return;
            }

            // showCached's outcome is not checked. Having cached ads is enough to end the call here.
            if (InterstitialAds.hasCachedAds()) {
                InterstitialAds.showCached(activity, listener, () -> {
                    if (showAgainOnClose) {
                        showChaping(activity, null, true);
                    }
                });
                cacheByConfigWhenNoCache(activity, true);
                return;
            }

            BackCallback callback = () -> {
                if (showAgainOnClose) {
                    showChaping(activity, null, true);
                }
            };

            // Each provider gets its own callback object, and every one of them behaves the same
            // way.
            shown = ExpressGdtInterstitial.showCached(activity, listener, callback);
            if (shown) {
                cacheByConfigWhenNoCache(activity, true);
                return;
            }

            BackCallback callback2 = () -> {
                if (showAgainOnClose) {
                    showChaping(activity, null, true);
                }
            };

            if (KsInterstitial.showCached(activity, listener, callback2)) {
                cacheByConfigWhenNoCache(activity, true);
                return;
            }

            BackCallback callback3 = () -> {
                if (showAgainOnClose) {
                    showChaping(activity, null, true);
                }
            };

            boolean hasCached = MtgInterstitial.showCached(activity, listener, callback3);

            if (hasCached) {
                cacheByConfigWhenNoCache(activity, true);
                return;
            }

            // Nothing was cached anywhere, so a live request is made. The config entry is tried
            // first and then the dadi entry. If both are missing, onNoAd is called.
            AdEntity adEntity = AdConfigManager.getAdEntity("chaping");
            if (adEntity == null) {
                adEntity = AdConfigManager.getDadiAdEntity("chaping");
                if (adEntity == null) {
                    if (listener != null) {
                        listener.onNoAd("未匹配到广告");
                    }
                    return;
                }
            }

            // An mtg entry also needs a non-empty adId list here, though its load uses
            // getRandomMtg.
            String adId = adEntity.getRandomAdId();
            if (TextUtils.isEmpty(adId)) {
                if (listener != null) {
                    listener.onNoAd("未匹配到广告");
                }
                return;
            }

            // The request is recorded before the load starts, whatever its outcome.
            AdConfigManager.recordAdRequest("chaping", adEntity.getName(), adId);

            // Each load failure goes to showDadi, which passes no close callback, so a fallback ad
            // never schedules a follow-up. If adEntity came from getDadiAdEntity, a failure makes
            // showDadi try the same dadi config once more.
            switch (adEntity.getName()) {
                case "toutiao":
                    InterstitialAds ads = new InterstitialAds();
                    ads.noAdCallback = code -> {
                        showDadi(activity, listener);
                    };
                    ads.load(activity, adId, listener, () -> {
                        if (showAgainOnClose) {
                            showChaping(activity, null, true);
                        }
                    });
                    break;
                case "kuaishou":
                    KsInterstitial ks = new KsInterstitial();
                    ks.load(activity, adId, code -> {
                        showDadi(activity, listener);
                    }, listener, () -> {
                        if (showAgainOnClose) {
                            showChaping(activity, null, true);
                        }
                    });
                    break;
                case "gdt":
                    UnifiedGdtInterstitial gdt = new UnifiedGdtInterstitial(adId);
                    gdt.failCallback = code -> {
                        showDadi(activity, listener);
                    };
                    gdt.show(activity, listener, () -> {
                        if (showAgainOnClose) {
                            showChaping(activity, null, true);
                        }
                    });
                    break;
                case "gdt2":
                    ExpressGdtInterstitial gdt2 = new ExpressGdtInterstitial(activity, adId);
                    gdt2.failCallback = code -> {
                        showDadi(activity, listener);
                    };
                    gdt2.closeCallback = () -> {
                        if (showAgainOnClose) {
                            showChaping(activity, null, true);
                        }
                    };
                    gdt2.load(true, activity, listener);
                    break;
                case "mtg":
                    AdEntity.MtgInfo mtgInfo = adEntity.getRandomMtg();
                    if (mtgInfo != null) {
                        MtgInterstitial mtgi = new MtgInterstitial(mtgInfo);
                        mtgi.failCallback = reason -> {
                            showDadi(activity, listener);
                        };
                        mtgi.closeCallback = () -> {
                            if (showAgainOnClose) {
                                showChaping(activity, null, true);
                            }
                        };
                        mtgi.load(activity, false, listener);
                    } else {
                        // An mtg entry without MtgInfo goes straight to the fallback.
                        showDadi(activity, listener);
                    }
                    break;
                default:
                    // Unknown platform names also go to the fallback.
                    showDadi(activity, listener);
                    break;
            }

            // Runs after any live load has been started, not after it finishes. With layering
            // disabled, cache() returns early if a provider already holds a cached ad.
            cacheByConfigWhenNoCache(activity, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes one attempt with the dadi entry. Failures reach onNoAd as the platform name followed
     * by the code. No close callback is passed, so no follow-up is chained. There is no mtg case,
     * so an mtg dadi entry ends in the default branch and onNoAd.
     */
    private static void showDadi(Activity activity, AdListener listener) {
        try {
            AdLogger.log("--- 缓存 ---", "插屏打底");
            AdEntity adEntity = AdConfigManager.getDadiAdEntity("chaping");
            if (adEntity == null) {
                if (listener != null) {
                    listener.onNoAd("未匹配到广告");
                }
                return;
            }

            String adId = adEntity.getRandomAdId();
            if (TextUtils.isEmpty(adId)) {
                if (listener != null) {
                    listener.onNoAd("未匹配到广告");
                }
                return;
            }

            AdConfigManager.recordAdRequest("chaping", adEntity.getName(), adId);

            switch (adEntity.getName()) {
                case "toutiao":
                    AdLogger.log("--- 缓存 ---", "插屏打底 tt");
                    InterstitialAds tt = new InterstitialAds();
                    tt.noAdCallback = code -> {
                        if (listener != null) {
                            listener.onNoAd("toutiao " + code);
                        }
                    };
                    // A null close callback means closing this ad starts nothing further.
                    tt.load(activity, adId, listener, null);
                    break;
                case "gdt":
                    AdLogger.log("--- 缓存 ---", "插屏打底 gdt");
                    UnifiedGdtInterstitial gdt = new UnifiedGdtInterstitial(adId);
                    gdt.failCallback = code -> {
                        if (listener != null) {
                            listener.onNoAd("gdt " + code);
                        }
                    };
                    gdt.show(activity, listener, null);
                    break;
                case "gdt2":
                    AdLogger.log("--- 缓存 ---", "插屏打底 gdt2");
                    ExpressGdtInterstitial gdt2 = new ExpressGdtInterstitial(activity, adId);
                    // gdt2 failures are reported with the "gdt " prefix.
                    gdt2.failCallback = code -> {
                        if (listener != null) {
                            listener.onNoAd("gdt " + code);
                        }
                    };
                    gdt2.load(true, activity, listener);
                    break;
                case "kuaishou":
                    AdLogger.log("--- 缓存 ---", "插屏打底 ks");
                    KsInterstitial ks = new KsInterstitial();
                    ks.load(activity, adId, code -> {
                        if (listener != null) {
                            listener.onNoAd("kuaishou " + code);
                        }
                    }, listener,null);
                    break;
                default:
                    // An unknown name, mtg included, only reports onNoAd and loads nothing.
                    if (listener != null) {
                        listener.onNoAd("未匹配到广告");
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
