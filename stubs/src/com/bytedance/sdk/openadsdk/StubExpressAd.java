/*
 * STAND-IN for the Toutiao (bytedance) ad SDK, which can't be had here: an express ad is a
 * placeholder view; it reports show once it is on screen, a click when tapped, and (as an
 * interstitial) a dismiss when its close control is pressed.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import stubs.StubAd;

final class StubExpressAd implements TTNativeExpressAd {

    private final AdSlot slot;
    private final View view;
    private ExpressAdInteractionListener listener;

    StubExpressAd(Context context, AdSlot slot) {
        this.slot = slot;
        view = StubAd.view(context, "toutiao", slot.codeId, this::click);
        StubAd.whenShown(view, () -> listener.onAdShow(view, 0));
    }

    private void click() {
        listener.onAdClicked(view, 0);
    }

    @Override
    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /** A placeholder has no dislike dialog, so the callback is never called. */
    @Override
    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
    }

    /** Hands out the placeholder view with the requested express size. */
    @Override
    public void render() {
        StubAd.later(() -> listener.onRenderSuccess(view, slot.expressWidth, slot.expressHeight));
    }

    @Override
    public void showInteractionExpressAd(Activity activity) {
        StubAd.showOver(activity, view, () -> {
            if (listener instanceof AdInteractionListener) {
                ((AdInteractionListener) listener).onAdDismiss();
            }
        });
    }

    /** Takes the placeholder off the screen. */
    @Override
    public void destroy() {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
