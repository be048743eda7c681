/*
 * STAND-IN for the gdt SDK, which can't be had here: the callbacks of one express 2.0 ad, in the
 * order onRenderSuccess, onExposed, onClick, onAdClosed.
 */
package com.qq.e.ads.nativ.express2;

public interface AdEventListener {
    void onRenderSuccess();

    void onRenderFail();

    void onExposed();

    void onClick();

    void onAdClosed();
}
