/*
 * Adapts toutiao reward-video callbacks. onRewardVideoAdLoad logs request_success and keeps the
 * ad, but readiness waits for onRewardVideoCached, which calls the callback, sets status 1, marks
 * the ad ready and sets its expiry. onError reports the code:message text and sets status 2.
 */
package com.pelvonia.ad.video.reward;

import com.pelvonia.ad.tools.AdLogger;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

public final class TtAd extends CachedAd implements TTAdNative.RewardVideoAdListener {

	public TTRewardVideoAd rewardAd;

	@Override
	public String getSource() {
		return "toutiao";
	}

	@Override
	public final void onRewardVideoCached() {
		if (callback != null) callback.success();
		status = 1;
		ready = true;
		expireTime = System.currentTimeMillis() + cacheDuration;
	}

	@Override
	public final void onError(int code, String message) {
		String error = code + ":" + message;
		logEvent("request_failed", error);
		AdLogger.log("--- 视频分层 tt ---", "onError " + error);
		ready = false;
		status = 2;
		if (callback != null) callback.error(error);
	}

	@Override
	public final void onRewardVideoAdLoad(TTRewardVideoAd ad) {
		AdLogger.log("--- 视频分层 tt ---", "tt onRewardVideoAdLoad");
		logEvent("request_success", "");
		rewardAd = ad;
	}
}
