/*
 * A plain holder for one ad group's settings and its per-source lists of cached ads; the
 * package-private constructor limits creation to this package.
 */
package com.pelvonia.ad.video.reward;

import java.util.ArrayList;

public final class VideoAdGroup {
	public String source;
	public String id;
	public String unitId;
	public String placementId;
	public int low;
	public int price;
	public int index;
	public int count;

	public ArrayList<TtAd> ttAds;
	public ArrayList<ExpressGdtAd> gdtExpressAds;
	public ArrayList<RewardGdtAd> gdtRewardAds;
	public ArrayList<KsAd> ksAds;
	public ArrayList<MtgAd> mtgAds;

	VideoAdGroup() {}
}
