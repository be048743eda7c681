/*
 * Adapts the gdt express reward-video callbacks to the shared cached-ad state. Each SDK event is
 * written to AdLogger and passed on to the optional listener. Load success and error also log an
 * event, update ready and status, and call the optional callback. A successful load sets status 1,
 * marks the ad ready and sets its expiry to now plus cacheDuration. An error clears ready and sets
 * status 2.
 */
package com.pelvonia.ad.video.reward;

import com.pelvonia.ad.tools.AdLogger;

import com.qq.e.ads.rewardvideo2.ExpressRewardVideoAD;
import com.qq.e.ads.rewardvideo2.ExpressRewardVideoAdListener;
import com.qq.e.comm.util.AdError;

import java.util.Map;

public final class ExpressGdtAd extends CachedAd implements ExpressRewardVideoAdListener {

	public ExpressRewardVideoAD expressAd;
	public ExpressRewardVideoAdListener listener;
	/**
	 * Set by the first onError, so request_failed is logged once per instance even when errors
	 * repeat; the listener and callback still hear every error.
	 */
	boolean errorReported;

	@Override
	public String getSource() {
		return "gdt";
	}

	@Override
	public void onAdLoaded() {
		AdLogger.log("---视频分层  gdt2---", "onAdLoaded");
		logEvent("request_success", "");
		if (listener != null) listener.onAdLoaded();
		// The listener and callback both run before status, ready and expireTime change, so during
		// them the ad still holds its earlier state.
		if (callback != null) callback.success();
		status = 1;
		ready = true;
		expireTime = System.currentTimeMillis() + cacheDuration;
	}

	@Override
	public void onVideoCached() {
		AdLogger.log("---视频分层  gdt2---", "onVideoCached");
		if (listener != null) listener.onVideoCached();
	}

	@Override
	public void onExpose() {
		AdLogger.log("---视频分层  gdt2---", "onExpose");
		if (listener != null) listener.onExpose();
	}

	@Override
	public void onClick() {
		AdLogger.log("---视频分层  gdt2---", "onClick");
		if (listener != null) listener.onClick();
	}

	@Override
	public void onError(AdError adError) {
		String error = adError.getErrorCode() + ":" + adError.getErrorMsg();
		AdLogger.log("---视频分层  gdt2---", "onError " + error);
		if (!errorReported) {
			errorReported = true;
			logEvent("request_failed", adError.getErrorCode() + ":" + adError.getErrorMsg());
		}
		if (listener != null) listener.onError(adError);
		ready = false;
		status = 2;
		if (callback != null) callback.error(error);
	}

	@Override
	public void onShow() {
		AdLogger.log("---视频分层  gdt2---", "onShow");
		if (listener != null) listener.onShow();
	}

	@Override
	public void onReward(Map<String, Object> map) {
		AdLogger.log("---视频分层  gdt2---", "onReward");
		if (listener != null) listener.onReward(map);
	}

	@Override
	public void onVideoComplete() {
		AdLogger.log("---视频分层  gdt2---", "onVideoComplete");
		if (listener != null) listener.onVideoComplete();
	}

	@Override
	public void onClose() {
		AdLogger.log("---视频分层  gdt2---", "onClose");
		if (listener != null) listener.onClose();
	}
}
