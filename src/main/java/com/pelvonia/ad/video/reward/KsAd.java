package com.pelvonia.ad.video.reward;

import com.pelvonia.ad.manager.KsManager;
import com.pelvonia.ad.tools.AdLogger;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;

import java.util.List;

public final class KsAd extends CachedAd implements KsLoadManager.RewardVideoAdListener {

	public KsRewardVideoAd rewardAd;

	@Override
	public String getSource() {
		return "kuaishou";
	}

	/**
	 * If the SDK is not initialized, this fails at once through the callback and sends no request
	 * event.
	 */
	public final void load() {
		if (KsManager.initialized) {
			logEvent("request", "");
			// An id that is not a number fails as a load error would, so the tier walk goes on.
			KsScene scene;
			try {
				scene = new KsScene.Builder(Long.parseLong(adId)).build();
			} catch (NumberFormatException e) {
				onError(0, e.getMessage());
				return;
			}
			KsAdSDK.getLoadManager().loadRewardVideoAd(scene, this);
		} else {
			ready = false;
			status = 2;
			if (callback != null) callback.error("kuaishou sdk not init");
		}
	}

	@Override
	public final void onError(int code, String error) {
		String err = code + ": " + error;
		AdLogger.log("--- 视频分层 kuaishou ---", "onError: " + err);
		logEvent("request_failed", err);
		ready = false;
		status = 2;
		if (callback != null) callback.error(err);
	}

	@Override
	public final void onRequestResult(int adNumber) {
		AdLogger.log("--- 视频分层 kuaishou ---", "onRequestResult i: " + adNumber);
	}

	@Override
	public void onRewardVideoAdLoad(List<KsRewardVideoAd> list) {
		// request_success is logged even when the list is empty.
		logEvent("request_success", "");
		if (list != null && list.size() > 0) {
			status = 1;
			ready = true;
			expireTime = System.currentTimeMillis() + cacheDuration;
			// rewardAd is set before success runs, so the callback sees the new ad. Only the first
			// ad is kept.
			rewardAd = list.get(0);
			if (callback != null) callback.success();
		} else {
			ready = false;
			status = 2;
			if (callback != null) callback.error("kuaishou no data back");
		}
	}
}
