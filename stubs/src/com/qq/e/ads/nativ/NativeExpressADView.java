/*
 * STAND-IN for the gdt SDK, which can't be had here: one loaded express ad, a view that on
 * render() fills itself with a placeholder and a close control, and reports exposure once shown.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import stubs.StubAd;

public class NativeExpressADView extends FrameLayout {

    private final String posId;
    private final NativeExpressAD.NativeExpressADListener listener;

    NativeExpressADView(Context context, String posId, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.posId = posId;
        this.listener = listener;
    }

    public void render() {
        StubAd.later(() -> {
            removeAllViews();
            addView(StubAd.view(getContext(), "gdt", posId, () -> listener.onADClicked(this)),
                    new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(StubAd.closeControl(getContext(), () -> {
                removeAllViews();
                listener.onADClosed(this);
            }), new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            listener.onRenderSuccess(this);
            StubAd.whenShown(this, () -> listener.onADExposure(this));
        });
    }

    /** The placeholder has no video to fetch ahead. */
    public void preloadVideo() {
    }

    public BoundData getBoundData() {
        return new BoundData();
    }

    public void destroy() {
        removeAllViews();
    }

    /** What the ad shows. */
    public static final class BoundData {

        BoundData() {
        }

        /** 1, a picture: the placeholder is never a video (2). */
        public int getAdPatternType() {
            return 1;
        }
    }
}
