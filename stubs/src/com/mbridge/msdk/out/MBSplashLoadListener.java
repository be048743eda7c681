/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * Splash load callbacks.
 */
package com.mbridge.msdk.out;

public interface MBSplashLoadListener {

    void onLoadSuccessed(int reqType);

    void onLoadFailed(String msg, int reqType);
}
