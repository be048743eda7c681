/*
 * STAND-IN for the gdt SDK, which can't be had here: an express 2.0 loader that, for a digit-only
 * position id, answers with one NativeExpressADData2.
 */
package com.qq.e.ads.nativ.express2;

import android.app.Activity;

import com.qq.e.comm.util.AdError;

import java.util.Collections;
import java.util.List;

import stubs.StubAd;

public class NativeExpressAD2 {

    private final Activity activity;
    private final String posId;
    private final AdLoadListener listener;

    public NativeExpressAD2(Activity activity, String posId, AdLoadListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    /** The placeholder takes the size of its container, so the size is not kept. */
    public void setAdSize(int widthDp, int heightDp) {
    }

    /** The placeholder plays no video, so the options change nothing. */
    public void setVideoOption2(VideoOption2 option) {
    }

    /**
     * The count is ignored: one ad always comes back, where the gdt SDK loads up to count ads.
     */
    public void loadAd(int count) {
        StubAd.later(() -> {
            if (!StubAd.fills(posId)) {
                listener.onNoAD(new AdError(404, "gdt: no express ad for position id " + posId));
                return;
            }
            listener.onLoadSuccess(Collections.singletonList(new NativeExpressADData2(activity, posId)));
        });
    }

    /** Answers onLoadSuccess or onNoAD. */
    public interface AdLoadListener {
        void onLoadSuccess(List<NativeExpressADData2> ads);

        void onNoAD(AdError error);
    }
}
