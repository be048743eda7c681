/*
 * STAND-IN for the gdt SDK, which can't be had here: a splash ad that, for a digit-only position
 * id, puts a placeholder with a close (skip) control into the given container.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

import stubs.StubAd;

public class SplashAD {

    /** How long a loaded splash stays valid, for the expiry time passed to onADLoaded. */
    private static final long VALID_MS = 30 * 60 * 1000L;

    private final String posId;
    private final SplashADListener listener;

    /**
     * The fetch timeout is ignored in this stub; the gdt SDK gives onNoAD when fetching takes
     * longer than it.
     */
    public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchTimeoutMs) {
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAndShowIn(ViewGroup container) {
        // This stub never calls onADTick and never dismisses on its own, unlike the gdt SDK's
        // splash, which counts down.
        StubAd.later(() -> {
            if (!StubAd.fills(posId)) {
                listener.onNoAD(new AdError(404, "gdt: no splash ad for position id " + posId));
                return;
            }
            listener.onADLoaded(System.currentTimeMillis() + VALID_MS);
            FrameLayout splash = new FrameLayout(container.getContext());
            splash.addView(StubAd.view(container.getContext(), "gdt", posId, listener::onADClicked),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            splash.addView(StubAd.closeControl(container.getContext(), () -> {
                container.removeView(splash);
                listener.onADDismissed();
            }), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            container.addView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onADPresent();
            listener.onADExposure();
        });
    }
}
