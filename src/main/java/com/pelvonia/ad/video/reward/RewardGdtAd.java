/*
 * Adapts the gdt reward-video callbacks to the shared cached-ad state. Load success logs
 * request_success, calls the optional callback, then sets status 1, marks the ad ready and sets
 * its expiry to now plus cacheDuration. An error logs request_failed, clears ready, sets status 2
 * and reports the code:message text. Show, reward, cache and completion events are only logged and
 * forwarded to the optional listener.
 */
package com.pelvonia.ad.video.reward;

import com.pelvonia.ad.tools.AdLogger;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.Map;

public final class RewardGdtAd extends CachedAd implements RewardVideoADListener {

	public RewardVideoAD rewardAd;
	public RewardVideoADListener listener;
	boolean clickReported;
	/**
	 * These log exposure and click once per instance; the listener still receives every repeat.
	 */
	boolean exposeReported;

	@Override
	public String getSource() {
		return "gdt";
	}

	/**
	 * Load success is not forwarded to listener, so only callback learns of it.
	 */
	@Override
	public final void onADLoad() {
		AdLogger.log("--- 视频分层 gdt ---", "onADLoad");
		logEvent("request_success", "");
		if (callback != null) callback.success();
		status = 1;
		ready = true;
		expireTime = System.currentTimeMillis() + cacheDuration;
	}

	@Override
	public final void onVideoCached() {
		AdLogger.log("--- 视频分层 gdt ---", "onVideoCached");
		if (listener != null) listener.onVideoCached();
	}

	@Override
	public final void onADShow() {
		AdLogger.log("--- 视频分层 gdt ---", "onADShow");
		if (listener != null) listener.onADShow();
	}

	@Override
	public final void onADExpose() {
		AdLogger.log("--- 视频分层 gdt ---", "onADExpose");
		if (!exposeReported) {
			exposeReported = true;
			logEvent("exposure", "");
		}
		if (listener != null) listener.onADExpose();
	}

	@Override
	public final void onReward(Map<String, Object> map) {
		AdLogger.log("--- 视频分层 gdt ---", "onReward");
		if (listener != null) listener.onReward(map);
	}

	@Override
	public final void onADClick() {
		AdLogger.log("--- 视频分层 gdt ---", "onADClick");
		if (!clickReported) {
			clickReported = true;
			logEvent("click", "");
		}
		if (listener != null) listener.onADClick();
	}

	@Override
	public final void onVideoComplete() {
		AdLogger.log("--- 视频分层 gdt ---", "onVideoComplete");
		if (listener != null) listener.onVideoComplete();
	}

	/**
	 * The close event is logged on every call, before the listener hears of it.
	 */
	@Override
	public final void onADClose() {
		AdLogger.log("--- 视频分层 gdt ---", "onADClose");
		logEvent("close", "");
		if (listener != null) listener.onADClose();
	}

	@Override
	public final void onError(AdError adError) {
		String error = adError.getErrorCode() + ":" + adError.getErrorMsg();
		AdLogger.log("--- 视频分层 gdt ---", "onError " + error);
		logEvent("request_failed", error);
		ready = false;
		status = 2;
		if (callback != null) callback.error(error);
	}
}
