/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * Full-screen (interstitial) video callbacks.
 */
package com.mbridge.msdk.out;

public interface InterstitialVideoListener {

    void onVideoLoadSuccess(String placementId, String unitId);

    void onVideoLoadFail(String msg);

    void onAdShow();

    void onVideoAdClicked(String placementId, String unitId);

    void onVideoComplete(String placementId, String unitId);

    void onAdClose(boolean isCompleteView);
}
