/*
 * STAND-IN for the Toutiao (bytedance) ad SDK, which can't be had here: the splash view is a
 * placeholder with a close (skip) control; show is reported once the listener is set.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import stubs.StubAd;

final class StubSplashAd implements TTSplashAd {

    private final FrameLayout view;
    private AdInteractionListener listener;

    StubSplashAd(Context context, String codeId) {
        view = new FrameLayout(context);
        view.addView(StubAd.view(context, "toutiao", codeId, () -> listener.onAdClicked(view, 0)),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.addView(StubAd.closeControl(context, () -> listener.onAdSkip()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    @Override
    public View getSplashView() {
        return view;
    }

    /** The app adds the splash view before it sets the listener, so show is reported from here. */
    @Override
    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
        StubAd.later(() -> listener.onAdShow(view, 0));
    }
}
