/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * A unit id of digits loads one placeholder into the ad view group, with a close control when
 * the close button is on; the placeholder reports its impression once it is on screen.
 */
package com.mbridge.msdk.out;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

import stubs.StubAd;

public class MBNativeAdvancedHandler {

    private final Activity activity;
    private final String unitId;
    private final FrameLayout adViewGroup;
    private NativeAdvancedAdListener listener;
    private TextView ad;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private boolean closeButton;

    public MBNativeAdvancedHandler(Activity activity, String placementId, String unitId) {
        this.activity = activity;
        this.unitId = unitId;
        this.adViewGroup = new FrameLayout(activity);
    }

    /** Size in px of the placeholder. */
    public void setNativeViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setCloseButtonState(MBMultiStateEnum state) {
        closeButton = state == MBMultiStateEnum.positive;
    }

    /** The placeholder plays no video, so mute has no effect. */
    public void setPlayMuteState(int state) {
    }

    /** The placeholder plays no video, so looping has no effect. */
    public void autoLoopPlay(int mode) {
    }

    /** The placeholder has no title or media elements to style. */
    public void setViewElementStyle(JSONObject style) {
    }

    /** The group the ad goes into once loaded; empty until then. */
    public ViewGroup getAdViewGroup() {
        return adViewGroup;
    }

    public void setAdListener(NativeAdvancedAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        StubAd.later(() -> {
            if (!StubAd.fills(unitId)) {
                listener.onLoadFailed("no ad for unit id " + unitId);
                return;
            }
            ad = StubAd.view(activity, "mtg", unitId, () -> listener.onClick());
            StubAd.whenShown(ad, () -> listener.onLogImpression());
            adViewGroup.addView(ad, new FrameLayout.LayoutParams(width, height));
            if (closeButton) {
                adViewGroup.addView(StubAd.closeControl(activity, () -> {
                    adViewGroup.removeAllViews();
                    listener.onClose();
                }), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            }
            listener.onLoadSuccessed();
        });
    }

    /** Takes the ad out of the view group. */
    public void release() {
        adViewGroup.removeAllViews();
    }

    /** The placeholder's label drops the pause. */
    public void onResume() {
        if (ad != null) {
            ad.setText("mtg ad " + unitId);
        }
    }

    /** The placeholder tells in its label that it is paused. */
    public void onPause() {
        if (ad != null) {
            ad.setText("mtg ad " + unitId + " paused");
        }
    }
}
