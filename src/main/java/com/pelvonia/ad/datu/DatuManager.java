/*
 * Picks and shows a large ("datu") ad in a ViewGroup the caller supplies. It tries three sources
 * in turn: a price-tiered cache, then a no-floor preload cache from any network, and last a live
 * request to the network named by the configured AdEntity. loadAd builds an instance whose
 * constructor runs showDatu with req false. A failure on that first pass calls showDatu again with
 * req true, which reads the fallback entity from getDadiAdEntity and reports onNoAd to the
 * AdListener if that also fails. The container's tag "1" marks the slot as wanted and hide sets
 * "0", and the deferred render callbacks check this tag before making the slot visible. Static
 * helpers keep the preload caches filled and pass activity lifecycle calls to MtgNativeLoader
 * instances kept in a shared list of MgtScope pairs.
 */
package com.pelvonia.ad.datu;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.am.crypto.R;
import com.pelvonia.ad.bean.AdEntity;
import com.pelvonia.ad.cache.datu.DatuCacheManager;
import com.pelvonia.ad.cache.datu.item.GdtExpressAd;
import com.pelvonia.ad.cache.datu.item.GdtExpressAd2;
import com.pelvonia.ad.cache.datu.item.KuaishouNativeAd;
import com.pelvonia.ad.cache.datu.item.MtgAdvancedNativeAd;
import com.pelvonia.ad.cache.datu.item.MtgImageTarget;
import com.pelvonia.ad.cache.datu.item.MtgNativeAd;
import com.pelvonia.ad.cache.datu.item.TtExpressAd;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.CacheManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.tools.DisplayUtil;
import com.pelvonia.ad.tools.LogUtil;
import com.pelvonia.ad.tools.SpManager;
import com.pelvonia.ad.view.KsNativeAdView;
import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.mbridge.msdk.widget.MBAdChoice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Instances come only from loadAd. Each one keeps the container and the loaders its own live
 * requests created, so that hide can later release exactly those.
 */
public class DatuManager {
    /**
     * adPosition must be set before showDatu runs, because showDatu reads it to look up the
     * AdEntity. Passing req false makes the first pass try the tiered cache before anything else.
     */
    private DatuManager(Activity activity, final ViewGroup viewGroup, AdListener adListener) {
        this.adPosition = "datu";
        this.adListener = adListener;
        showDatu(activity, viewGroup, false);
    }

    /**
     * 绑定 mtgmb 加载器与展示它的 Activity
     */
    static final class MgtScope {
        /**
         * The lifecycle helpers compare this field by reference, so an entry matches only the very
         * same Activity instance it was registered with.
         */
        Activity activity;
        MtgNativeLoader loader;

