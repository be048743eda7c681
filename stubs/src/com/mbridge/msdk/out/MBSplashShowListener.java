/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * Splash show callbacks.
 */
package com.mbridge.msdk.out;

public interface MBSplashShowListener {

    void onShowSuccessed();

    void onShowFailed(String msg);

    void onAdClicked();

    void onDismiss(int type);

    void onAdTick(long millisLeft);
}
