/*
 * Robolectric tests that start the library against the AdServer stub and follow the config and the
 * reported events through it. Each test begins from TestHost.start, which applies
 * start-config.json, and ends by stopping the server. Reported events reach the server per path
 * and also land as rows in the ad_point table, which scheduleStatsUpload drains into summary
 * uploads. rows and count read that table directly to see what is still waiting for upload.
 */
package com.pelvonia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.pelvonia.ad.adpoint.AdPointRepository;
import com.pelvonia.ad.adpoint.DbHelper;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.tools.AdReporter;
import com.pelvonia.ad.tools.SpManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AmJyManagerTest {

    private AdServer server;

    @Before
    public void start() throws Exception {
        server = TestHost.start("start-config.json");
    }

    @After
    public void stop() {
        server.stop();
    }

    private static int rows(String where) {
        // The repository closes the shared database after each call: read under its lock.
        synchronized (AdPointRepository.class) {
            return count(where);
        }
    }

    private static int count(String where) {
        // Counts the rows matching a raw SQL condition; "1 = 1" counts every row, so zero means
        // the upload removed all of them.
        try (Cursor cursor = DbHelper.getInstance().getReadableDatabase().rawQuery("select count(*) from ad_point where " + where, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void startAppliesTheConfigAndAnEventReachesTheServerTableAndStatsUpload() throws Exception {
        assertEquals("1101", AdConfigManager.getAppId("gdt2"));
        assertEquals(40, SpManager.getInt("chaping_gailv", 0));
        assertEquals(1500, SpManager.getLong("chaping_delay", 0));
        assertEquals(20000, AdConfigManager.getReloadInterval());
        assertEquals("toutiao,gdt", AdConfigManager.getConfig("chaping"));
        assertTrue(AdConfigManager.isLayerDisabled("datu"));

        // One banner action "1" for ad 101 must give one server event and one ad_point row with
        // status 0; the stats below count it as one exposure.
        AdReporter.reportBanner("1", "", "101", "toutiao");
        TestHost.await(() -> TestHost.events(server, "/vv/sd/adEvent").size() == 1);
        JSONObject event = new JSONObject(TestHost.events(server, "/vv/sd/adEvent").get(0));
        assertEquals("banner", event.getString("ad_type"));
        assertEquals("5001", event.getString("appid"));
        assertEquals("u7", event.getString("uid"));
        assertEquals(1, rows("ad_id = '101' and ad_action = '1' and status = 0"));

        AdPointRepository.scheduleStatsUpload();
        // The upload is done once the table is empty, and only then is the stats event read.
        TestHost.await(() -> rows("1 = 1") == 0);
        JSONObject stats = new JSONObject(TestHost.events(server, "/vv/sd/dcs/event").get(0));
        assertEquals(1, stats.getJSONArray("data").getJSONObject(0).getJSONObject("list").getJSONObject("101").getInt("exposure"));
    }

    @Test
    public void failedRequestsAloneGoFromTheStatsUploadToTheErrorUpload() throws Exception {
        // Two request_failed reports for different ad ids: the error upload must carry both
        // entries in a single event.
        AdReporter.report("request_failed", "no fill", "7", "gdt");
        AdReporter.report("request_failed", "timeout", "8", "gdt");
        AdPointRepository.scheduleStatsUpload();
        TestHost.await(() -> TestHost.events(server, "/vv/sd/dcs/ad_error_event").size() == 1);
        TestHost.await(() -> rows("1 = 1") == 0);
        JSONObject errors = new JSONObject(TestHost.events(server, "/vv/sd/dcs/ad_error_event").get(0));
        assertEquals(2, errors.getJSONArray("data").length());
        assertEquals("u7", errors.getString("uid"));
    }
}
