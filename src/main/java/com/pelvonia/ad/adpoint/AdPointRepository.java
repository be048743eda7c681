/*
 * Stores ad event records in a local SQLite table and uploads them to the server in batches.
 * insertAdPoint writes each event as a row with status 0. scheduleStatsUpload runs uploadAdStats
 * on TaskExecutor, which reads up to 50 pending rows, counts actions per day and ad id, and posts
 * the totals. When the server replies with code 200, deleteAdCache deletes the sent rows, except
 * "request_failed" rows, which it marks status 1 instead. After a handled reply, uploadAdErrors
 * posts up to 10 status-1 rows and deletes them once accepted. Each database method opens and
 * closes its own connection while holding the class lock.
 */
package com.pelvonia.ad.adpoint;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvonia.ad.AdApiClient;
import com.pelvonia.ad.tools.AdLogger;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.tools.SpManager;
import com.pelvonia.ad.tools.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdPointRepository {

    /**
     * Adds one event row in the pending state. Exceptions are printed and swallowed, so the caller
     * gets no sign that the insert failed; the connection is closed in finally either way.
     */
    public static synchronized void insertAdPoint(String adPage, String advSource, String type, String advId, String action, String message, String logDay, String fullTime) {
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = DbHelper.getInstance().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("ad_page", adPage);
            contentValues.put("ad_source", advSource);
            contentValues.put("ad_type", type);
            contentValues.put("ad_id", advId);
            contentValues.put("ad_action", action);
            contentValues.put("message", message);
            contentValues.put("log_day", logDay);
            contentValues.put("full_time", fullTime);
            // Status 0 means not yet counted in a stats upload; queryPendingAds selects only these
            // rows.
            contentValues.put("status", 0);
            writableDatabase.insert("ad_point", null, contentValues);
            AdLogger.log("---AdPointRepository---", "打点缓存成功");
            contentValues.clear();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != writableDatabase) {
                try {
                    writableDatabase.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only the queueing is synchronized; uploadAdErrors itself runs later on a TaskExecutor
     * thread.
     */
    static synchronized void scheduleErrorUpload() {
        TaskExecutor.execute(AdPointRepository::uploadAdErrors);
    }

    /**
     * Called after the stats batch is accepted. It splits the sent records by action:
     * "request_failed" rows are kept for the error report, and all other rows are deleted. For
     * example, ids 3 and 5 with action "exposure" and id 4 with "request_failed" give a delete of
     * ( 3,5 ) and an update of (4).
     */
    public static synchronized void deleteAdCache(List<AdPointRecord> list) {
        if (null != list && list.size() > 0) {
            StringBuilder successdbIds = new StringBuilder();
            StringBuilder failuredbIds = new StringBuilder();
            for (AdPointRecord record : list) {
                if (record.adAction.equals("request_failed")) {
                    failuredbIds.append(record.id);
                    failuredbIds.append(",");
                } else {
                    successdbIds.append(record.id);
                    successdbIds.append(",");
                }
            }
            String successIds = successdbIds.toString();
            String failureIds = failuredbIds.toString();
            // Each id is followed by a comma, so the last one is trimmed: "3,5," becomes "3,5".
            if (successIds.endsWith(",")) {
                successIds = successIds.substring(0, successIds.length() - 1);
            }
            if (failureIds.endsWith(",")) {
                failureIds = failureIds.substring(0, failureIds.length() - 1);
            }
            SQLiteDatabase writableDatabase = null;
            try {
                writableDatabase = DbHelper.getInstance().getWritableDatabase();
                // Each statement runs only when at least one record of that kind exists.
                if (successIds.length() > 0) {
                    String delete = "delete from ad_point where id in ( " + successIds + " );";
                    writableDatabase.execSQL(delete);
                    AdLogger.log("---AdPointRepository---", "deleteAdCache 删除成功：".concat(delete));
                }
                // Failed requests are kept with status 1 for the error report
                if (failureIds.length() > 0) {
                    String update = "update ad_point set status = 1 where id in (" + failureIds + ");";
                    writableDatabase.execSQL(update);
                    AdLogger.log("---AdPointRepository---", "deleteAdCache 更新成功：".concat(update));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != writableDatabase) {
                    try {
                        writableDatabase.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Starts the upload chain: stats first, then the error report from the stats callback.
     */
    public static synchronized void scheduleStatsUpload() {
        TaskExecutor.execute(AdPointRepository::uploadAdStats);
    }

    /**
     * Removes error rows after the error report is accepted. Every given id is deleted, whatever
     * its action.
     */
    public static synchronized void deleteAdError(List<AdPointRecord> list) {
        if (null != list && list.size() > 0) {
            try {
                StringBuilder dbIds = new StringBuilder();
                for (AdPointRecord record : list) {
                    dbIds.append(record.id);
                    dbIds.append(",");
                }
                String ids = dbIds.toString();
                if (ids.endsWith(",")) {
                    ids = ids.substring(0, ids.length() - 1);
                }
                if (ids.length() > 0) {
                    SQLiteDatabase writableDatabase = null;
                    try {
                        writableDatabase = DbHelper.getInstance().getWritableDatabase();
                        String sql = "delete from ad_point where id in (" + ids + ");";
                        writableDatabase.execSQL(sql);
                        AdLogger.log("---AdPointRepository---", "deleteAdError 删除成功：".concat(sql));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (null != writableDatabase) {
                            try {
                                writableDatabase.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Returns up to 50 status-0 rows, oldest id first. An exception or a null cursor yields an
     * empty or partial list, never null, so callers can test size() directly.
     */
    private static synchronized ArrayList<AdPointRecord> queryPendingAds() {
        ArrayList<AdPointRecord> list = new ArrayList<>();
        SQLiteDatabase writableDatabase = null;
        Cursor cursor = null;
        try {
            writableDatabase = DbHelper.getInstance().getWritableDatabase();
            // "limit 0,50" means offset 0 and at most 50 rows. Older rows go out first, and later
            // batches pick up the rest.
            String sql = "select * from ad_point where status=0 order by id asc limit 0,50;";
            cursor = writableDatabase.rawQuery(sql, null);
            if (null == cursor) {
                AdLogger.log("---AdPointRepository---", "未获取到数据 cursor == null");
            } else {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String adType = cursor.getString(cursor.getColumnIndex("ad_type"));
                    String adSource = cursor.getString(cursor.getColumnIndex("ad_source"));
                    String adPage = cursor.getString(cursor.getColumnIndex("ad_page"));
                    String adId = cursor.getString(cursor.getColumnIndex("ad_id"));
                    String adAction = cursor.getString(cursor.getColumnIndex("ad_action"));
                    String message = cursor.getString(cursor.getColumnIndex("message"));
                    String logDay = cursor.getString(cursor.getColumnIndex("log_day"));
                    String fullTime = cursor.getString(cursor.getColumnIndex("full_time"));
                    AdPointRecord adPointRecord = new AdPointRecord();
                    adPointRecord.id = id;
                    adPointRecord.adType = adType;
                    adPointRecord.adSource = adSource;
                    adPointRecord.adPage = adPage;
                    adPointRecord.adId = adId;
                    adPointRecord.adAction = adAction;
                    adPointRecord.message = message;
                    adPointRecord.logDay = logDay;
                    adPointRecord.fullTime = fullTime;
                    list.add(adPointRecord);
                }
                AdLogger.log("---AdPointRepository---", "查询成功：".concat(sql));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed before the database it reads from.
            if (null != cursor) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (null != writableDatabase) {
                try {
                    writableDatabase.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Returns at most 10 status-1 rows, newest first, one per distinct (ad_id, message) pair.
     * Because of the group by, each row stands for its group, and its id is one of the group's
     * ids. Only that id is later passed to deleteAdError, so the other rows of the group stay at
     * status 1 and can be reported again later.
     */
    private static synchronized ArrayList<AdPointRecord> queryErrorAds() {
        ArrayList<AdPointRecord> list = new ArrayList<>();
        SQLiteDatabase writableDatabase = null;
        Cursor cursor = null;
        try {
            writableDatabase = DbHelper.getInstance().getWritableDatabase();
            String sql = "select * from ad_point where status=1 group by ad_id, message order by id desc limit 0,10;";
            cursor = writableDatabase.rawQuery(sql, null);
            if (null == cursor) {
                AdLogger.log("---AdPointRepository---", "未获取到数据 cursor == null");
            } else {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String adType = cursor.getString(cursor.getColumnIndex("ad_type"));
                    String adSource = cursor.getString(cursor.getColumnIndex("ad_source"));
                    String adPage = cursor.getString(cursor.getColumnIndex("ad_page"));
                    String adId = cursor.getString(cursor.getColumnIndex("ad_id"));
                    String adAction = cursor.getString(cursor.getColumnIndex("ad_action"));
                    String message = cursor.getString(cursor.getColumnIndex("message"));
                    String logDay = cursor.getString(cursor.getColumnIndex("log_day"));
                    String fullTime = cursor.getString(cursor.getColumnIndex("full_time"));
                    AdPointRecord adPointRecord = new AdPointRecord();
                    adPointRecord.id = id;
                    adPointRecord.adType = adType;
                    adPointRecord.adSource = adSource;
                    adPointRecord.adPage = adPage;
                    adPointRecord.adId = adId;
                    adPointRecord.adAction = adAction;
                    adPointRecord.message = message;
                    adPointRecord.logDay = logDay;
                    adPointRecord.fullTime = fullTime;
                    list.add(adPointRecord);
                }
                AdLogger.log("---AdPointRepository---", "queryAdErrorData 查询成功：".concat(sql));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (null != writableDatabase) {
                try {
                    writableDatabase.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Builds and posts per-day, per-ad action counts for one batch of pending rows. If there are
     * no pending rows, nothing is posted and the error upload is not triggered.
     */
    private static void uploadAdStats() {
        // Final because the callback passes this same list to deleteAdCache, so only the rows
        // actually sent are removed.
        final ArrayList<AdPointRecord> pendingAds = queryPendingAds();
        if (pendingAds.size() > 0) {
            try {
                // Maps each log day to the distinct ad ids seen that day, in first-seen order.
                HashMap<String, List<String>> dayMap = new HashMap<>();
                for (AdPointRecord record : pendingAds) {
                    List<String> adIds = dayMap.get(record.logDay);
                    if (adIds == null) {
                        adIds = new ArrayList<>();
                        dayMap.put(record.logDay, adIds);
                    }
                    if (!adIds.contains(record.adId)) {
                        adIds.add(record.adId);
                    }
                }
                JSONArray jsonArray = new JSONArray();
                for (String logDay : dayMap.keySet()) {
                    JSONObject ad_daily_statistics = new JSONObject();
                    JSONObject list = new JSONObject();
                    List<String> adIds = dayMap.get(logDay);
                    if (null != adIds && adIds.size() > 0) {
                        for (String adId : adIds) {
                            JSONArray points = new JSONArray();
                            int request = 0;
                            int request_success = 0;
                            int request_failed = 0;
                            int exposure = 0;
                            int click = 0;
                            int close = 0;
                            // Rescans the whole batch for each (day, ad id) pair and tallies its
                            // actions. Actions not listed in the switch are not counted.
                            for (AdPointRecord record : pendingAds) {
                                if (record.adId.equals(adId) && logDay.equals(record.logDay)) {
                                    switch (record.adAction) {
                                        case "request":
                                            request++;
                                            break;
                                        case "request_success":
                                            request_success++;
                                            break;
                                        case "request_failed":
                                            request_failed++;
                                            break;
                                        // The codes "1" and "2" are counted the same as "exposure"
                                        // and "click".
                                        case "1":
                                        case "exposure":
                                            exposure++;
                                            break;
                                        case "2":
                                        case "click":
                                            click++;
                                            break;
                                        case "close":
                                            close++;
                                            break;
                                    }
                                }
                            }
                            JSONObject data = new JSONObject();
                            // Only non-zero counters are written. An ad that has only two
                            // "request" rows yields {"request":2}.
                            if (request > 0) {
                                data.put("request", request);
                            }
                            if (request_success > 0) {
                                data.put("request_success", request_success);
                            }
                            if (request_failed > 0) {
                                data.put("request_failed", request_failed);
                            }
                            if (exposure > 0) {
                                data.put("exposure", exposure);
                                points.put(data);
                            }
                            if (click > 0) {
                                data.put("click", click);
                            }
                            if (close > 0) {
                                data.put("close", close);
                            }
                            // Each day becomes {"day":D,"list":{adId:{counts}}}. For example, rows
                            // (D, A, "request") and (D, A, "exposure") give
                            // {"day":"D","list":{"A":{"request":1,"exposure":1}}}.
                            list.put(adId, data);
                        }
                        ad_daily_statistics.put("day", logDay);
                        ad_daily_statistics.put("list", list);
                        jsonArray.put(ad_daily_statistics);
                    }
                }
                JSONObject jsonObject = new JSONObject();
                // Common request fields are added first, then the day array goes under "data".
                AdReporter.addCommonParams(jsonObject);
                jsonObject.put("data", jsonArray);
                AdLogger.log("---AdPointRepository---", "jsonArray: ".concat(jsonObject.toString()));
                AdApiClient.post("/vv/sd/dcs/event", jsonObject, new AdApiClient.Callback() {
                    @Override
                    public final void onSuccess(String response) {
                        try {
                            if (!TextUtils.isEmpty(response)) {
                                JSONObject jsonObject = new JSONObject(response);
                                int responseCode = jsonObject.optInt("code");
                                // Only code 200 removes the batch. Any other code leaves the rows
                                // at status 0, so they are counted again in the next upload.
                                if (responseCode == 200) {
                                    AdPointRepository.deleteAdCache(pendingAds);
                                }
                            }
                            // Queues the error upload after any non-throwing handling of a reply,
                            // even when the code is not 200 or the body is empty.
                            TaskExecutor.execute(() -> reschedule());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Static helper inside the callback. It only queues uploadAdErrors through
                    // scheduleErrorUpload.
                    private static void reschedule() {
                        scheduleErrorUpload();
                    }

                    // On a transport failure nothing happens: the rows stay pending and the error
                    // upload is not queued.
                    @Override
                    public final void onFailure(Exception e) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts error messages as {"uid":U,"data":[{"ad_id","log","time"}]}. The uid comes from
     * SpManager and defaults to "0".
     */
    private static void uploadAdErrors() {
        final ArrayList<AdPointRecord> errorAds = queryErrorAds();
        if (errorAds.size() > 0) {
            try {
                JSONObject jsonData = new JSONObject();
                jsonData.put("uid", SpManager.getString("uid", "0"));
                JSONArray array = new JSONArray();
                for (AdPointRecord record : errorAds) {
                    JSONObject logData = new JSONObject();
                    logData.put("ad_id", record.adId);
                    logData.put("log", record.message);
                    logData.put("time", record.fullTime);
                    array.put(logData);
                }
                jsonData.put("data", array);
                AdLogger.log("---AdPointRepository---", "uploadErrorInfo: ".concat(jsonData.toString()));
                AdApiClient.post("/vv/sd/dcs/ad_error_event", jsonData, new AdApiClient.Callback() {
                    @Override
                    public final void onSuccess(String response) {
                        try {
                            if (!TextUtils.isEmpty(response)) {
                                JSONObject jsonObject = new JSONObject(response);
                                int responseCode = jsonObject.optInt("code");
                                if (responseCode == 200) {
                                    // The deletion runs on TaskExecutor instead of the callback
                                    // thread. It gets the same final list that was sent.
                                    TaskExecutor.execute(() -> removeUploaded(errorAds));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    private static void removeUploaded(ArrayList<AdPointRecord> list) {
                        deleteAdError(list);
                    }

                    // On a transport failure the error rows stay at status 1 and are picked up by
                    // the next error upload.
                    @Override
                    public final void onFailure(Exception e) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
