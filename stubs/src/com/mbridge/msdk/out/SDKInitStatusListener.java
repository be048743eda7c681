/*
 * STAND-IN for the Mintegral (mtg) SDK, which can't be had here.
 * Init result listener.
 */
package com.mbridge.msdk.out;

public interface SDKInitStatusListener {

    void onInitSuccess();

    void onInitFail();
}
