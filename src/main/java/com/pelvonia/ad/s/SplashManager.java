/*
 * Requests and shows one splash ad for the "kaiping" slot from whichever platform AdConfigManager
 * picks, racing it against a five-second countdown. The static loadAd builds an instance, runs the
 * private loadAd to choose a platform and call its fetch method, then starts the countdown. Each
 * platform path reports request, success, failure, exposure and click through AdReporter and
 * forwards outcomes to the caller's SplashListener. Most outcomes call stopTime (for gdt only
 * exposure or onNoAD do); if none arrives in time, the countdown ends with onNoAd. All state, the
 * countdown included, belongs to that one instance.
 */
package com.pelvonia.ad.s;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pelvonia.ad.bean.AdEntity;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.GdtManager;
import com.pelvonia.ad.manager.KsManager;
import com.pelvonia.ad.manager.MtgManager;
import com.pelvonia.ad.manager.ToutiaoManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsSplashScreenAd;
import com.mbridge.msdk.out.MBSplashHandler;
import com.mbridge.msdk.out.MBSplashLoadListener;
import com.mbridge.msdk.out.MBSplashShowListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

public class SplashManager {
    
    private static final String TAG = "---SplashManager---";

    /**
     * Used to build each SDK's ad object and, for kuaishou, to host the fragment; it is checked
     * for finishing before that fragment is committed.
     */
    private AppCompatActivity activity;
    /**
     * Container that the gdt, toutiao and mtg ads are placed into.
     */
    private ViewGroup viewGroup;
    /**
     * Layout id of the container that the kuaishou fragment replaces; only the kuaishou path uses
     * it, the others use viewGroup.
     */
    private int viewResId;
    private SplashListener splashListener;
    /**
     * Seconds left in the countdown; startTime resets it to 5 and each tick of runnable takes one
     * off.
     */
    private int downTime = 5;
    /**
     * Once set by stopTime it is never cleared, so any tick still posted afterwards returns
     * without counting.
     */
    private boolean isStopTime;
    /**
     * Bound to the main looper, so the countdown runs on the UI thread, and
     * removeCallbacksAndMessages(null) clears every pending tick.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Ticks once a second: with downTime at 5, the runs at 1 s through 5 s take it to 4, 3, 2, 1
     * and 0. The run that reaches 0 reports onNoAd instead of reposting, so a platform with no
     * answer after about five seconds counts as no ad.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public final void run() {
            // Needed because the static loadAd calls startTime after the private loadAd. If that
            // already failed and called stopTime, the tick posted by startTime stops here instead
            // of later firing a second onNoAd.
            if (isStopTime) {
                return;
            }
            downTime--;
            if (downTime <= 0) {
                handler.removeCallbacksAndMessages(null);
                if (splashListener != null) {
                    splashListener.onNoAd();
                }
                AdLogger.log(TAG, "runnable onNoAd");
            } else {
                handler.postDelayed(runnable, 1000);
            }
        }
    };
    /**
     * Kept on the instance so the mtg handler and its listeners stay referenced while the ad loads
     * and shows.
     */
    private MBSplashHandler mbSplashHandler;

    private SplashManager() {
    }

    /**
     * Only stores the arguments; nothing is requested until loadAd runs.
     */
    private SplashManager(AppCompatActivity activity, ViewGroup viewGroup, int viewResId, SplashListener splashListener) {
        this.activity = activity;
        this.viewGroup = viewGroup;
        this.viewResId = viewResId;
        this.splashListener = splashListener;
    }

