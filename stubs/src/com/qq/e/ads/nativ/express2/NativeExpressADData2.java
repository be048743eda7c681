/*
 * STAND-IN for the gdt SDK, which can't be had here: one loaded express 2.0 ad; render() builds a
 * placeholder with a close control and reports it through the AdEventListener, its exposure once
 * shown.
 */
package com.qq.e.ads.nativ.express2;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import stubs.StubAd;

public class NativeExpressADData2 {

    private final Context context;
    private final String posId;
    private AdEventListener listener;
    private View adView;

    NativeExpressADData2(Context context, String posId) {
        this.context = context;
        this.posId = posId;
    }

    public void setAdEventListener(AdEventListener listener) {
        this.listener = listener;
    }

    public void render() {
        StubAd.later(() -> {
            FrameLayout ad = new FrameLayout(context);
            ad.addView(StubAd.view(context, "gdt", posId, () -> listener.onClick()),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ad.addView(StubAd.closeControl(context, () -> listener.onAdClosed()),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            adView = ad;
            listener.onRenderSuccess();
            StubAd.whenShown(ad, () -> listener.onExposed());
        });
    }

    /** The rendered view; null before render succeeds and after destroy(). */
    public View getAdView() {
        return adView;
    }

    public void destroy() {
        adView = null;
    }
}
