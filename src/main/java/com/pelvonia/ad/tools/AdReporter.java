/*
 * Builds one ad event JSON with page, source, type, app id, ad id, common fields, action, message
 * and two timestamps. It posts the event with no callback and also stores it locally through
 * AdPointRepository. The public report methods differ only in the page and type they hand to
 * send(). The common fields come from addCommonParams(), which the config request uses too.
 */
package com.pelvonia.ad.tools;

import com.pelvonia.ad.AdApiClient;
import com.pelvonia.ad.adpoint.AdPointRepository;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.AdKeys;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sends each ad event to /vv/sd/adEvent, in the shape video/BaseVideoAd.reportEvent builds, and
 * stores it in table ad_point for the daily stats upload. Actions: request, request_success,
 * request_failed (message = the error), "1" or exposure, "2" or click, close.
 */
public final class AdReporter {

    /**
     * The fields every request to the server carries.
     */
    public static void addCommonParams(JSONObject json) throws JSONException {
        // uid comes from the config values that AdConfigManager.apply() stores; before one is
        // stored it is "0".
        json.put("uid", SpManager.getString(AdKeys.uid, "0"));
        json.put("package", AppContext.getContext().getPackageName());
    }

    public static void report(String action, String message, String adId, String source) {
        // page and type stay empty strings.
        send("", "", action, message, adId, source);
    }

    public static void report(String action, String message, String adId, String source, String page) {
        send(page, "", action, message, adId, source);
    }

    /**
     * reportAd() and reportInterstitial() both send chaping as the page and the type.
     */
    public static void reportAd(String action, String message, String adId, String source) {
        send("chaping", "chaping", action, message, adId, source);
    }

    public static void reportInterstitial(String action, String message, String adId, String source) {
        send("chaping", "chaping", action, message, adId, source);
    }

    public static void reportBanner(String action, String message, String adId, String source) {
        send("banner", "banner", action, message, adId, source);
    }

    public static void reportNativeEvent(String action, String message, String adId, String source) {
        send("datu", "datu", action, message, adId, source);
    }

    /**
     * The rewarded and full-screen helpers take the page from the caller and send a fixed type
     * label.
     */
    public static void reportRewardEvent(String action, String message, String adId, String source, String page) {
        send(page, "激励视频", action, message, adId, source);
    }

    public static void reportFullScreenEvent(String action, String message, String adId, String source, String page) {
        send(page, "全屏视频", action, message, adId, source);
    }

    private static void send(String page, String type, String action, String message, String adId, String source) {
        Date date = new Date();
        // Both times are formatted from one Date, so log_day and full_time always agree; both use
        // the device time zone.
        String logDay = new SimpleDateFormat("yyyy-MM-dd").format(date);
        String fullTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        JSONObject event = new JSONObject();
        try {
            event.put("ad_page", page);
            event.put("ad_source", source);
            event.put("ad_type", type);
            // The app id is looked up through the source name, so gdt2 reports the gdt id.
            event.put("appid", AdConfigManager.getAppId(source));
            event.put("ad_id", adId);
            addCommonParams(event);
            event.put("ad_action", action);
            event.put("message", message);
            event.put("log_day", logDay);
            event.put("full_time", fullTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdApiClient.post("/vv/sd/adEvent", event, null);
        // The local row is written whatever the post does, with the same field values.
        AdPointRepository.insertAdPoint(page, source, type, adId, action, message, logDay, fullTime);
    }
}
