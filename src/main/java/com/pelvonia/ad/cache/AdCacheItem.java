/*
 * Abstract base for one cached ad held by the cache managers. It carries the ad's id, priority,
 * lifetime and load state, and subclasses supply the source and type that go into tracking events.
 * Expiry is read from expireTime, the close callback fires at most once, and each reportEvent
 * posts the shared event parameters with the current action and time.
 */
package com.pelvonia.ad.cache;

import android.view.ViewGroup;

import com.pelvonia.ad.AdApiClient;
import com.pelvonia.ad.Call;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.tools.AdReporter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public abstract class AdCacheItem {

    public String adId;
    public IRewardAdCache callback;
    public Call closeCallback;
    public long cacheDuration;
    public int priority;
    /** -1 while the request runs, 1 loaded, 2 failed. */
    public int state = -1;
    public ViewGroup container;
    public long expireTime;
    public boolean loaded;

    public abstract String getSource();

    public abstract String getType();

    /**
     * An expireTime of 0, the default until one is set, is already in the past, so such an item
     * counts as expired.
     */
    public final boolean isExpired() {
        return expireTime < System.currentTimeMillis();
    }

    private boolean closePending = true;

    /**
     * closePending starts true and is cleared before the callback runs, so later calls do nothing
     * even if closeCallback is set again.
     */
    public final void notifyClosed() {
        if (closeCallback != null && closePending) {
            closePending = false;
            closeCallback.back();
        }
    }
    private JSONObject eventParams;

    /**
     * If a put throws, the partly filled object is still returned and used for later events.
     */
    private JSONObject buildEventParams() {
        final JSONObject param = new JSONObject();
        try {
            param.put("ad_page", "cache");
            param.put("ad_source", getSource());
            param.put("ad_type", getType());
            param.put("appid", AdConfigManager.getAppId(getSource()));
            param.put("ad_id", adId);
            AdReporter.addCommonParams(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * The parameter object is built once and reused, so each post overwrites the action, message
     * and both time fields. Both times come from one Date, so the day and the full time always
     * agree.
     */
    public final void reportEvent(String ad_action, String message) {
        if (eventParams == null) {
            eventParams = buildEventParams();
        }
        try {
            eventParams.put("ad_action", ad_action);
            eventParams.put("message", message);
            Date date = new Date();
            eventParams.put("log_day", new SimpleDateFormat("yyyy-MM-dd").format(date));
            eventParams.put("full_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
        AdApiClient.post("/vv/sd/adEvent", eventParams, null);
    }

}
