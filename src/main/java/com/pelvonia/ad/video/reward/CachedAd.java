/*
 * Base for a cached rewarded ad: it holds the ad id, load state and expiry, and posts its own
 * events to the ad event endpoint with the rewarded type. Unlike AdReporter, it does not store
 * those events locally. Subclasses supply the source through getSource(); the state fields are
 * public and are set from outside this class.
 */
package com.pelvonia.ad.video.reward;

import com.pelvonia.ad.AdApiClient;
import com.pelvonia.ad.cache.IRewardAdCache;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.tools.AdReporter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CachedAd {

	/**
	 * Fixed fields are set once here. getSource() is called at this point, so a subclass must
	 * return its source by the first logEvent().
	 */
	private JSONObject buildEventBase() {
		JSONObject json = new JSONObject();
		try {
			json.put("ad_page", "cache");
			json.put("ad_source", getSource());
			json.put("ad_type", "激励视频");
			json.put("appid", AdConfigManager.getAppId(getSource()));
			json.put("ad_id", adId);
			AdReporter.addCommonParams(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Built once and reused: each logEvent overwrites page, action, message and times on this
	 * object before posting.
	 */
	private JSONObject eventJson;

	public int sourceIndex;
	public String adId;
	public boolean ready;
	// Load state: -1 not requested, 1 loaded, 2 failed.
	public int status = -1;
	public long expireTime;
	public long cacheDuration;
	public String pageName = "cache";
	protected IRewardAdCache callback;

	/**
	 * Subclasses override; the result fills ad_source and picks appid.
	 */
	public String getSource() {
		return "";
	}

	public final void setCallback(IRewardAdCache callback) {
		this.callback = callback;
	}

	public final void logEvent(String action, String msg) {
		if (eventJson == null) {
			// Built lazily on the first event rather than in the constructor, so a subclass's
			// getSource() already sees its own fields.
			eventJson = buildEventBase();
		}
		try {
			// pageName is re-read on every event, so a later change to it takes effect; the source
			// and app id are not re-read.
			eventJson.put("ad_page", pageName);
			eventJson.put("ad_action", action);
			eventJson.put("message", msg);
			Date date = new Date();
			// Both dates use the device's default time zone.
			eventJson.put("log_day", new SimpleDateFormat("yyyy-MM-dd").format(date));
			eventJson.put("full_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
		} catch (Exception e) {
			e.printStackTrace();
		}
		AdApiClient.post("/vv/sd/adEvent", eventJson, null);
	}

	public final boolean isExpired() {
		// True once expireTime has passed; with expireTime 0 (never loaded) it is always true.
		return expireTime < System.currentTimeMillis();
	}
}
