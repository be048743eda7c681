/*
 * Fetches the remote ad config once, writes its scalar values into SpManager, keeps the whole tree
 * in a volatile static, and then starts the four ad SDKs on the main thread. Until apply() runs,
 * the getters read an empty object, so they return empty app ids, null entities and a 30000 ms
 * reload interval. A load that arrives before its SDK is ready is queued per SDK name by
 * runAfterInit() and drained by sdkReady() from the init success callbacks; both touch the queue
 * only on the main thread. The weighted entity pick, the request record and the daily show
 * counters (yyyyMMdd-count strings in SpManager) support the per-id show limits.
 */
package com.pelvonia.ad.manager;

import android.content.Context;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.google.gson.Gson;
import com.kwad.sdk.api.KsAdSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.pelvonia.ad.AdApiClient;
import com.pelvonia.ad.bean.AdEntity;
import com.pelvonia.ad.bean.AdPlatformEntity;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.tools.AppContext;
import com.pelvonia.ad.tools.DataUtil;
import com.pelvonia.ad.tools.DisplayUtil;
import com.pelvonia.ad.tools.SpManager;
import com.qq.e.comm.managers.GDTAdSdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The remote config, fetched from CONFIG_PATH at start. The server answers
 * {"code":200,"encrypt":"..","data":"<Base64>"}; the data, decoded by DataUtil.decodeResponse, is:
 * <pre>
 * {
 *   "app_ids": {"toutiao": "..", "gdt": "..", "kuaishou": "..", "mtg": ".."},
 *   "positions": {"shipin": AdPlatformEntity, "kaiping": .., "banner": .., "chaping": .., "datu": ..},
 *   "dadi": {"chaping": AdPlatformEntity, ..},           the fallback entity of a position
 *   "cache_platforms": {"chaping": "toutiao,gdt", ..},   networks a position takes from its tiers
 *   "layer_off": {"chaping": 1, ..},                     1 turns a position's price tiers off
 *   "banner_reload_ms": 30000,
 *   "show_num_limits": [{"name": "toutiao", "type": "shipin", "num": 5}],
 *   "values": {"chaping_gailv": 50, "s_chance": 0, "chaping_delay": 1000, "fixed_dialog": 0,
 *              "datu_width": 340, "uid": ".."},          stored in SpManager under these names
 *   "cache": {"status": 1, "request_num": 3, "request_next": 0, "configs": [..]}   price tiers
 * }
 * </pre>
 * An AdPlatformEntity is {"platform": [AdEntity, ..]}; an entity is picked with its gailv as
 * weight. gdt2 shares gdt's SDK and app id, mtgmb shares mtg's.
 */
public final class AdConfigManager {

    public static final String CONFIG_PATH = "/vv/sd/config";
    private static final String TAG = "---AdConfigManager---";

    /**
     * apply() swaps in a whole new object rather than editing this one, so a reader on another
     * thread sees either the empty start object or a complete config.
     */
    private static volatile JSONObject config = new JSONObject();
    /**
     * Waiting tasks keyed by SDK name after sdkOf(); it is a plain HashMap, so it is touched only
     * inside the main-thread runnables of runAfterInit() and sdkReady().
     */
    private static final Map<String, List<Runnable>> pending = new HashMap<>();

    /**
     * Fetches the config; once it is applied, inits the four SDKs on the main thread.
     */
    public static void load() {
        JSONObject body = new JSONObject();
        try {
            // A failure to add the common fields is only printed; the request still goes out with
            // whatever fields were put.
            AdReporter.addCommonParams(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AdApiClient.post(CONFIG_PATH, body, new AdApiClient.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject reply = new JSONObject(response);
                    // The envelope's encrypt and data fields go to DataUtil.decodeResponse, which
                    // yields the config JSON text; any decode or parse exception lands in the
                    // catch and leaves the previous config in place.
                    String text = DataUtil.decodeResponse(reply.optString("encrypt"), reply.optString("data"));
                    apply(new JSONObject(text));
                } catch (Exception e) {
                    AdLogger.log(TAG, "bad config: " + e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // On a failed fetch the config stays as it was, the empty object at first, and no
                // SDK init is started from here.
                AdLogger.log(TAG, "config not fetched: " + e);
            }
        });
    }

    /**
     * Values are stored by type: strings as strings, chaping_delay as a long, and any other number
     * as an int through intValue(), so 1.5 is stored as 1. A value that is neither a String nor a
     * Number throws ClassCastException and aborts apply() before config is replaced. Keys written
     * before that point stay written.
     */
    static void apply(JSONObject root) throws Exception {
        JSONObject values = root.optJSONObject("values");
        if (values != null) {
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = values.get(key);
                if (value instanceof String) {
                    SpManager.putString(key, (String) value);
                } else if (AdKeys.chaping_delay.equals(key)) {
                    SpManager.putLong(key, ((Number) value).longValue());
                } else {
                    SpManager.putInt(key, ((Number) value).intValue());
                }
            }
        }
        config = root;
        // Posted rather than run inline so that init always happens on the main thread, after
        // config holds the new app ids that getAppId() reads.
        DisplayUtil.postOnMainThread(AdConfigManager::initSdks);
    }

