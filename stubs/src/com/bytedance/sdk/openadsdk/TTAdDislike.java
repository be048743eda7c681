/*
 * STAND-IN for the Toutiao (bytedance) ad SDK, which can't be had here: holds the dislike callback
 * type (a placeholder offers no dislike, so nothing calls it).
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {

    interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }
}
