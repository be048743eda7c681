/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * Native advanced ad callbacks.
 */
package com.mbridge.msdk.out;

public interface NativeAdvancedAdListener {

    void onLoadSuccessed();

    void onLoadFailed(String msg);

    void onLogImpression();

    void onClick();

    void onLeaveApp();

    void showFullScreen();

    void closeFullScreen();

    void onClose();
}
