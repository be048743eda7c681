/*
 * STAND-IN for the Toutiao (bytedance) ad SDK, which can't be had here: a loaded splash ad, whose
 * view the app adds itself, and its listener.
 */
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTSplashAd {

    View getSplashView();

    void setSplashInteractionListener(AdInteractionListener listener);

    interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }
}
