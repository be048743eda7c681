/*
 * STAND-IN for the gdt SDK, which can't be had here: the reward video's callbacks, in the order
 * onADLoad, onVideoCached (or onError); on show onADShow, onADExpose, onVideoComplete, onReward,
 * onADClick, onADClose.
 */
package com.qq.e.ads.rewardvideo;

import com.qq.e.comm.util.AdError;

import java.util.Map;

public interface RewardVideoADListener {
    void onADLoad();

    void onVideoCached();

    void onADShow();

    void onADExpose();

    void onReward(Map<String, Object> reward);

    void onADClick();

    void onVideoComplete();

    void onADClose();

    void onError(AdError error);
}
