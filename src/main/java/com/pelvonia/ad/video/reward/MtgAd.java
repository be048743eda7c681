/*
 * Holds an mtg reward-video handler and listener with their placement and unit ids; the ad id
 * joins them as placementId:unitId, so p1 and u2 give p1:u2.
 */
package com.pelvonia.ad.video.reward;

import com.mbridge.msdk.out.MBRewardVideoHandler;
import com.mbridge.msdk.out.RewardVideoListener;

public final class MtgAd extends CachedAd {

	public MBRewardVideoHandler mtgHandler;
	public RewardVideoListener listener;
	final String placementId;
	final String unitId;

	public MtgAd(String placementId, String unitId) {
		this.placementId = placementId;
		this.unitId = unitId;
		adId = placementId + ":" + unitId;
	}

	@Override
	public String getSource() {
		return "mtg";
	}
}
