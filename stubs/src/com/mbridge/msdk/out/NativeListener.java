/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * Holds the native ad listener.
 */
package com.mbridge.msdk.out;

import java.util.List;

public interface NativeListener {

    interface NativeAdListener {

        void onAdLoaded(List<Campaign> campaigns, int type);

        void onAdLoadError(String msg);

        void onAdFramesLoaded(List<Frame> frames);

        void onLoggingImpression(int type);

        void onAdClick(Campaign campaign);
    }
}
