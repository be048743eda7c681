/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * Interstitial load and show callbacks.
 */
package com.mbridge.msdk.out;

public interface InterstitialListener {

    void onInterstitialLoadSuccess();

    void onInterstitialLoadFail(String msg);

    void onInterstitialShowSuccess();

    void onInterstitialShowFail(String msg);

    void onInterstitialAdClick();

    void onInterstitialClosed();
}
