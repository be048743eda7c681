/*
 * Tests AdConfigManager's weighted entity picks, its "dadi" fallbacks and its daily show caps,
 * plus CacheManager's fill-rate gate on a tier and runAfterInit's wait for a network SDK. The
 * positions come from the config that TestHost.start is given; the cap tests build AdEntity
 * objects from inline JSON instead.
 */
package com.pelvonia.ad.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.pelvonia.ad.TestHost;
import com.pelvonia.ad.bean.AdEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdConfigManagerTest {

    private AdServer server;

    @Before
    public void start() throws Exception {
        server = TestHost.start("start-config.json");
    }

    @After
    public void stop() {
        server.stop();
    }

    private static AdEntity entity(String json) {
        // Gson maps inline JSON onto AdEntity, so a case can set just the fields it needs without
        // touching the config.
        return new Gson().fromJson(json, AdEntity.class);
    }

    @Test
    public void entitiesArePickedByGailvAndTheFallbackComesFromDadi() {
        Map<String, Integer> picks = new HashMap<>();
        // 400 draws are enough for the weighting to show: kuaishou must never be picked and gdt
        // must come up more often than toutiao.
        for (int i = 0; i < 400; i++) {
            picks.merge(AdConfigManager.getAdEntity("kaiping").getName(), 1, Integer::sum);
        }
        assertFalse(picks.containsKey("kuaishou"));
        assertTrue(picks.get("gdt") > picks.get("toutiao"));
        assertEquals("kuaishou", AdConfigManager.getDadiAdEntity("kaiping").getName());
        // Positions with no entry in the config give null, both for the main pick and for the
        // "dadi" fallback.
        assertNull(AdConfigManager.getAdEntity("banner"));
        assertNull(AdConfigManager.getDadiAdEntity("datu"));
    }

    @Test
    public void showCountsCapTheIdsOfToday() {
        // q1 is recorded twice and q2 once; after this only q2 is still offered, so q1's two shows
        // reach the cap for the day while q2's single show does not.
        AdConfigManager.record("shipin", "toutiao", "q1");
        AdConfigManager.record("shipin", "toutiao", "q1");
        AdConfigManager.record("shipin", "toutiao", "q2");
        assertEquals(Arrays.asList("q2"), entity("{\"name\":\"toutiao\",\"qpAdId\":[\"q1\",\"q2\"]}").getQpAdId());

        // Each id allows one show ("c":1); in this case getShowNumAdId hands out x, then y once x
        // has shown, then null once both have shown.
        AdEntity capped = entity("{\"name\":\"gdt\",\"new_id_show_num_gailv\":100,\"id_show_num\":[{\"a\":\"x\",\"c\":1},{\"a\":\"y\",\"c\":1}]}");
        assertEquals("x", AdConfigManager.getShowNumAdId(capped));
        AdConfigManager.recordEntityShow(capped, "shipin", "x");
        assertEquals("y", AdConfigManager.getShowNumAdId(capped));
        AdConfigManager.recordEntityShow(capped, "shipin", "y");
        assertNull(AdConfigManager.getShowNumAdId(capped));
    }

    @Test
    public void equalShowNumWeightsPickEveryEntry() {
        // Both ids have the same weight, so 200 draws of getIdShowNumId must return each of them
        // at least once.
        AdEntity entity = entity("{\"name\":\"gdt\",\"id_show_num_gailv\":100,\"id_show_num\":[{\"a\":\"x\",\"c\":1},{\"a\":\"y\",\"c\":1}]}");
        Map<String, Integer> picks = new HashMap<>();
        for (int i = 0; i < 200; i++) {
            picks.merge(entity.getIdShowNumId(), 1, Integer::sum);
        }
        assertEquals(2, picks.size());
    }

    @Test
    public void aTierIsRefusedWhenItsFillRateFallsUnderLowAfterCountRequests() {
        // The arguments are position, network, tier id, a request count of 2 and a low of 50; a
        // tier with no history may be asked.
        assertTrue(CacheManager.isCanRequsetFenceng("chaping", "gdt", "9", 2, 50));
        // Two updates with status 1 leave the tier refused at count 2, while count 0 still allows
        // it.
        CacheManager.updateCacheInfoFenceng("chaping", 1, "gdt", "9");
        CacheManager.updateCacheInfoFenceng("chaping", 1, "gdt", "9");
        assertFalse(CacheManager.isCanRequsetFenceng("chaping", "gdt", "9", 2, 50));
        assertTrue(CacheManager.isCanRequsetFenceng("chaping", "gdt", "9", 0, 50));
        // One update with status 2 makes the same tier requestable again at count 2 and low 50.
        CacheManager.updateCacheInfoFenceng("chaping", 2, "gdt", "9");
        assertTrue(CacheManager.isCanRequsetFenceng("chaping", "gdt", "9", 2, 50));
    }

    @Test
    public void runAfterInitWaitsForTheSdkOfTheNetwork() throws Exception {
        // Clearing the static flag makes the gdt2 task wait, while the mtgmb task runs without any
        // call from the test.
        GdtManager.initialized = false;
        boolean[] ran = new boolean[2];
        AdConfigManager.runAfterInit("gdt2", () -> ran[0] = true);
        AdConfigManager.runAfterInit("mtgmb", () -> ran[1] = true);
        TestHost.await(() -> ran[1]);
        assertFalse(ran[0]);
        // initGdtSdk releases the waiting gdt2 task.
        AdConfigManager.initGdtSdk();
        TestHost.await(() -> ran[0]);
    }
}
