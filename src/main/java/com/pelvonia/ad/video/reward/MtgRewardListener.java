/*
 * Receives the mtg reward-video callbacks for one MtgAd, logs each one and forwards it to the ad's
 * optional listener. Load success and failure update the ad's ready, status and expiry and call
 * its callback. Close, the first show and the first click also log events on the ad.
 */
package com.pelvonia.ad.video.reward;

import com.pelvonia.ad.tools.AdLogger;

import com.mbridge.msdk.out.RewardVideoListener;

final class MtgRewardListener implements RewardVideoListener {

	final MtgAd ad;
	/**
	 * These make the click and exposure events log at most once per listener instance, however
	 * often the SDK repeats the callback.
	 */
	boolean clickReported;
	boolean exposeReported;

	MtgRewardListener(MtgAd ad) {
		this.ad = ad;
	}

	@Override
	public final void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount) {
		AdLogger.log("--- 视频分层 mtg ---", "onAdClose " + isCompleteView + ", " + rewardName + ", " + rewardAmount);
		if (ad.listener != null) ad.listener.onAdClose(isCompleteView, rewardName, rewardAmount);
		// The close event is logged after forwarding and on every close, unlike click and
		// exposure, which are guarded.
		ad.logEvent("close", "");
	}

	@Override
	public final void onAdShow() {
		AdLogger.log("--- 视频分层 mtg ---", "onAdShow");
		if (ad.listener != null) ad.listener.onAdShow();
		if (!exposeReported) {
			exposeReported = true;
			ad.logEvent("exposure", "");
		}
	}

	@Override
	public final void onEndcardShow(String placementId, String unitId) {
		AdLogger.log("--- 视频分层 mtg ---", "onEndcardShow " + placementId + ", " + unitId);
		if (ad.listener != null) ad.listener.onEndcardShow(placementId, unitId);
	}

	/**
	 * This only forwards; the ad becomes ready in onVideoLoadSuccess.
	 */
	@Override
	public final void onLoadSuccess(String placementId, String unitId) {
		AdLogger.log("--- 视频分层 mtg ---", "onLoadSuccess " + placementId + ", " + unitId);
		if (ad.listener != null) ad.listener.onLoadSuccess(placementId, unitId);
	}

	@Override
	public final void onShowFail(String error) {
		AdLogger.log("--- 视频分层 mtg ---", "onShowFail " + error);
		if (ad.listener != null) ad.listener.onShowFail(error);
	}

	@Override
	public final void onVideoAdClicked(String placementId, String unitId) {
		AdLogger.log("--- 视频分层 mtg ---", "onVideoAdClicked " + placementId + ", " + unitId);
		if (ad.listener != null) ad.listener.onVideoAdClicked(placementId, unitId);
		if (!clickReported) {
			clickReported = true;
			ad.logEvent("click", "");
		}
	}

	@Override
	public final void onVideoComplete(String placementId, String unitId) {
		AdLogger.log("--- 视频分层 mtg ---", "onVideoComplete " + placementId + ", " + unitId);
		if (ad.listener != null) ad.listener.onVideoComplete(placementId, unitId);
	}

	@Override
	public final void onVideoLoadFail(String error) {
		AdLogger.log("--- 视频分层 mtg ---", "onVideoLoadFail " + error);
		if (ad.listener != null) ad.listener.onVideoLoadFail(error);
		// The error text goes only to the callback, not into the event. Clearing ready keeps a
		// failed instance from being taken as loaded.
		ad.logEvent("request_failed", "");
		AdLogger.log("--- 视频分层 mtg ---", "onError " + error);
		ad.ready = false;
		ad.status = 2;
		if (ad.callback != null) ad.callback.error(error);
	}

	@Override
	public final void onVideoLoadSuccess(String placementId, String unitId) {
		AdLogger.log("--- 视频分层 mtg ---", "onVideoLoadSuccess " + placementId + ", " + unitId);
		if (ad.listener != null) ad.listener.onVideoLoadSuccess(placementId, unitId);
		ad.logEvent("request_success", "");
		// Success is reported before status, ready and expireTime are updated, so during the
		// callback the ad keeps its earlier state, and the expiry is counted from after the
		// callback returns.
		if (ad.callback != null) ad.callback.success();
		ad.status = 1;
		ad.ready = true;
		ad.expireTime = System.currentTimeMillis() + ad.cacheDuration;
	}
}
