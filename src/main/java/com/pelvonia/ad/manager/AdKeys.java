/*
 * Holds the string keys the ad module uses for config values, device and user identifiers,
 * location fields and event names, so callers share one spelling of each key. Several constant
 * names differ from the strings they hold: guanggaowei_jiange holds cross_ad_second and
 * video_task_jiange holds cross_video_task. Code that reads stored data must therefore match the
 * value, not the name.
 */
package com.pelvonia.ad.manager;

public class AdKeys {
    
    public static final String shipin_shipinshangpin = "shipin-shipinshangpin";
    
    public static final String s_chance = "s_chance";
    /**
     * 广告位间隔时间
     */
    public static final String guanggaowei_jiange = "cross_ad_second";
    /**
     * 视频任务间隔时间
     */
    public static final String video_task_jiange = "cross_video_task";
    public static final String chaping_delay = "chaping_delay";
    public static final String datuWidth = "datu_width";
    public static final String is_show_article_logo = "is_show_article_logo";
    public static final String chaping_gailv = "chaping_gailv";
    public static final String bubble_double_gailv = "bubble_double_gailv";
    
    /**
     * Keys for device and user identifiers.
     */
    public static final String phoneId = "phone_id";
    public static final String ad_white_list = "ad_white_list";
    public static final String gid = "gid";
    public static final String uid = "uid";

    /**
     * Keys for the saved location fields; location_des holds location_desc, not a string of its
     * own name.
     */
    public static final String cityCode = "cityCode";
    public static final String cityName = "cityName";
    public static final String lat = "lat";
    public static final String lng = "lng";
    public static final String amap_code = "amap_code";
    public static final String location_time = "location_time";
    /**
     * Unlike most keys in this class, this one and several below are not final, so they can be
     * reassigned at run time.
     */
    public static String location_des = "location_desc";
    public static String channel = "channel";
    public static String isMusicOn = "isMusicOn";
    public static final String token = "token";
    public static final String oaid = "oaid";
    public static String imei = "imei";
    public static String real_imei = "real_imei";
    public static String meid = "meid";
    public static String ssid = "ssid";
    public static String bssid = "bssid";
    public static String imsi = "imsi";
    public static String chenyingUserId = "ChenyingUserId";
    public static final String nickname = "nickname";
    public static final String article_logo = "article_logo";


    /**
     * Event prefixes, each ending in an underscore. requestt_failed keeps its doubled t in the
     * value too, so keys built from it carry that spelling.
     */
    public static final String requestt_failed = "requestt_failed_";
    public static final String request_success = "request_success_";
    public static final String start = "start_";
    public static final String login = "login_";
    public static final String show = "show_";
    public static final String request = "request_";
    public static final String close = "close_";
    public static final String install = "install_";
    public static final String complete = "complete_";
    public static final String skip = "skip_";
    public static final String click = "click_";


}
