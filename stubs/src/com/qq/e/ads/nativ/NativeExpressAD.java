/*
 * STAND-IN for the gdt SDK, which can't be had here: an express feed loader that, for a digit-only
 * position id, answers with one NativeExpressADView holding a placeholder.
 */
package com.qq.e.ads.nativ;

import android.app.Activity;

import com.qq.e.comm.util.AdError;

import java.util.Collections;
import java.util.List;

import stubs.StubAd;

public class NativeExpressAD {

    private final Activity activity;
    private final String posId;
    private final NativeExpressADListener listener;

    public NativeExpressAD(Activity activity, ADSize size, String posId, NativeExpressADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    /** The placeholder plays no video, so the policy changes nothing. */
    public void setVideoPlayPolicy(int policy) {
    }

    /**
     * The count is ignored: one view always comes back, where the gdt SDK loads up to count ads.
     */
    public void loadAD(int count) {
        StubAd.later(() -> {
            if (!StubAd.fills(posId)) {
                listener.onNoAD(new AdError(404, "gdt: no express ad for position id " + posId));
                return;
            }
            listener.onADLoaded(Collections.singletonList(new NativeExpressADView(activity, posId, listener)));
        });
    }

    /**
     * Callbacks in the order onADLoaded (or onNoAD); after render() onRenderSuccess, onADExposure,
     * onADClicked, onADClosed.
     */
    public interface NativeExpressADListener {
        void onNoAD(AdError error);

        void onADLoaded(List<NativeExpressADView> views);

        void onRenderFail(NativeExpressADView view);

        void onRenderSuccess(NativeExpressADView view);

        void onADExposure(NativeExpressADView view);

        void onADClicked(NativeExpressADView view);

        void onADClosed(NativeExpressADView view);

        void onADLeftApplication(NativeExpressADView view);

        void onADCloseOverlay(NativeExpressADView view);

        void onADOpenOverlay(NativeExpressADView view);
    }
}
