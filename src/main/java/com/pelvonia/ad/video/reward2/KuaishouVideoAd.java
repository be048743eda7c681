/*
 * Requests one Kuaishou rewarded video through the SDK load manager and plays it as soon as it
 * arrives. SDK callbacks become BaseVideoAd notifications (show, click, complete, error) and
 * reporter events tagged "kuaishou". requestAd starts the load with this object as the listener,
 * and onRewardVideoAdLoad keeps the first ad and calls showLoadedAd. showLoadedAd attaches a fresh
 * interaction listener and starts playback, and completion is granted only when the reward was
 * verified before the page closes.
 */
package com.pelvonia.ad.video.reward2;

import android.app.Activity;

import com.pelvonia.ad.manager.KsManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.video.BaseVideoAd;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;

import java.util.List;

/**
 * 快手激励视频，加载完成后直接播放。
 */
public final class KuaishouVideoAd extends BaseVideoAd implements KsLoadManager.RewardVideoAdListener {

    /**
     * Null until a load returns a non-empty list; showLoadedAd checks it before any use.
     */
    KsRewardVideoAd rewardAd;

    public KuaishouVideoAd(Activity activity, String adId, String page) {
        super(activity, adId, page);
    }

    private void trackEvent(String action, String detail) {
        AdReporter.reportRewardEvent(action, detail, adId, "kuaishou", adPage);
    }

    @Override
    public final void requestAd() {
        if (KsManager.initialized) {
            try {
                // The ad id must parse as a long; a non-numeric id throws here, before the request
                // is reported, so it ends only in handleError with the exception message.
                KsScene scene = new KsScene.Builder(Long.parseLong(adId)).build();
                trackEvent("request", "");
                KsAdSDK.getLoadManager().loadRewardVideoAd(scene, this);
            } catch (Exception e) {
                e.printStackTrace();
                handleError(e.getMessage());
            }
        } else {
            handleError("快手SDK未初始化");
        }
    }

    @Override
    public final void onError(int code, String error) {
        // Code and SDK text join as "code: text", the same string sent to handleError and used as
        // the request_failed detail.
        String err = code + ": " + error;
        AdLogger.log("---激励视频 kuaishou---", "onError: " + err);
        handleError("快手 激励视频 加载失败 " + err);
        trackEvent("request_failed", err);
    }

    @Override
    public final void onRequestResult(int adNumber) {
        AdLogger.log("---激励视频 kuaishou---", "onRequestResult i: " + adNumber);
    }

    @Override
    public final void onRewardVideoAdLoad(List<KsRewardVideoAd> list) {
        // A null or empty list counts as a failed request, with the same handleError and report as
        // onError.
        if (list == null || list.isEmpty()) {
            handleError("kuaishou no data back");
            trackEvent("request_failed", "kuaishou no data back");
            return;
        }
        trackEvent("request_success", "");
        // Stored before showLoadedAd(), which does nothing while rewardAd is null.
        rewardAd = list.get(0);
        showLoadedAd();
    }

    @Override
    public final void showLoadedAd() {
        if (rewardAd != null) {
            // A new listener per show, so its shown, clicked and rewarded flags start false for
            // every playback.
            rewardAd.setRewardAdInteractionListener(new KsRewardVideoAd.RewardAdInteractionListener() {
                boolean shown = false;
                boolean clicked = false;
                boolean rewarded = false;

                @Override
                public void onAdClicked() {
                    // The host hears every click, but the click event is reported only for the
                    // first one.
                    notifyClick();
                    if (!clicked) {
                        clicked = true;
                        trackEvent("click", "");
                    }
                }

                @Override
                public void onVideoPlayError(int code, int extra) {
                    // Playback errors go straight to handleError, joined as "code:extra", with no
                    // reporter event.
                    handleError(code + ":" + extra);
                }

                @Override
                public void onRewardVerify() {
                    // Only records the verification; the outcome is decided when the page is
                    // dismissed.
                    rewarded = true;
                }

                @Override
                public void onVideoPlayStart() {
                    // Guards against repeated start callbacks, so notifyShow and the exposure
                    // event happen once per listener.
                    if (!shown) {
                        shown = true;
                        notifyShow();
                        trackEvent("exposure", "");
                    }
                }

                // Reward-verified dismissals complete; the rest go to handleError.
                @Override
                public void onPageDismiss() {
                    trackEvent("close", "");
                    if (rewarded) {
                        notifyComplete();
                    } else {
                        handleError("未播放完成");
                    }
                }

                @Override
                public void onVideoPlayEnd() {
                    trackEvent("play_over", "");
                }
            });
            rewardAd.showRewardVideoAd(activity, null);
        }
    }
}
