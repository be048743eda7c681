package com.pelvonia.ad.video.reward;

import java.util.ArrayList;

public final class VideoAdGroup {
	public String slotId;
	public String slotName;
	public String groupName;
	public String placementKey;
	public int priority;
	public int weight;
	public int timeout;
	public int retryLimit;

	/**
	 * One list per network; the two gdt ad kinds are kept in separate lists.
	 */
	public ArrayList<TtAd> ttAds;
	public ArrayList<ExpressGdtAd> gdtExpressAds;
	public ArrayList<RewardGdtAd> gdtRewardAds;
	public ArrayList<KsAd> ksAds;
	public ArrayList<MtgAd> mtgAds;

	/**
	 * Package-private, so only this package creates groups.
	 */
	VideoAdGroup() {}
}
