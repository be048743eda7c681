/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * A unit id of digits loads one placeholder splash into the given container, with a close
 * control that dismisses it.
 */
package com.mbridge.msdk.out;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import stubs.StubAd;

/**
 * Here the placement id is dropped, reqType is always 0, and onAdTick is never called, unlike the
 * Mintegral SDK, whose splash reports its countdown through onAdTick.
 */
public class MBSplashHandler {

    private final Activity activity;
    private final String unitId;
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;

    public MBSplashHandler(Activity activity, String placementId, String unitId) {
        this.activity = activity;
        this.unitId = unitId;
    }

    public void setSplashLoadListener(MBSplashLoadListener listener) {
        this.loadListener = listener;
    }

    public void setSplashShowListener(MBSplashShowListener listener) {
        this.showListener = listener;
    }

    public void loadAndShow(ViewGroup container) {
        StubAd.later(() -> {
            if (!StubAd.fills(unitId)) {
                loadListener.onLoadFailed("no ad for unit id " + unitId, 0);
                return;
            }
            loadListener.onLoadSuccessed(0);
            FrameLayout splash = new FrameLayout(activity);
            splash.addView(StubAd.view(activity, "mtg", unitId, () -> showListener.onAdClicked()),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            splash.addView(StubAd.closeControl(activity, () -> {
                container.removeView(splash);
                showListener.onDismiss(0);
            }), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            container.addView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            showListener.onShowSuccessed();
        });
    }
}