    /**
     * Starts toutiao, gdt, kuaishou and mtg in that order. A failed init is only logged, so tasks
     * queued for that SDK keep waiting until a later init succeeds.
     */
    private static void initSdks() {
        Context context = AppContext.getContext();
        reinitSdk();
        initGdtSdk();
        KsAdSDK.init(context, getAppId("kuaishou"), new KsAdSDK.InitCallback() {
            @Override
            public void onSuccess() {
                KsManager.initialized = true;
                sdkReady("kuaishou");
            }

            @Override
            public void onFail(int code, String msg) {
                AdLogger.log(TAG, "kuaishou init failed: " + code + " " + msg);
            }
        });
        MBridgeSDKFactory.init(context, getAppId("mtg"), new MtgInitListener());
    }

    /**
     * The toutiao init.
     */
    public static void reinitSdk() {
        TTAdSdk.init(AppContext.getContext(), getAppId("toutiao"), new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                // The flag is set before sdkReady() posts the drain, so a runAfterInit() runnable
                // that runs after this point executes its task at once instead of adding to a
                // queue that has already been drained.
                ToutiaoManager.initialized = true;
                sdkReady("toutiao");
            }

            @Override
            public void fail(int code, String msg) {
                AdLogger.log(TAG, "toutiao init failed: " + code + " " + msg);
            }
        });
    }

    public static void initGdtSdk() {
        GDTAdSdk.init(AppContext.getContext(), getAppId("gdt"), new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                GdtManager.initialized = true;
                sdkReady("gdt");
            }

            @Override
            public void onStartFailed(Exception e) {
                AdLogger.log(TAG, "gdt init failed: " + e);
            }
        });
    }

    /**
     * Any name other than gdt2 and mtgmb passes through unchanged, so an unknown network gets its
     * own queue and looks up its own app id.
     */
    private static String sdkOf(String network) {
        if ("gdt2".equals(network)) {
            return "gdt";
        }
        return "mtgmb".equals(network) ? "mtg" : network;
    }

    /**
     * An unknown SDK name reads as not initialised, so its tasks are queued rather than run.
     */
    private static boolean initialized(String sdk) {
        switch (sdk) {
            case "toutiao":
                return ToutiaoManager.initialized;
            case "gdt":
                return GdtManager.initialized;
            case "kuaishou":
                return KsManager.initialized;
            case "mtg":
                return MtgManager.initialized;
            default:
                return false;
        }
    }

    /**
     * Runs the task on the main thread once the network's SDK is initialised, at once if it is.
     */
    public static void runAfterInit(String network, Runnable task) {
        String sdk = sdkOf(network);
        // The immediate path needs both the main thread and a ready SDK. Otherwise the check is
        // repeated inside the posted runnable, since the flag may change before that runnable
        // runs.
        if (Looper.myLooper() == Looper.getMainLooper() && initialized(sdk)) {
            task.run();
            return;
        }
        DisplayUtil.postOnMainThread(() -> {
            if (initialized(sdk)) {
                task.run();
            } else {
                // Tasks are queued under the SDK name, not the network name, so gdt and gdt2 loads
                // share one queue.
                List<Runnable> tasks = pending.get(sdk);
                if (tasks == null) {
                    pending.put(sdk, tasks = new ArrayList<>());
                }
                tasks.add(task);
            }
        });
    }

    /**
     * Called by an SDK's init success: runs what waited for it.
     */
    static void sdkReady(String sdk) {
        DisplayUtil.postOnMainThread(() -> {
            // remove() takes the whole list off before running it, so each queued task runs once.
            // A task queued later finds the flag already set and runs at once.
            List<Runnable> tasks = pending.remove(sdk);
            if (tasks != null) {
                for (Runnable task : tasks) {
                    task.run();
                }
            }
        });
    }

    public static JSONObject getConfig() {
        return config;
    }

    /**
     * The comma list of networks the position may take from its price tiers.
     */
    public static String getConfig(String position) {
        JSONObject platforms = config.optJSONObject("cache_platforms");
        // A missing cache_platforms object or position gives an empty string, not null.
        return platforms == null ? "" : platforms.optString(position, "");
    }

    public static boolean isLayerDisabled(String position) {
        JSONObject off = config.optJSONObject("layer_off");
        // Only the value 1 disables the tiers; a missing key reads as 0 through optInt, so the
        // tiers stay on.
        return off != null && off.optInt(position) == 1;
    }

    /**
     * Whether the rewarded video uses its price-tier cache.
     */
    public static boolean isOpenCache() {
        // Rewarded video is the shipin position, so layer_off.shipin = 1 turns its cache off.
        return !isLayerDisabled("shipin");
    }

    public static String getAppId(String source) {
        JSONObject ids = config.optJSONObject("app_ids");
        // The source goes through sdkOf(), so gdt2 and mtgmb get the gdt and mtg ids; a missing id
        // is an empty string.
        return ids == null ? "" : ids.optString(sdkOf(source), "");
    }

    public static long getReloadInterval() {
        // The 30000 ms default applies both before the config arrives and when the config lacks
        // banner_reload_ms.
        return config.optLong("banner_reload_ms", 30000);
    }

    public static JSONArray getShowNumLimits() {
        // Returns null when the config has no show_num_limits array.
        return config.optJSONArray("show_num_limits");
    }

    public static AdEntity getAdEntity(String position) {
        return pick(config.optJSONObject("positions"), position);
    }

    public static AdEntity getDadiAdEntity(String position) {
        return pick(config.optJSONObject("dadi"), position);
    }

    /**
     * Weighted draw over the position's entities by gailv, with negative weights counted as 0.
     * Example: weights 50, 30 and 20 give a total of 100; a draw of 65 leaves 15 after the first
     * entity and -15 after the second, so the second is picked, as it is for any draw from 50 to
     * 79. Returns null when the position, its platform list or every weight is missing or zero.
     */
    private static AdEntity pick(JSONObject positions, String position) {
        JSONObject group = positions == null ? null : positions.optJSONObject(position);
        if (group == null) {
            return null;
        }
        // The group JSON is parsed into AdPlatformEntity again on every pick.
        List<AdEntity> platform = new Gson().fromJson(group.toString(), AdPlatformEntity.class).getPlatform();
        if (platform == null) {
            return null;
        }
        int total = 0;
        for (AdEntity entity : platform) {
            total += Math.max(0, entity.getGailv());
        }
        if (total == 0) {
            return null;
        }
        // nextInt(total) draws 0 to total-1, and the weights sum to total, so the loop below
        // always reaches a negative draw; the final null is only reached when the weights change
        // between the two loops.
        int draw = new Random().nextInt(total);
        for (AdEntity entity : platform) {
            draw -= Math.max(0, entity.getGailv());
            if (draw < 0) {
                return entity;
            }
        }
        return null;
    }

    /**
     * The network and id picked for a position, kept under request_<position> before the request.
     */
    public static void recordAdRequest(String position, String name, String id) {
        // One value per position: each call overwrites the previous name:id.
        SpManager.putString(AdKeys.request + position, name + ":" + id);
    }

    /**
     * Counts a show of the id today, under show_ad_num_<name>_<id> (read by AdEntity).
     */
    public static void record(String type, String name, String id) {
        // The key carries only the name and id. Counting goes through countToday(), so the first
        // show on a new day writes 1.
        countToday("show_ad_num_" + name + "_" + id);
    }

    /**
     * Counts a show today of an id of the entity's id_show_num list.
     */
    public static void recordEntityShow(AdEntity entity, String placement, String id) {
        // Only ids listed in id_show_num are counted, at the first matching entry. An id that is
        // not in the list, or a null list, writes nothing. The counter key is the same one
        // getShowNumAdId() reads.
        List<AdEntity.ShowNumEntry> entries = entity.getAdIdShowNumEntityList();
        if (entries != null) {
            for (AdEntity.ShowNumEntry entry : entries) {
                if (entry.adId.equals(id)) {
                    countToday("id_show_num_" + entity.getName() + "_" + id);
                    return;
                }
            }
        }
    }

    /**
     * When the new_id_show_num_gailv draw passes, the first id of the id_show_num list shown fewer
     * than its c times today; else null.
     */
    public static String getShowNumAdId(AdEntity entity) {
        List<AdEntity.ShowNumEntry> entries = entity.getAdIdShowNumEntityList();
        // Chance check. With new_id_show_num_gailv 30, nextInt(100) draws 0 to 99 and passes for 0
        // to 29, about 30% of calls. A value of 0 never passes, and 100 or more always passes.
        if (entries == null || new Random().nextInt(100) >= entity.getNew_id_show_num_gailv()) {
            return null;
        }
        for (AdEntity.ShowNumEntry entry : entries) {
            // Entries are tried in list order, so an earlier id is used until it reaches its
            // showNum for the day, then the next one is used.
            if (todayCount("id_show_num_" + entity.getName() + "_" + entry.adId) < entry.showNum) {
                return entry.adId;
            }
        }
        return null;
    }

    private static String today() {
        // Uses the local date in the device time zone, so the daily counters roll over at local
        // midnight.
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /**
     * A daily counter is kept as yyyyMMdd-count; a count from another day reads as 0.
     */
    static int todayCount(String key) {
        String value = SpManager.getString(key, null);
        String prefix = today() + "-";
        // Example: a stored value of today's date followed by -4 returns 4, while a value with
        // another day's prefix returns 0. A matching prefix with a non-numeric tail throws
        // NumberFormatException.
        return value != null && value.startsWith(prefix) ? Integer.parseInt(value.substring(prefix.length())) : 0;
    }

    private static void countToday(String key) {
        // Adds one to today's count; a count from an earlier day is dropped, not carried over.
        SpManager.putString(key, today() + "-" + (todayCount(key) + 1));
    }
}