        public MgtScope(Activity activity, MtgNativeLoader loader) {
            this.activity = activity;
            this.loader = loader;
        }
    }
    /**
     * Shared by every instance. It stays null until addMgtScrope first runs, which is why each
     * lifecycle helper checks for null before iterating.
     */
    static private List<MgtScope> mgtScropeList;
    private AdListener adListener;
    private String adPosition;
    /**
     * Forwards onResume to the handler of each loader registered for this exact activity and skips
     * loaders whose handler is null. Each entry has its own try block, so an exception from one
     * loader does not stop the remaining loaders from being resumed.
     */
    static public void mgtResume(Activity activity) {
        try {
            if (mgtScropeList != null) {
                for (MgtScope scope : mgtScropeList) {
                    if (scope.activity == activity) {
                        MtgNativeLoader loader = scope.loader;
                        try {
                            if (loader.handler != null) {
                                loader.handler.onResume();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The counterpart of mgtResume: it forwards onPause in the same way, with the same per-entry
     * exception handling and the same null-handler skip.
     */
    static public void mgtPause(Activity activity) {
        try {
            if (mgtScropeList != null) {
                for (MgtScope scope : mgtScropeList) {
                    if (scope.activity == activity) {
                        MtgNativeLoader loader = scope.loader;
                        try {
                            if (loader.handler != null) {
                                loader.handler.onPause();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses an explicit Iterator so that matching entries can be removed during the scan; removing
     * from the list inside a for-each would throw ConcurrentModificationException. Each matching
     * loader is released first and its entry dropped afterwards, so the list no longer refers to
     * the destroyed Activity.
     */
    static public void mgtDestory(Activity activity) {
        try {
            if (mgtScropeList != null) {
                Iterator<MgtScope> iterator = mgtScropeList.iterator();
                while (iterator.hasNext()) {
                    MgtScope scope = iterator.next();
                    if (scope.activity == activity) {
                        scope.loader.release();
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private DatuManager() {
    }

    /**
     * Log tag passed to every AdLogger call in this class.
     */
    public static final String TAG = "--- 大图 ---";

    /**
     * Sets the tag to "0" before anything else, so a deferred render that checks for "1" keeps the
     * slot hidden even if it runs later. It then releases every loader this instance holds, each
     * in its own try block, so that one failure does not skip the others.
     */
    public void hide() {
        try {
            if (viewGroup != null) {
                viewGroup.setTag("0");
                viewGroup.removeAllViews();
                viewGroup.setVisibility(View.GONE);
            }
            if (datuGdt != null) {
                try {
                    if (datuGdt.container != null) {
                        datuGdt.container.removeAllViews();
                    }
                    if (datuGdt.adView != null) {
                        datuGdt.adView.destroy();
                    }
                    // Dropping the listener stops later callbacks from this gdt loader from
                    // reaching the caller's AdListener once the slot is hidden.
                    datuGdt.listener = null;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if (datuGdt2 != null) {
                try {
                    if (datuGdt2.container != null) {
                        datuGdt2.container.removeAllViews();
                    }
                    if (datuGdt2.adData != null) {
                        datuGdt2.adData.destroy();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            // This field is set only after the tiered mtg branch of showDatu has run, so in every
            // other case it is null and this block is skipped.
            if (mtgCacheDatuBean != null) {
                try {
                    if (mtgCacheDatuBean.nativeHandler != null) {
                        mtgCacheDatuBean.nativeHandler.release();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if (datuMtgmb != null) {
                datuMtgmb.release();
            }
            if (datuMtg != null) {
                try {
                    if (datuMtg.handler != null) {
                        datuMtg.handler.release();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A single static slot: each call to setDatuShowInterface replaces the previous one. In the
     * shown code datushow fires it only after a tiered kuaishou ad view is attached.
     */
    static DatuShowInterface datuShowInterface;
    public interface DatuShowInterface {
        void onShow();
    }

    public static void setDatuShowInterface(DatuShowInterface datuShowInterface) {
        DatuManager.datuShowInterface = datuShowInterface;
    }

    /**
     * Does nothing when no interface has been set.
     */
    public static void datushow() {
        if (datuShowInterface != null) {
            datuShowInterface.onShow();
        }
    }

    /**
     * Synchronized so that the lazy creation of the list and the add cannot interleave between
     * threads. The same activity may be added more than once; each entry then receives its own
     * lifecycle calls.
     */
    public static synchronized void addMgtScrope(Activity context, MtgNativeLoader loader) {
        if (mgtScropeList == null) {
            mgtScropeList = new ArrayList<>();
        }
        MgtScope mgtScope = new MgtScope(context, loader);
        mgtScropeList.add(mgtScope);
    }

    /**
     * Starts at most one no-floor preload per call, for the network named by the configured
     * entity. It returns without loading when a tiered entry already exists (getCache(false)),
     * when the entity or its ad id is missing, or when any network's preload cache is already
     * available.
     */
    public static void cache(Activity activity) {
        try {
            Object cache = DatuCacheManager.getInstance().getCache(false);
            if (cache != null) {
                LogUtil.log("大图 存在底价缓存 不再进行无底价缓存");
                return;
            }
            AdEntity adEntity = AdConfigManager.getAdEntity("datu");
            if (adEntity == null) {
                return;
            }
            String adId = adEntity.getRandomAdId();
            if (TextUtils.isEmpty(adId)) {
                return;
            }
            // Checked in the order tt, gdt, gdt2, ks, mtg, mtgmb. The first available cache ends
            // the method, so a ready preload from any network suppresses a new one.
            if (ToutiaoNativeLoader.hasCache()) {
                AdLogger.log(TAG, "tt 预加载缓存可用");
                return;
            }
            if (GdtExpressLoader.hasCached()) {
                AdLogger.log(TAG, "gdt 预加载缓存可用");
                return;
            }
            if (GdtExpressLoader2.hasCached()) {
                AdLogger.log(TAG, "gdt2 预加载缓存可用");
                return;
            }
            if (KuaishouFeedAd.hasCached()) {
                AdLogger.log(TAG, "kuaishou 预加载缓存可用");
                return;
            }
            if (MtgFeedAd.hasCached()) {
                AdLogger.log(TAG, "mtg 预加载缓存可用");
                return;
            }
            if (MtgNativeLoader.hasCache()) {
                AdLogger.log(TAG, "mtg 预加载缓存可用");
                return;
            }
            // Maps the network name to a branch number. An unknown name stays at -1 and falls to
            // default, so nothing is preloaded. These numbers apply only here; showDatu uses its
            // own mapping, where gdt is 1 and gdt2 is 2.
            int i = -1;
            switch (adEntity.getName()) {
                case "toutiao":
                    i = 3;
                    break;
                case "gdt":
                    i = 2;
                    break;
                case "gdt2":
                    i = 1;
                    break;
                case "kuaishou":
                    i = 0;
                    break;
                case "mtg":
                    i = 4;
                    break;
                case "mtgmb":
                    i = 5;
                    break;
                default:
                    break;
            }
            switch (i) {
                case 0:
                    AdLogger.log(TAG, "ks 预加载缓存");
                    KuaishouFeedAd.preload(activity, adId);
                    break;
                case 1:
                    AdLogger.log(TAG, "gdt2 预加载缓存");
                    GdtExpressLoader2.preload(activity, adId);
                    break;
                case 2:
                    AdLogger.log(TAG, "gdt 预加载缓存");
                    GdtExpressLoader.preload(activity, adId);
                    break;
                case 3:
                    AdLogger.log(TAG, "tt 预加载缓存");
                    ToutiaoNativeLoader.preload(activity, adId);
                    break;
                case 4:
                    // The mtg networks load from an MtgInfo rather than from adId. A null MtgInfo
                    // silently skips the preload even though adId was non-empty.
                    AdEntity.MtgInfo mtgInfo = adEntity.getRandomMtg();
                    if (mtgInfo != null) {
                        AdLogger.log(TAG, "mtg 预加载缓存");
                        MtgFeedAd.preload(activity, mtgInfo);
                    }
                    break;
                case 5:
                    AdEntity.MtgInfo mtgInfo2 = adEntity.getRandomMtg();
                    if (mtgInfo2 != null) {
                        AdLogger.log(TAG, "mtgmb 预加载缓存");
                        MtgNativeLoader.preload(activity, mtgInfo2);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When layering is disabled, a no-floor preload starts only if isConfigReq is true. When it is
     * enabled, the tiered cache is always refilled. For example, the call below with false after a
     * tiered miss does nothing while layering is disabled, and the later call with true starts the
     * preload.
     */
    private static void cacheByConfigWhenNoCache(Activity activity, boolean isConfigReq) {
        if (AdConfigManager.isLayerDisabled("datu")) {
            if (isConfigReq) {
                LogUtil.log("大图缓存 未启用价格分层 开始无底价预加载");
                cache(activity);
            }
        } else {
            LogUtil.log("大图缓存 未匹配到分层缓存 开始价格分层缓存");
            DatuCacheManager.getInstance().cache(activity);
        }
    }

    /**
     * The container used by the most recent showDatu; hide clears and collapses it.
     */
    private ViewGroup viewGroup;

    /**
     * With req false this is the first pass: it tries the tiered cache, then the entity for
     * adPosition. With req true it skips the tiered cache and uses the fallback entity. First-pass
     * failures call back in with req true, while failures on the second pass end in onNoAd, so the
     * chain stops after two passes.
     */
    private void showDatu(Activity activity, final ViewGroup viewGroup, boolean req) {
        try {
            this.viewGroup = viewGroup;
            // "1" marks the slot as wanted. Every deferred render below compares the tag against
            // it, and hide or a dislike replaces it with "0".
            viewGroup.setTag("1");
            viewGroup.removeAllViews();
            // Until an ad renders, the slot stays hidden. When the fixed_dialog setting is 1 it
            // uses INVISIBLE, which keeps its layout space; otherwise GONE, which collapses it.
            if (SpManager.getInt("fixed_dialog", 0) == 1) {
                viewGroup.setVisibility(View.INVISIBLE);
            } else {
                viewGroup.setVisibility(View.GONE);
            }
            ViewGroup.LayoutParams layoutParams = viewGroup.getLayoutParams();
            int width = DisplayUtil.dpToPx(CacheManager.getDatuWidth());
            // Only the toutiao branches use this fixed height; the others use WRAP_CONTENT.
            // Integer division truncates: for a width of 1080 px, 1080 * 290 = 313200 and 313200 /
            // 375 = 835 px.
            int height = width * 290 / 375; // toutiao 设置的高度 宽高比
            layoutParams.width = width;
            AdEntity adEntity;
            if (req) {
                adEntity = AdConfigManager.getDadiAdEntity(this.adPosition);
            } else {
                Object cache = DatuCacheManager.getInstance().getCache();
                if (cache != null) {
                    // Refills the tiered cache as soon as an entry is taken, before that entry is
                    // validated, so the next show has a candidate whether or not this one turns
                    // out to be usable.
                    DatuCacheManager.getInstance().cache(activity);
                    if (cache instanceof TtExpressAd) {
                        TtExpressAd ttExpressAd = (TtExpressAd) cache;
                        // An entry with no ad or past its expiry is dropped, and the slot goes to
                        // the fallback pass.
                        if (ttExpressAd.nativeAd == null || ttExpressAd.isExpired()) {
                            showDatu(activity, viewGroup, true);
                            return;
                        }
                        layoutParams.height = height;
                        viewGroup.setLayoutParams(layoutParams);
                        LogUtil.log("大图分层 使用 tt " + ttExpressAd.adId + ", price: " + ttExpressAd.priority);
                        if (adListener != null) {
                            adListener.adInfo("toutiao", ttExpressAd.adId);
                        }
                        ttExpressAd.container = viewGroup;
                        // When this ad closes, the slot is filled again by a fallback pass on the
                        // same activity and container.
                        ttExpressAd.closeCallback = () -> showDatu(activity, viewGroup, true);
                        // Render is deferred until the toutiao init has run. The ad is checked
                        // again inside the deferred run, and if it is gone, notifyClosed ends this
                        // entry.
                        AdConfigManager.runAfterInit("toutiao", () -> {
                            if (ttExpressAd.nativeAd == null) {
                                ttExpressAd.notifyClosed();
                                return;
                            }
                            ttExpressAd.nativeAd.setExpressInteractionListener(ttExpressAd.interactionListener);
                            ttExpressAd.nativeAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
                                @Override
                                public void onShow() {

                                }

                                @Override
                                public void onSelected(int position, String value, boolean enforce) {
                                    try {
                                        if (ttExpressAd.container != null) {
                                            ttExpressAd.container.setTag("0");
                                            ttExpressAd.container.removeAllViews();
                                            ttExpressAd.container.setVisibility(View.GONE);
                                        }
                                        ttExpressAd.notifyClosed();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            // Called only after both the interaction listener and the dislike
                            // callback are attached, so the render outcome reaches them.
                            ttExpressAd.nativeAd.render();
                        });
                        return;
                    } else if (cache instanceof GdtExpressAd) {
                        GdtExpressAd gdtExpressAd = (GdtExpressAd) cache;
                        // Here validity comes from the entry's own isValid rather than a null and
                        // expiry check. An invalid entry goes to the fallback pass.
                        if (!gdtExpressAd.isValid()) {
                            showDatu(activity, viewGroup, true);
                            return;
                        }
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        viewGroup.setLayoutParams(layoutParams);
                        LogUtil.log("大图分层 使用 gdt " + gdtExpressAd.adId + ", price: " + gdtExpressAd.priority);
                        if (adListener != null) {
                            adListener.adInfo("gdt", gdtExpressAd.adId);
                        }
                        gdtExpressAd.container = viewGroup;
                        gdtExpressAd.closeCallback = () -> showDatu(activity, viewGroup, true);
                        // Validity is checked again when the deferred run finally executes; a
                        // failed check ends the entry through notifyClosed.
                        AdConfigManager.runAfterInit("gdt", () -> {
                            if (!gdtExpressAd.isValid()) {
                                gdtExpressAd.notifyClosed();
                                return;
                            }
                            // 视频素材先预加载
                            if (gdtExpressAd.adView.getBoundData().getAdPatternType() == 2) {
                                gdtExpressAd.adView.preloadVideo();
                            }
                            try {
                                // The view is attached and rendered first. If the tag is no longer
                                // "1" by then, because hide ran meanwhile, the slot is collapsed
                                // and emptied again.
                                if (gdtExpressAd.container != null) {
                                    gdtExpressAd.container.setVisibility(View.VISIBLE);
                                    gdtExpressAd.container.removeAllViews();
                                    gdtExpressAd.container.addView(gdtExpressAd.adView);
                                    gdtExpressAd.adView.render();
                                    if (!gdtExpressAd.container.getTag().toString().equals("1")) {
                                        gdtExpressAd.container.setVisibility(View.GONE);
                                        gdtExpressAd.container.removeAllViews();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        return;
                    } else if (cache instanceof GdtExpressAd2) {
                        GdtExpressAd2 gdtExpressAd2 = (GdtExpressAd2) cache;
                        if (gdtExpressAd2.adData == null || gdtExpressAd2.isExpired()) {
                            showDatu(activity, viewGroup, true);
                            return;
                        }
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        viewGroup.setLayoutParams(layoutParams);
                        LogUtil.log("大图分层 使用 gdt2 " + gdtExpressAd2.adId + ", price: " + gdtExpressAd2.priority);
                        if (adListener != null) {
                            adListener.adInfo("gdt", gdtExpressAd2.adId);
                        }
                        gdtExpressAd2.container = viewGroup;
                        gdtExpressAd2.closeCallback = () -> showDatu(activity, viewGroup, true);
                        // The event listener is attached before render so that render events reach
                        // it; this branch waits on the "gdt2" init key.
                        AdConfigManager.runAfterInit("gdt2", () -> {
                            try {
                                if (gdtExpressAd2.adData == null || gdtExpressAd2.isExpired()) {
                                    gdtExpressAd2.notifyClosed();
                                    return;
                                }
                                gdtExpressAd2.adData.setAdEventListener(gdtExpressAd2.eventListener);
                                gdtExpressAd2.adData.render();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        return;
                    } else if (cache instanceof KuaishouNativeAd) {
                        KuaishouNativeAd ksNativeAd = (KuaishouNativeAd) cache;
                        if (!ksNativeAd.isValid()) {
                            showDatu(activity, viewGroup, true);
                            return;
                        }
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        viewGroup.setLayoutParams(layoutParams);
                        LogUtil.log("大图分层 使用 ks " + ksNativeAd.adId + ", price: " + ksNativeAd.priority);
                        if (adListener != null) {
                            adListener.adInfo("kuaishou", ksNativeAd.adId);
                        }
                        ksNativeAd.container = viewGroup;
                        ksNativeAd.closeCallback = () -> showDatu(activity, viewGroup, true);
                        AdConfigManager.runAfterInit("kuaishou", () -> {
                            if (!ksNativeAd.isValid()) {
                                ksNativeAd.notifyClosed();
                                return;
                            }
                            KsNativeAdView nativeAdView = null;
                            try {
                                int mType = ksNativeAd.nativeAd.getMaterialType();
                                // Only material types 1, 2 and 3 produce a view. Any other type
                                // leaves nativeAdView null, which ends the entry through
                                // notifyClosed.
                                if (mType == 1 || mType == 2 || mType == 3) {
                                    nativeAdView = new KsNativeAdView(activity,
                                            ksNativeAd.nativeAd);
                                }
                                if (nativeAdView == null) {
                                    ksNativeAd.notifyClosed();
                                    return;
                                }
                                // The view is attached only while the slot is still wanted. Its
                                // layout params are rebuilt from the configured width in px with a
                                // wrapped height, and datushow fires after the view is added.
                                if (viewGroup.getTag().toString().equals("1")) {
                                    viewGroup.setVisibility(View.VISIBLE);
                                    viewGroup.removeAllViews();
                                    ViewGroup.LayoutParams viewGroupParams = new ViewGroup.LayoutParams(DisplayUtil.dpToPx(CacheManager.getDatuWidth()), ViewGroup.LayoutParams.WRAP_CONTENT);
                                    nativeAdView.setAdId(ksNativeAd.adId);
                                    viewGroup.addView(nativeAdView, viewGroupParams);
                                    DatuManager.datushow();
                                } else {
                                    viewGroup.setVisibility(View.GONE);
                                    viewGroup.removeAllViews();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        return;
                    } else if (cache instanceof MtgNativeAd) {
                        MtgNativeAd mintegralDatu = (MtgNativeAd) cache;
                        // Handler, campaign and freshness are all required. If any is missing,
                        // nothing is rendered and the retry with req true is made instead.
                        if (mintegralDatu.nativeHandler != null && mintegralDatu.campaign != null && !mintegralDatu.isExpired()) {
                            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            viewGroup.setLayoutParams(layoutParams);
                            LogUtil.log("大图分层 使用 mtg " + mintegralDatu.adId + ", price: " + mintegralDatu.priority);
                            if (adListener != null) {
                                adListener.adInfo("mtg", mintegralDatu.adId);
                            }
                            mintegralDatu.container = viewGroup;
                            // Unlike the other tiered branches, neither this branch nor the mtgmb
                            // branch sets a closeCallback. The deferred run returns early if the
                            // activity is finishing or gone, leaving the entry unrendered.
                            AdConfigManager.runAfterInit("mtg", () -> {
                                try {
                                    if (activity == null || activity.isFinishing()) {
                                        return;
                                    }
                                    if (viewGroup == null) {
                                        return;
                                    }
                                    // Inflated with a null parent; the view takes its layout
                                    // params from the addView call further down.
                                    final View inflate = LayoutInflater.from(activity).inflate(R.layout.mbridge_demo_mul_big_ad_content, null);
                                    ImageView imageView = (ImageView) inflate.findViewById(R.id.mbridge_demo_iv_image);
                                    if (!TextUtils.isEmpty(mintegralDatu.campaign.getImageUrl())) {
                                        // The image loads asynchronously and may arrive after the
                                        // view is attached below. The target registers the view
                                        // with the handler once the image is in.
                                        Glide.with(imageView).load(mintegralDatu.campaign.getImageUrl()).into(new MtgImageTarget(mintegralDatu, imageView, inflate));
                                    } else {
                                        // With no image URL there is nothing to wait for, so the
                                        // view is registered with the handler at once.
                                        mintegralDatu.nativeHandler.registerView(inflate, mintegralDatu.campaign);
                                    }
                                    TextView textView = (TextView) inflate.findViewById(R.id.mbridge_demo_bt_app_name);
                                    MBAdChoice mbAdChoiceView = (MBAdChoice) inflate.findViewById(R.id.mbridge_demo_native_adchoice);
                                    // The AdChoice view is sized to the width and height reported
                                    // by the campaign rather than by the layout file.
                                    int adchoiceSizeHeight = mintegralDatu.campaign.getAdchoiceSizeHeight();
                                    int adchoiceSizeWidth = mintegralDatu.campaign.getAdchoiceSizeWidth();
                                    ViewGroup.LayoutParams choiceParams = mbAdChoiceView.getLayoutParams();
                                    choiceParams.width = adchoiceSizeWidth;
                                    choiceParams.height = adchoiceSizeHeight;
                                    mbAdChoiceView.setLayoutParams(choiceParams);
                                    mbAdChoiceView.setCampaign(mintegralDatu.campaign);
                                    textView.setText(mintegralDatu.campaign.getAppName());
                                    // The inflated view is attached whatever the tag says; only
                                    // the visibility of the slot follows the tag.
                                    viewGroup.removeAllViews();
                                    viewGroup.addView(inflate);
                                    if (viewGroup.getTag().toString().equals("1")) {
                                        viewGroup.setVisibility(View.VISIBLE);
                                    } else {
                                        viewGroup.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        } else {
                            showDatu(activity, viewGroup, true);
                        }
                        // Stored on both branches, including after the fallback pass started
                        // above, so that hide can release this entry's handler.
                        mtgCacheDatuBean = mintegralDatu;
                        return;
                    } else if (cache instanceof MtgAdvancedNativeAd) {
                        MtgAdvancedNativeAd mintegralDatu = (MtgAdvancedNativeAd) cache;
                        // Only entries with state 1 are shown here. Any other state, or an expired
                        // entry, goes to the retry with req true.
                        if (mintegralDatu.state != 1 || mintegralDatu.isExpired()) {
                            showDatu(activity, viewGroup, true);
                            return;
                        }
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        viewGroup.setLayoutParams(layoutParams);
                        LogUtil.log("大图分层 使用 mtgmb " + mintegralDatu.adId + ", price: " + mintegralDatu.priority);
                        if (adListener != null) {
                            adListener.adInfo("mtg", mintegralDatu.adId);
                        }
                        mintegralDatu.container = viewGroup;
                        // This branch waits on the "mtgmb" init key, and unlike the others it
                        // attaches a view the entry already holds instead of building one here.
                        AdConfigManager.runAfterInit("mtgmb", () -> {
                            try {
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }
                                if (viewGroup == null) {
                                    return;
                                }
                                mintegralDatu.overlayContainer = viewGroup;
                                // adView is added only when it has no parent. Android rejects
                                // adding a view that already has one, and the check also stops a
                                // repeated run from adding it twice.
                                if (mintegralDatu.adView != null && mintegralDatu.adView.getParent() == null) {
                                    if (mintegralDatu.overlayContainer != null) {
                                        if (mintegralDatu.overlayContainer.getTag().toString().equals("1")) {
                                            mintegralDatu.overlayContainer.setVisibility(View.VISIBLE);
                                            mintegralDatu.overlayContainer.addView(mintegralDatu.adView);
                                        } else {
                                            // When the slot is no longer wanted it is only
                                            // emptied; its visibility stays as showDatu set it at
                                            // the start.
                                            mintegralDatu.overlayContainer.removeAllViews();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        return;
                    }
                } else {
                    // Reached only when the tiered cache is empty. An entry of a type not matched
                    // above skips this call, since the tiered refill already ran earlier.
                    LogUtil.log("大图分层 未匹配到分层缓存");
                    cacheByConfigWhenNoCache(activity, false);
                }
                // Both a tiered miss and an unmatched entry type continue with the entity
                // configured for adPosition.
                adEntity = AdConfigManager.getAdEntity(this.adPosition);
            }
            // On the first pass a missing entity moves the slot to the fallback pass; on the
            // fallback pass it ends the attempt with onNoAd.
            if (adEntity == null) {
                if (!req) {
                    showDatu(activity, viewGroup, true);
                } else {
                    if (adListener != null) {
                        adListener.onNoAd("未匹配到广告");
                    }
                }
                return;
            }
            // An empty random ad id is handled exactly like a missing entity.
            String adId = adEntity.getRandomAdId();
            if (TextUtils.isEmpty(adId)) {
                if (!req) {
                    showDatu(activity, viewGroup, true);
                } else {
                    if (adListener != null) {
                        adListener.onNoAd("未匹配到广告");
                    }
                }
                return;
            }

            AdConfigManager.recordAdRequest("datu", adEntity.getName(), adId);

            // A cached no-floor ad from any network is shown before the matched entity's own
            // network is requested. The fixed order is tt, gdt, gdt2, ks, mtg, mtgmb.
            // AdConfigManager.recordAdRequest above has already been sent for the matched entity
            // even when a cached ad from another network ends up shown.
            if (ToutiaoNativeLoader.showCache(activity, viewGroup, adListener)) {
                AdLogger.log(TAG,"tt 使用无底价缓存");
                // A no-floor cache was just used up, so the caches are refilled with isConfigReq
                // true: the no-floor preload when layering is disabled, otherwise the tiered
                // cache.
                cacheByConfigWhenNoCache(activity, true);
                return;
            }

            if (GdtExpressLoader.showCached(viewGroup, adListener)) {
                AdLogger.log(TAG,"gdt 使用无底价缓存");
                cacheByConfigWhenNoCache(activity, true);
                return;
            }

            if (GdtExpressLoader2.showCached(viewGroup, adListener)) {
                AdLogger.log(TAG,"gdt2 使用无底价缓存");
                cacheByConfigWhenNoCache(activity, true);
                return;
            }

            if (KuaishouFeedAd.showCached(activity, viewGroup, adListener)) {
                AdLogger.log(TAG,"ks 使用无底价缓存");
                cacheByConfigWhenNoCache(activity, true);
                return;
            }

            if (MtgFeedAd.showCached(activity, viewGroup, adListener)) {
                AdLogger.log(TAG,"mtg 使用预加载缓存");
                cacheByConfigWhenNoCache(activity, true);
                return;
            }

            if (MtgNativeLoader.showCache(activity, viewGroup, adListener)) {
                AdLogger.log(TAG,"mtg 使用预加载缓存");
                cacheByConfigWhenNoCache(activity, true);
                return;
            }

            // Maps the network name to a branch number. An unknown name stays at -1 and takes the
            // default branch, which goes to the fallback pass or ends in onNoAd.
            int i = -1;
            switch (adEntity.getName()) {
                case "toutiao":
                    i = 3;
                    break;
                case "gdt":
                    i = 1;
                    break;
                case "gdt2":
                    i = 2;
                    break;
                case "kuaishou":
                    i = 0;
                    break;
                case "mtg":
                    i = 4;
                    break;
                case "mtgmb":
                    i = 5;
                    break;
                default:
                    break;
            }
            switch (i) {
                case 0:
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    viewGroup.setLayoutParams(layoutParams);
                    KuaishouFeedAd ksFeedAd = new KuaishouFeedAd(activity, adId);
                    // The value of req is captured here: on the first pass a no-ad result starts
                    // the fallback pass, and on the fallback pass it reports the reason prefixed
                    // with "kuaishou ".
                    ksFeedAd.noAdCallback = (reason) -> {
                        if (req) {
                            if (adListener != null) {
                                adListener.onNoAd("kuaishou " + reason);
                            }
                        } else {
                            showDatu(activity, viewGroup, true);
                        }
                    };
                    ksFeedAd.container = viewGroup;
                    ksFeedAd.loadAd(this.adListener);
                    break;
                case 1:
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    viewGroup.setLayoutParams(layoutParams);
                    // Kept in a field so that hide can clear its container, destroy its view and
                    // detach the listener.
                    this.datuGdt = new GdtExpressLoader(activity, adId);
                    datuGdt.noAdCallback = (reason) -> {
                        if (req) {
                            if (adListener != null) {
                                adListener.onNoAd("gdt " + reason);
                            }
                        } else {
                            showDatu(activity, viewGroup, true);
                        }
                    };
                    datuGdt.container = viewGroup;
                    datuGdt.listener = this.adListener;
                    datuGdt.isPreload = false;
                    // The request report is sent before the load starts. The argument 1 passed to
                    // loadAD is the number of ads requested.
                    AdReporter.report("request", "", datuGdt.adId, "gdt");
                    datuGdt.expressAd.loadAD(1);
                    break;
                case 2:
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    viewGroup.setLayoutParams(layoutParams);
                    // Kept in a field for hide. Its no-ad reason uses the prefix "gdt ", the same
                    // one as the gdt branch.
                    this.datuGdt2 = new GdtExpressLoader2(activity, adId);
                    datuGdt2.noAdCallback = (reason) -> {
                        if (req) {
                            if (adListener != null) {
                                adListener.onNoAd("gdt " + reason);
                            }
                        } else {
                            showDatu(activity, viewGroup, true);
                        }
                    };
                    datuGdt2.container = viewGroup;
                    datuGdt2.listener = this.adListener;
                    datuGdt2.isPreload = false;
                    AdReporter.report("request", "", datuGdt2.adId, "gdt");
                    datuGdt2.expressAd.loadAd(1);
                    break;
                case 3:
                    // Toutiao is the only live request that uses the fixed aspect-ratio height
                    // computed above.
                    layoutParams.height = height;
                    viewGroup.setLayoutParams(layoutParams);
                    ToutiaoNativeLoader.load(activity, adId, viewGroup, (reason) -> {
                        if (req) {
                            if (adListener != null) {
                                adListener.onNoAd("toutiao " + reason);
                            }
                        } else {
                            showDatu(activity, viewGroup, true);
                        }
                    }, adListener);
                    break;
                case 4:
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    viewGroup.setLayoutParams(layoutParams);
                    AdEntity.MtgInfo mtgInfo = adEntity.getRandomMtg();
                    // On the fallback pass a missing MtgInfo ends in onNoAd, and a failed load
                    // reports its reason through noAdCallback.
                    if (req) {
                        if (mtgInfo == null) {
                            if (adListener != null) {
                                adListener.onNoAd("mtg 未匹配到广告");
                            }
                        } else {
                            datuMtg = new MtgFeedAd(mtgInfo);
                            datuMtg.noAdCallback = (reason) -> {
                                if (adListener != null) {
                                    adListener.onNoAd("mtg " + reason);
                                }
                            };
                            datuMtg.listener = this.adListener;
                            datuMtg.loadAd(activity, viewGroup, false);
                        }
                    } else {
                        // On the first pass a missing MtgInfo moves the slot straight to the
                        // fallback pass.
                        if (mtgInfo == null) {
                            showDatu(activity, viewGroup, true);
                        } else {
                            datuMtg = new MtgFeedAd(mtgInfo);
                            // On the first attempt the noAdCallback falls back to a config request;
                            // on the retry above it ends in onNoAd.
                            datuMtg.noAdCallback = (reason) -> showDatu(activity, viewGroup, true);
                            datuMtg.listener = this.adListener;
                            datuMtg.loadAd(activity, viewGroup, false);
                        }
                    }
                    break;
                case 5:
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    viewGroup.setLayoutParams(layoutParams);
                    AdEntity.MtgInfo mtgInfo2 = adEntity.getRandomMtg();
                    if (req) {
                        if (mtgInfo2 == null) {
                            if (adListener != null) {
                                adListener.onNoAd("mtg 未匹配到广告");
                            }
                        } else {
                            // Kept in a field so that hide can release this loader.
                            datuMtgmb = new MtgNativeLoader(mtgInfo2);
                            datuMtgmb.noAdCallback = (reason) -> {
                                if (adListener != null) {
                                    adListener.onNoAd("mtg " + reason);
                                }
                            };
                            datuMtgmb.adListener = this.adListener;
                            datuMtgmb.request(activity, viewGroup, false);
                        }
                    } else {
                        // Mirrors the mtg branch: on the first pass both a missing MtgInfo and a
                        // failed request lead to the fallback pass.
                        if (mtgInfo2 == null) {
                            showDatu(activity, viewGroup, true);
                        } else {
                            datuMtgmb = new MtgNativeLoader(mtgInfo2);
                            datuMtgmb.noAdCallback = (reason) -> showDatu(activity, viewGroup, true);
                            datuMtgmb.adListener = this.adListener;
                            datuMtgmb.request(activity, viewGroup, false);
                        }
                    }
                    break;
                default:
                    // Same outcome as a missing entity: the first pass moves to the fallback pass
                    // and the fallback pass ends in onNoAd.
                    if (req) {
                        if (adListener != null) {
                            adListener.onNoAd("未匹配到广告");
                        }
                    } else {
                        showDatu(activity, viewGroup, true);
                    }
                    break;
            }
            // Runs only on the first pass, after the live request has started and after any nested
            // fallback call made inside the switch has returned. It refills the caches with
            // isConfigReq true.
            if (!req) {
                cacheByConfigWhenNoCache(activity, true);
            }
        } catch (Exception e) {
            // The exception is printed and swallowed, so the listener receives neither adInfo nor
            // onNoAd from this pass.
            e.printStackTrace();
        }
    }

    /**
     * Together with the four fields below, this holds the loaders from the most recent showDatu on
     * this instance. A later call overwrites them, so hide releases only the latest ones.
     */
    private GdtExpressLoader datuGdt;
    private GdtExpressLoader2 datuGdt2;
    private MtgNativeAd mtgCacheDatuBean;
    private MtgFeedAd datuMtg = null;
    private MtgNativeLoader datuMtgmb = null;

    /**
     * Loading starts inside the constructor, before this returns. Because the call touches views,
     * it has to run on the UI thread. Keep the returned instance so that hide can be called on it
     * later.
     */
    public static DatuManager loadAd(Activity activity, ViewGroup viewGroup, AdListener adListener) {
        return new DatuManager(activity, viewGroup, adListener);
    }

    /**
     * onNoAd reasons are either a network prefix followed by the loader's reason or a plain
     * no-match message. adInfo reports "gdt" for both gdt networks and "mtg" for both mtg networks
     * in the tiered paths.
     */
    public interface AdListener {
        void onNoAd(String reason);

        void adInfo(String source, String adId);
    }
}
