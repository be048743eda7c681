/*
 * Loads a kuaishou full-screen video for a page, shows the first ad returned at once, and reports
 * each stage as a full-screen event. A request needs the kuaishou SDK flag and a numeric ad id;
 * unlike the gdt classes, it starts no init when the flag is off. Display callbacks go to a
 * listener created in showLoadedAd(), which keeps its own shown and clicked flags, so each show
 * starts them afresh.
 */
package com.pelvonia.ad.video.reward2;

import android.app.Activity;

import com.pelvonia.ad.manager.KsManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.video.BaseVideoAd;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsFullScreenVideoAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;

import java.util.List;

/**
 * 快手全屏视频，加载完成后直接播放；每次关闭都算播放完成。
 */
public final class KuaishouQpVideoAd extends BaseVideoAd implements KsLoadManager.FullScreenVideoAdListener {

    /**
     * Holds the first ad of the last successful load; it is null until then.
     */
    KsFullScreenVideoAd fullScreenAd;

    public KuaishouQpVideoAd(Activity activity, String adId, String page) {
        super(activity, adId, page);
    }

    private void trackEvent(String action, String detail) {
        AdReporter.reportFullScreenEvent(action, detail, adId, "kuaishou", adPage);
    }

    @Override
    public final void requestAd() {
        if (KsManager.initialized) {
            try {
                // Long.parseLong throws for a non-numeric id. The catch turns that into
                // handleError() with no request report, because trackEvent() comes after the
                // parse.
                KsScene scene = new KsScene.Builder(Long.parseLong(adId)).build();
                trackEvent("request", "");
                KsAdSDK.getLoadManager().loadFullScreenVideoAd(scene, this);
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
        String err = code + ": " + error;
        AdLogger.log("---全屏视频 kuaishou---", "onError: " + err);
        handleError("快手 全屏视频 加载失败 " + err);
        trackEvent("request_failed", err);
    }

    @Override
    public final void onRequestResult(int adNumber) {
        // The number of ads is only logged.
        AdLogger.log("---全屏视频 kuaishou---", "onRequestResult i: " + adNumber);
    }

    @Override
    public final void onFullScreenVideoAdLoad(List<KsFullScreenVideoAd> list) {
        // A null or empty list counts as a failure and is reported with the same text that goes to
        // handleError().
        if (list == null || list.isEmpty()) {
            handleError("kuaishou no data back");
            trackEvent("request_failed", "kuaishou no data back");
            return;
        }
        trackEvent("request_success", "");
        // Stored before showLoadedAd(), which does nothing while fullScreenAd is null.
        fullScreenAd = list.get(0);
        showLoadedAd();
    }

    @Override
    public final void showLoadedAd() {
        if (fullScreenAd != null) {
            // A new listener is set on every call, so its shown and clicked flags reset if
            // showLoadedAd() runs again for the same ad.
            fullScreenAd.setFullScreenVideoAdInteractionListener(new KsFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                boolean shown = false;
                boolean clicked = false;

                @Override
                public void onAdClicked() {
                    // Unlike the gdt classes, notifyClick() runs before the once-only click
                    // report; both still run on the first click.
                    notifyClick();
                    if (!clicked) {
                        clicked = true;
                        trackEvent("click", "");
                    }
                }

                @Override
                public void onPageDismiss() {
                    // Each dismiss is passed on as completion, whether or not the video ended.
                    notifyComplete();
                    trackEvent("close", "");
                }

                @Override
                public void onVideoPlayError(int code, int extra) {
                    // A play error goes only to handleError(); no event is reported.
                    handleError(code + ":" + extra);
                }

                @Override
                public void onVideoPlayEnd() {
                    trackEvent("play_over", "");
                }

                @Override
                public void onVideoPlayStart() {
                    // Exposure is taken from the first play start, and notifyShow() runs before
                    // the exposure report.
                    if (!shown) {
                        shown = true;
                        notifyShow();
                        trackEvent("exposure", "");
                    }
                }
            });
            // null is passed as the show options.
            fullScreenAd.showFullScreenVideoAd(activity, null);
        }
    }
}
