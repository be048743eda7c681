/*
 * STAND-IN for the gdt SDK, which can't be had here: the express reward video's callbacks, in the
 * order onAdLoaded, onVideoCached (or onError); on show onShow, onExpose, onVideoComplete,
 * onReward, onClick, onClose.
 */
package com.qq.e.ads.rewardvideo2;

import com.qq.e.comm.util.AdError;

import java.util.Map;

public interface ExpressRewardVideoAdListener {
    void onAdLoaded();

    void onVideoCached();

    void onShow();

    void onExpose();

    void onReward(Map<String, Object> reward);

    void onClick();

    void onVideoComplete();

    void onClose();

    void onError(AdError error);
}