    /**
     * Loads a toutiao splash with the given code id and, if one arrives, hands it to showCsj. A
     * null manager (SDK not initialized or getAdManager threw) ends at onNoAd without any request
     * report.
     */
    private void fetchCsj(final String codeId) {
        TTAdManager ttAdManager = ToutiaoManager.getAdManager();
        if (ttAdManager == null) {
            AdLogger.log(TAG, "fetchCsj ttAdManager == null");
            stopTime();
            if (splashListener != null) {
                splashListener.onNoAd();
            }
            return;
        }
        // Asks for a 1080 by 1920 image and allows deep links.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build();
        TTAdNative ttAdNative = ttAdManager.createAdNative(activity);
        AdReporter.report("request", "", codeId, "toutiao");
        // The 5000 passed as the last argument is the load timeout in milliseconds, the same five
        // seconds as the countdown.
        ttAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public final void onError(int code, String errorMsg) {
                AdLogger.log(TAG, "tt onError " + code + ":" + errorMsg);
                AdReporter.report("request_failed", code + ":" + errorMsg, codeId, "toutiao");
                // Clearing the handler is enough to stop the countdown here, so no onNoAd follows
                // this onError.
                handler.removeCallbacksAndMessages(null);
                if (splashListener != null) {
                    splashListener.onError(code + " : " + errorMsg);
                }
                AdLogger.log(TAG, "fetchCsj onError");
            }

            @Override
            public final void onTimeout() {
                AdLogger.log(TAG, "tt onTimeout");
                handler.removeCallbacksAndMessages(null);
                stopTime();
                if (splashListener != null) {
                    splashListener.onNoAd();
                }
                AdLogger.log(TAG, "fetchCsj onTimeout");
            }

            @Override
            public final void onSplashAdLoad(TTSplashAd ttSplashAd) {
                AdLogger.log(TAG, "tt onSplashAdLoad");
                AdReporter.report("request_success", "", codeId, "toutiao");
                // Success is reported before the null check, so a null ad is counted as
                // request_success and then ends at onNoAd.
                if (ttSplashAd == null) {
                    stopTime();
                    if (splashListener != null) {
                        splashListener.onNoAd();
                    }
                    AdLogger.log(TAG, "fetchCsj onSplashAdLoad ttSplashAd == null");
                    return;
                }
                // Stopping first keeps the countdown from firing while the ad is on screen.
                stopTime();
                showCsj(ttSplashAd, codeId);
            }
        }, 5000);
    }

    /**
     * Loads and shows a gdt splash in viewGroup with a single fetchAndShowIn call, so gdt has no
     * separate show method; the 5000 passed to SplashAD is the fetch delay in milliseconds.
     */
    private void fetchGdt(final String codeId) {
        SplashADListener splashADListener = new SplashADListener() {

            // Each listener is made per request, so these flags limit the exposure ("1") and click
            // ("2") reports and callbacks to once per ad.
            boolean exposureReported;
            boolean clickReported;

            @Override
            public final void onADLoaded(long expireTimestamp) {
                AdLogger.log(TAG, "onADLoaded");
                AdReporter.report("request_success", "", codeId, "gdt");
            }

            @Override
            public final void onADExposure() {
                AdLogger.log(TAG, "onADExposure");
                // Runs on every exposure, while the report and onAdShow happen only the first
                // time.
                stopTime();
                if (!exposureReported) {
                    exposureReported = true;
                    AdReporter.report("1", "", codeId, "gdt");
                    if (splashListener != null) {
                        splashListener.onAdShow();
                    }
                }
            }

            @Override
            public final void onADDismissed() {
                AdLogger.log(TAG, "onADDismissed");
                if (splashListener != null) {
                    splashListener.onClose();
                }
            }

            @Override
            public final void onADClicked() {
                AdLogger.log(TAG, "onADClicked");
                if (!clickReported) {
                    clickReported = true;
                    AdReporter.report("2", "", codeId, "gdt");
                    if (splashListener != null) {
                        splashListener.onAdClicked();
                    }
                }
            }

            @Override
            public final void onADTick(long millisUntilFinished) {
                AdLogger.log(TAG, "onADTick");
            }

            @Override
            public final void onNoAD(AdError adError) {
                AdLogger.log(TAG, "onNoAD");
                AdReporter.report("request_failed", adError.getErrorCode() + ":" + adError.getErrorMsg(), codeId, "gdt");
                stopTime();
                if (splashListener != null) {
                    splashListener.onNoAd();
                }
                AdLogger.log(TAG, "fetchGdt onNoAD " + adError.getErrorMsg());
            }

            @Override
            public final void onADPresent() {
                AdLogger.log(TAG, "onADPresent");
            }

        };
        AdReporter.report("request", "", codeId, "gdt");
        SplashAD splashAD = new SplashAD(activity, codeId, splashADListener, 5000);

        splashAD.fetchAndShowIn(viewGroup);
    }

    /**
     * Requests a kuaishou splash and passes a loaded one to showKs. The code id is parsed as a
     * long for KsScene, so a non-numeric id throws NumberFormatException out of loadAd, and the
     * static loadAd then never starts the countdown.
     */
    private void fetchKs(final String codeId) {
        AdReporter.report("request", "", codeId, "kuaishou");
        final KsScene scene = new KsScene.Builder(Long.parseLong(codeId))
                .build();
        KsLoadManager manager = KsAdSDK.getLoadManager();
        manager.loadSplashScreenAd(scene, new KsLoadManager.SplashScreenAdListener() {
            @Override
            public void onError(int code, String errorMsg) {
                AdLogger.log(TAG, "fetchKs onError " + code + ":" + errorMsg);
                AdReporter.report("request_failed", code + ":" + errorMsg, codeId, "kuaishou");
                stopTime();
                if (splashListener != null) {
                    splashListener.onError(code + ":" + errorMsg);
                }
                AdLogger.log(TAG, "fetchKs onError " + errorMsg);
            }

            @Override
            public void onRequestResult(int adNumber) {
                // 只看 onError onSplashScreenAdLoad
            }

            @Override
            public void onSplashScreenAdLoad(KsSplashScreenAd ksSplashScreenAd) {
                AdLogger.log(TAG, "onSplashScreenAdLoad");
                AdReporter.report("request_success", "", codeId, "kuaishou");
                // As with toutiao, a null ad is first counted as request_success and then ends at
                // onNoAd.
                if (ksSplashScreenAd == null) {
                    stopTime();
                    if (splashListener != null) {
                        splashListener.onNoAd();
                    }
                    AdLogger.log(TAG, "fetchKs onSplashScreenAdLoad ksSplashScreenAd == null");
                    return;
                }
                stopTime();
                showKs(ksSplashScreenAd, codeId);
            }
        });
    }

    /**
     * Requests an mtg splash identified by pId and uId and shows it in viewGroup once loaded.
     * Unlike the other platforms, adInfo is sent from here, using the joined id; for example, pId
     * a and uId b give a:b.
     */
    private void fetchMtg(AdEntity.MtgInfo mtgInfo) {
        final String codeId = mtgInfo.pId + ":" + mtgInfo.uId;
        AdReporter.report("request", "", codeId, "mtg");
        if (splashListener != null) {
            splashListener.adInfo("mtg", codeId);
        }
        // The handler takes the two ids separately, while reports use the joined form.
        mbSplashHandler = new MBSplashHandler(activity, mtgInfo.pId, mtgInfo.uId);

        mbSplashHandler.setSplashLoadListener(new MBSplashLoadListener() {
            // This flag limits the request_failed report to once. onError is
            // still forwarded on every failure.
            boolean errorReported;

            @Override
            public final void onLoadSuccessed(int reqType) {
                AdLogger.log(TAG, "onLoadSuccessed " + reqType);
                AdReporter.report("request_success", "", codeId, "mtg");
            }

            @Override
            public final void onLoadFailed(String msg, int reqType) {
                AdLogger.log(TAG, "onLoadFailed " + msg + ":" + reqType);
                if (!errorReported) {
                    errorReported = true;
                    AdReporter.report("request_failed", msg + ":" + reqType, codeId, "mtg");
                }
                // Every load failure stops the countdown and reaches the caller, even after the
                // one failure report has been sent.
                stopTime();
                if (splashListener != null) {
                    splashListener.onError(msg);
                }
            }
        });

        // Both listeners are attached before loadAndShow, so they are in place when the request
        // starts.
        mbSplashHandler.setSplashShowListener(new MBSplashShowListener() {

            boolean exposureReported;
            boolean clickReported;

            @Override
            public final void onShowSuccessed() {
                AdLogger.log(TAG, "onShowSuccessed");
                // Stops the countdown on each show success; onAdShow and the "1" report happen
                // only the first time.
                stopTime();
                if (!exposureReported) {
                    exposureReported = true;
                    if (splashListener != null) {
                        splashListener.onAdShow();
                    }
                    AdReporter.report("1", "", codeId, "mtg");
                }
            }

            @Override
            public final void onShowFailed(String msg) {
                AdLogger.log(TAG, "onShowFailed " + msg);
                stopTime();
                if (splashListener != null) {
                    splashListener.onError(msg);
                }
            }

            @Override
            public final void onAdClicked() {
                AdLogger.log(TAG, "onAdClicked");
                if (!clickReported) {
                    clickReported = true;
                    if (splashListener != null) {
                        splashListener.onAdClicked();
                    }
                    AdReporter.report("2", "", codeId, "mtg");
                }
            }

            @Override
            public final void onDismiss(int type) {
                AdLogger.log(TAG, "onDismiss " + type);
                if (splashListener != null) {
                    splashListener.onClose();
                }
            }

            @Override
            public final void onAdTick(long millisLeft) {
                AdLogger.log(TAG, "onAdTick " + millisLeft);
            }

        });

        // Starts the request; the listeners above drive every later step.
        mbSplashHandler.loadAndShow(viewGroup);
    }

    /**
     * Picks the platform and ad id for "kaiping" and starts that platform's fetch. Several cases
     * end here in stopTime plus onNoAd: no config entity, an empty id, an unknown platform name,
     * or a platform whose manager is not yet initialized. Otherwise the answer comes from the SDK
     * callbacks or from the countdown.
     */
    private void loadAd() {
        AdEntity adEntity = AdConfigManager.getAdEntity("kaiping");
        if (adEntity == null) {
            stopTime();
            if (splashListener != null) {
                splashListener.onNoAd();
            }
            AdLogger.log(TAG, "loadAd adEntity == null");
            return;
        }

        // An empty id ends here even for mtg, which uses its own pId and uId below.
        String randomAdId = adEntity.getRandomAdId();
        if (TextUtils.isEmpty(randomAdId)) {
            stopTime();
            if (splashListener != null) {
                splashListener.onNoAd();
            }
            AdLogger.log(TAG, "loadAd randomAdId == null");
            return;
        }
        // Recorded before checking that the platform is initialized, so a request that is then
        // skipped is still recorded.
        AdConfigManager.recordAdRequest("kaiping", adEntity.getName(), randomAdId);

        // Set only when a fetch actually starts; any case that leaves it false falls to the onNoAd
        // branch below. For example, name mtg with MtgManager.initialized false, or with
        // getRandomMtg returning null, leaves it false.
        boolean isLoad = false;

        switch (adEntity.getName()) {
            case "gdt":
                if (GdtManager.initialized) {
                    if (splashListener != null) {
                        splashListener.adInfo("gdt", randomAdId);
                    }
                    isLoad = true;
                    fetchGdt(randomAdId);
                }
                break;
            case "toutiao":
                if (ToutiaoManager.initialized) {
                    if (splashListener != null) {
                        splashListener.adInfo("toutiao", randomAdId);
                    }
                    isLoad = true;
                    fetchCsj(randomAdId);
                }
                break;
            case "mtg":
                if (MtgManager.initialized) {
                    // mtg needs a pId and uId pair rather than randomAdId, so a second request
                    // record is made with that pair as the id.
                    AdEntity.MtgInfo mtgInfo = adEntity.getRandomMtg();
                    if (mtgInfo != null) {
                        AdConfigManager.recordAdRequest("kaiping", adEntity.getName(), mtgInfo.pId + ":" + mtgInfo.uId);
                        isLoad = true;
                        fetchMtg(mtgInfo);
                    }
                }
                break;
            case "kuaishou":
                if (KsManager.initialized) {
                    if (splashListener != null) {
                        splashListener.adInfo("kuaishou", randomAdId);
                    }
                    isLoad = true;
                    fetchKs(randomAdId);
                }
                break;
            default:
                break;
        }
        if (!isLoad) {
            stopTime();
            if (splashListener != null) {
                splashListener.onNoAd();
            }
            AdLogger.log(TAG, "loadAd 未匹配到相对应的平台");
        }
    }

    /**
     * Entry point that builds a new instance per call, so each splash request gets its own
     * countdown and flags. The countdown starts only after the private loadAd returns, which is
     * why runnable checks isStopTime.
     */
    public static void loadAd(AppCompatActivity activity, ViewGroup viewGroup, int viewResId, SplashListener splashListener) {
        SplashManager splashManager = new SplashManager(activity, viewGroup, viewResId, splashListener);
        splashManager.loadAd();
        splashManager.startTime();
    }

    /**
     * Adds the toutiao splash view to viewGroup and forwards its interaction events; fetchCsj has
     * already stopped the countdown, and onAdShow stops it again.
     */
    private void showCsj(TTSplashAd ttSplashAd, final String codeId) {
        AdLogger.log(TAG, "ttSplashAd=" + ttSplashAd.getClass().getName());
        View view = ttSplashAd.getSplashView();
        viewGroup.addView(view);
        ttSplashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {

            boolean exposureReported;
            boolean clickReported;

            @Override
            public final void onAdClicked(View view, int type) {
                AdLogger.log(TAG, "onAdClicked");
                if (!clickReported) {
                    clickReported = true;
                    AdReporter.report("2", "", codeId, "toutiao");
                    if (splashListener != null) {
                        splashListener.onAdClicked();
                    }
                }
            }

            @Override
            public final void onAdShow(View view, int type) {
                AdLogger.log(TAG, "onAdShow");
                stopTime();
                if (!exposureReported) {
                    exposureReported = true;
                    AdReporter.report("1", "", codeId, "toutiao");
                    if (splashListener != null) {
                        splashListener.onAdShow();
                    }
                }
            }

            // Skipping and running out of time both end the splash, so both map to onClose.
            @Override
            public final void onAdSkip() {
                AdLogger.log(TAG, "onAdSkip");
                if (splashListener != null) {
                    splashListener.onClose();
                }
            }

            @Override
            public final void onAdTimeOver() {
                AdLogger.log(TAG, "onAdTimeOver");
                if (splashListener != null) {
                    splashListener.onClose();
                }
            }
        });
    }

    /**
     * Gets the kuaishou splash as a fragment and commits it into the viewResId container. A null
     * fragment ends at onNoAd; a null or finishing activity gets onClose instead, since the
     * fragment cannot be committed into it.
     */
    private void showKs(KsSplashScreenAd ksSplashScreenAd, final String codeId) {
        Fragment fragment = ksSplashScreenAd.getFragment(new KsSplashScreenAd.SplashScreenAdInteractionListener() {

            boolean exposureReported;
            boolean clickReported;

            @Override
            public final void onAdShowError(int code, String errorMsg) {
                AdLogger.log(TAG, "onAdShowError " + code + ":" + errorMsg);
                if (splashListener != null) {
                    splashListener.onError(code + ":" + errorMsg);
                }
            }

            @Override
            public final void onAdShowStart() {
                AdLogger.log(TAG, "onAdShowStart");
                if (!exposureReported) {
                    exposureReported = true;
                    AdReporter.report("1", "", codeId, "kuaishou");
                    if (splashListener != null) {
                        splashListener.onAdShow();
                    }
                }
            }

            @Override
            public final void onAdShowEnd() {
                AdLogger.log(TAG, "onAdShowEnd");
                if (splashListener != null) {
                    splashListener.onClose();
                }
            }

            @Override
            public final void onAdClicked() {
                AdLogger.log(TAG, "onAdClicked");
                if (!clickReported) {
                    clickReported = true;
                    AdReporter.report("2", "", codeId, "kuaishou");
                    if (splashListener != null) {
                        splashListener.onAdClicked();
                    }
                }
            }

            @Override
            public final void onSkippedAd() {
                AdLogger.log(TAG, "onSkippedAd");
                if (splashListener != null) {
                    splashListener.onClose();
                }
            }

        });
        if (fragment == null) {
            stopTime();
            if (splashListener != null) {
                splashListener.onNoAd();
            }
            AdLogger.log(TAG, "fetchKs fragment == null");
        } else {
            if (activity == null || activity.isFinishing()) {
                //已经关闭
                if (splashListener != null) {
                    splashListener.onClose();
                }
            } else {
                // commitAllowingStateLoss lets the commit go through even after the activity has
                // saved its state, where commit would throw.
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(viewResId, fragment)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Clears any pending tick, resets downTime to 5 and schedules the first tick one second out.
     * isStopTime is not reset, so once stopTime has run on this instance the ticks do nothing.
     */
    private void startTime() {
        handler.removeCallbacksAndMessages(null);
        downTime = 5;
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Sets the flag so any tick still to run returns at once, and drops every pending callback on
     * the handler.
     */
    private void stopTime() {
        isStopTime = true;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Callbacks for the caller. adInfo names the platform and id before the ad loads (for mtg, the
     * pId:uId form). onNoAd covers missing config, uninitialized platforms, null ads, timeouts and
     * gdt failures. onError carries SDK error text from toutiao, kuaishou and mtg, and onClose
     * covers skip, end and dismissal.
     */
    public interface SplashListener {

        void adInfo(String platform, String adId);

        void onNoAd();

        void onError(String msg);

        void onAdClicked();

        void onAdShow();

        void onClose();
    }
}
