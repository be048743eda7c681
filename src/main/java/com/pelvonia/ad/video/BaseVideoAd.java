/*
 * Base for one playable video ad. Subclasses load and display the ad through requestAd and
 * showLoadedAd, while this class holds the caller's Call callbacks and posts analytics events. The
 * notify methods and handleError are the points where ad events reach those callbacks, and each
 * does nothing when the matching callback is null. Callers set the callbacks and ids, then call
 * show.
 */
package com.pelvonia.ad.video;

import android.app.Activity;
import android.text.TextUtils;

import com.pelvonia.ad.AdApiClient;
import com.pelvonia.ad.Call;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public abstract class BaseVideoAd {
    public Call completeCallback;
    public Call failCallback;
    public Call closeCallback;
    public Call showCallback;
    public Call clickCallback;
    /**
     * When non-empty, replaces adPage in getAdPage, and so in every reported event.
     */
    public String pageOverride;
    public String adId;
    public String adUnitId;
    public String placeId;
    public String adPage;
    public Activity activity;
    /**
     * Becomes true on the first show call and is never reset here.
     */
    protected boolean started;

    /**
     * Built on the first reportEvent and reused afterwards. Later events overwrite ad_page,
     * ad_action, message, log_day and full_time in the same object.
     */
    private JSONObject eventParams;

    public BaseVideoAd(Activity act, String adId, String adPage) {
        activity = act;
        this.adId = adId;
        this.adPage = adPage;
    }



    /**
     * Default empty source, which subclasses may override. It also selects the appid that
     * buildParams reports.
     */
    public String getAdSource() {
        return "";
    }

    public String getAdType() {
        return "";
    }

    public String getAdPage() {
        if (!TextUtils.isEmpty(pageOverride)) {
            return pageOverride;
        }
        return adPage;
    }

    /**
     * Gathers the fields that stay fixed for this ad. If a put fails, the exception is printed and
     * the partly filled object is still returned.
     */
    private JSONObject buildParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("ad_page", getAdPage());
            params.put("ad_source", getAdSource());
            params.put("ad_type", getAdType());
            params.put("appid", AdConfigManager.getAppId(getAdSource()));
            params.put("ad_id",adId);
            AdReporter.addCommonParams(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Lets only the first handleError call reach failCallback.
     */
    private boolean firstError = true;

    public final void reportEvent(String eventName, String errorMsg) {
        if (eventParams == null) {
            eventParams = buildParams();
        }
        try {
            // Set on every event from getAdPage(), so a pageOverride set later is reported too.
            eventParams.put("ad_page", getAdPage());
            eventParams.put("ad_action", eventName);
            eventParams.put("message", errorMsg);
            // One Date feeds both formats, so log_day and full_time always name the same moment.
            Date date = new Date();
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
            String logDay = sdf1.format(date);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String fullTime = sdf.format(date);
            eventParams.put("log_day", logDay);
            eventParams.put("full_time", fullTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The same eventParams object is passed for every event, with its fields updated above.
        AdApiClient.post("/vv/sd/adEvent", eventParams, null);
    }

    private boolean exposed;

    /**
     * Both branches call showLoadedAd(); started only records that show ran at least once.
     * requestAd runs at most once per instance, however often show is called.
     */
    public final <T extends BaseVideoAd> T show() {
        if (started) {
            showLoadedAd();
        } else {
            started = true;
            showLoadedAd();
        }
        if (!exposed) {
            exposed = true;
            // requestAd runs after showLoadedAd, so on the first show, showLoadedAd is called
            // before any request has been made.
            requestAd();
        }
        // Unchecked cast to whatever type the caller expects. It fails with ClassCastException at
        // the call site if that type does not match this ad's class.
        return (T) this;
    }

    protected abstract void showLoadedAd();

    protected abstract void requestAd();

    public final void notifyShow() {
        if (showCallback != null) showCallback.back();
    }

    /**
     * Only stores the two ids, and returns this so the call can be chained before show.
     */
    public final <T extends BaseVideoAd> T setIds(String placeId, String adUnitId) {
        this.placeId = placeId;
        this.adUnitId = adUnitId;
        return (T) this;
    }

    public final void notifyClose() {
        if (closeCallback != null) closeCallback.back();
    }

    public final void notifyClick() {
        if (clickCallback != null) clickCallback.back();
    }

    public final void notifyComplete() {
        if (completeCallback != null) completeCallback.back();
    }

    /**
     * Every error is logged, but only the first one calls failCallback, so the failure handler
     * runs at most once per ad, however many errors are reported.
     */
    public final void handleError(String msg) {
        AdLogger.log("---激励视频---", "reason: " + msg + ", isFirstError=" + firstError + ", errorCall=" + failCallback);
        if (firstError) {
            if (failCallback != null) {
                failCallback.back();
            }
        }
        firstError = false;
    }

}
