/*
 * STAND-IN for the gdt SDK, which can't be had here: a banner view that, once loaded with a
 * digit-only position id, holds a placeholder and a close control.
 */
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

import stubs.StubAd;

public class UnifiedBannerView extends FrameLayout {

    private final String posId;
    private final UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        // This stub sends no request: the fill is decided locally from the position id alone,
        // whereas the gdt SDK fetches the banner from its ad server.
        StubAd.later(() -> {
            if (!StubAd.fills(posId)) {
                listener.onNoAD(new AdError(404, "gdt: no banner ad for position id " + posId));
                return;
            }
            listener.onADReceive();
            removeAllViews();
            addView(StubAd.view(getContext(), "gdt", posId, listener::onADClicked),
                    new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(StubAd.closeControl(getContext(), () -> {
                removeAllViews();
                listener.onADClosed();
            }), new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            listener.onADExposure();
        });
    }

    /**
     * Unlike the gdt SDK's destroy, which frees the banner's resources, this stub only empties the
     * view.
     */
    public void destroy() {
        removeAllViews();
    }
}
