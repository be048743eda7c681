/*
 * Robolectric tests of ChapingManager and its tier cache: live loads on each network, fallback to
 * the dadi group, preloads and their follow-ups, the 1.5 s rate limit and chance draws, and the
 * price-tier walk recorded under fenceng_chaping keys. Each test starts from chaping-config.json
 * with a new activity, a cleared cache singleton and a zeroed last-show time, then edits the live
 * config. Results are read as the listener's calls in order, as placeholder views found by exact
 * text, and as the SpManager records and server events the loads leave.
 */
package com.pelvonia.ad.chaping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvonia.ad.TestHost;
import com.pelvonia.ad.cache.chaping.ChapingCacheManager;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.manager.ToutiaoManager;
import com.pelvonia.ad.tools.SpManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import stubs.AdServer;
import stubs.StubAd;

@RunWith(RobolectricTestRunner.class)
public class ChapingManagerTest {

    /** Entity name and the network name its placeholder and adInfo carry. */
    private static final String[][] NETS = {{"toutiao", "toutiao"}, {"gdt", "gdt"}, {"gdt2", "gdt"}, {"kuaishou", "kuaishou"}, {"mtg", "mtg"}};

    private AdServer server;
    private AtomicLong lastShow;
    private Activity activity;
    /**
     * Every listener call, as "onNoAd reason" or "name adId", in order.
     */
    private final List<String> calls = new ArrayList<>();
    private final ChapingManager.AdListener listener = new ChapingManager.AdListener() {
        @Override
        public void onNoAd(String reason) {
            calls.add("onNoAd " + reason);
        }

        @Override
        public void adInfo(String name, String adId) {
            calls.add(name + " " + adId);
        }
    };

    @Before
    public void start() throws Exception {
        server = TestHost.start("chaping-config.json");
        // The tier cache and the last show time are statics that outlive a test.
        Field instance = ChapingCacheManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field last = ChapingManager.class.getDeclaredField("lastShowTime");
        last.setAccessible(true);
        lastShow = (AtomicLong) last.get(null);
        // Zero lets the first show of a test pass the rate limit at once.
        lastShow.set(0);
        // A fresh resumed activity per test, whose window the placeholders are searched on.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Sets (or with null removes) the chaping entity of "positions" or "dadi". */
    private static void entity(String group, String json) throws Exception {
        JSONObject positions = AdConfigManager.getConfig().getJSONObject(group);
        if (json == null) {
            positions.remove("chaping");
        } else {
            // The entity's platform list holds just this one entry.
            positions.put("chaping", new JSONObject("{\"platform\":[" + json + "]}"));
        }
    }

    private static String json(String name, String id) {
        // Each entity gets gailv 1 and one ad id; the mtg list reuses that id as uId under pId 9,
        // which is why mtg reports "9:<id>".
        return "{\"name\":\"" + name + "\",\"gailv\":1,\"adId\":[\"" + id + "\"],\"mtg\":[{\"pId\":\"9\",\"uId\":\"" + id + "\"}]}";
    }

    private static String label(String[] net, String id) {
        return net[1] + " ad " + id;
    }

    private static String info(String[] net, String id) {
        // For example, mtg with id 434 gives "mtg 9:434", while gdt2 with 432 gives "gdt 432".
        return net[1] + " " + ("mtg".equals(net[0]) ? "9:" : "") + id;
    }

    /** The placeholders with this label now on the activity's window. */
    private List<View> ads(String label) {
        List<View> found = new ArrayList<>();
        // The decor view covers overlays added to the window, not only the content view.
        find(activity.getWindow().getDecorView(), label, found);
        return found;
    }

    private static void find(View view, String text, List<View> found) {
        // Exact text match, and every match is collected, so a duplicate ad shows up as a count
        // above one.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    private View awaitAd(String label) throws InterruptedException {
        // Waits until exactly one such placeholder is on screen.
        TestHost.await(() -> ads(label).size() == 1);
        return ads(label).get(0);
    }

    /** Presses the close control of the overlay the ad is on. */
    private static void close(View ad) {
        List<View> controls = new ArrayList<>();
        // Searches only the ad's parent, so the close control must sit in the same overlay as the
        // ad.
        find((View) ad.getParent(), StubAd.CLOSE, controls);
        controls.get(0).performClick();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** 1.5 s pass: on the looper, and for the rate limit, which reads the wall clock. */
    private void pass() {
        lastShow.addAndGet(-1500);
        idle(1500);
    }

    @Test
    public void aLiveLoadShowsOnEachNetwork() throws Exception {
        for (int i = 0; i < NETS.length; i++) {
            String[] net = NETS[i];
            entity("positions", json(net[0], "43" + i));
            calls.clear();
            ChapingManager.showChaping(activity, listener);
            // Ids 430 to 434 differ per network, so one round's placeholder can't be mistaken for
            // the previous one.
            awaitAd(label(net, "43" + i));
            // Exactly one call: the adInfo with the network and id.
            assertEquals(List.of(info(net, "43" + i)), calls);
            // Lets the next round pass the 1.5 s limit.
            pass();
        }
    }

    @Test
    public void aFailedLiveLoadFallsBackToDadiAndWhatIsLeftEndsInOnNoAd() throws Exception {
        // The chaping entity is gdt "x1", which fails: the dadi kuaishou entity shows.
        ChapingManager.showChaping(activity, listener);
        awaitAd("kuaishou ad 402");
        assertEquals(List.of("kuaishou 402"), calls);

        pass();
        calls.clear();
        entity("dadi", json("kuaishou", "-4"));
        ChapingManager.showChaping(activity, listener);
        // kuaishou "-4" fails as well, and the single call must be an onNoAd whose reason starts
        // with the network name.
        TestHost.await(() -> !calls.isEmpty());
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("onNoAd kuaishou "));

        pass();
        calls.clear();
        entity("positions", null);
        entity("dadi", null);
        ChapingManager.showChaping(activity, listener);
        // No wait comes before this assertion, so with neither group configured onNoAd must arrive
        // during the call itself.
        assertEquals(List.of("onNoAd 未匹配到广告"), calls);
    }

    @Test
    public void aPreloadedAdShowsAloneAndItsCloseBringsOneFollowUp() throws Exception {
        for (int i = 0; i < NETS.length; i++) {
            String[] net = NETS[i];
            // Preload ids 410 to 414 and live ids 420 to 424, so the placeholder text tells which
            // path an ad came from.
            String preloaded = "41" + i, live = "42" + i;
            entity("positions", json(net[0], preloaded));
            ChapingManager.cache(activity);
            // Runs the preload to completion before the config changes.
            shadowOf(Looper.getMainLooper()).idle();
            // Anything loaded live from now on has the other id.
            entity("positions", json(net[0], live));
            calls.clear();
            ChapingManager.showChaping(activity, listener);
            View ad = awaitAd(label(net, preloaded));
            pass();
            assertEquals(List.of(info(net, preloaded)), calls);
            // The preloaded ad shows alone, with no live load beside it.
            assertTrue(net[0], ads(label(net, live)).isEmpty());

            close(ad);
            // Closing the preloaded ad brings one live load under the new id.
            View followUp = awaitAd(label(net, live));
            pass();
            close(followUp);
            pass();
            assertTrue(net[0], ads(label(net, live)).isEmpty());
            // The follow-up adds no listener call, and closing it brings nothing further.
            assertEquals(1, calls.size());
        }
    }

    @Test
    public void aPreloadThatFailsToStartLeavesTheNextOneFree() throws Exception {
        // toutiao while its SDK is not up yet, kuaishou with an id that is not a number.
        ToutiaoManager.initialized = false;
        entity("positions", json("toutiao", "450"));
        ChapingManager.cache(activity);
        // Restored so the toutiao preload in the loop below can start.
        ToutiaoManager.initialized = true;
        entity("positions", json("kuaishou", "x"));
        ChapingManager.cache(activity);
        for (String[] net : new String[][]{NETS[0], NETS[3]}) {
            entity("positions", json(net[0], "451"));
            // Each network must still preload 451 and show it instead of live 452, so the earlier
            // failed starts left nothing blocking the next preload.
            ChapingManager.cache(activity);
            shadowOf(Looper.getMainLooper()).idle();
            entity("positions", json(net[0], "452"));
            ChapingManager.showChaping(activity, listener);
            awaitAd(label(net, "451"));
            pass();
        }
    }

    @Test
    public void callsWithin1500MsAndDrawsAboveTheChancesAreDropped() throws Exception {
        entity("positions", json("gdt", "441"));
        // No draw of 0..99 is at or below -1.
        SpManager.putInt("chaping_gailv", -1);
        ChapingManager.showChaping(activity, listener);
        SpManager.putInt("chaping_gailv", 100);
        // The call the draw dropped still holds the next 1.5 s.
        ChapingManager.showChaping(activity, listener);
        idle(1000);
        assertTrue(calls.isEmpty());
        // A second later neither call has shown an ad or reached the listener.
        assertTrue(ads("gdt ad 441").isEmpty());

        pass();
        SpManager.putInt("s_chance", -1);
        ChapingManager.showChaping(activity, listener);
        // Back to back, the second call falls inside the 1.5 s window, so only one ad and one
        // adInfo appear.
        ChapingManager.showChaping(activity, listener);
        View ad = awaitAd("gdt ad 441");
        pass();
        assertEquals(List.of("gdt 441"), calls);
        assertEquals(1, ads("gdt ad 441").size());

        // s_chance -1: the close brings no follow-up.
        close(ad);
        pass();
        assertTrue(ads("gdt ad 441").isEmpty());
    }

    private static String fenceng(String source, String id) {
        // Null until the tier walk has requested this id.
        return SpManager.getString("fenceng_chaping_" + source + "_" + id, null);
    }

    @Test
    public void priceTiersFillByPriceWithRetriesAndTheHighestPriceShowsFirst() throws Exception {
        // status 1 switches on the price-tier cache for this test.
        AdConfigManager.getConfig().getJSONObject("cache").put("status", 1);
        ChapingCacheManager.getInstance().cache(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // gdt walks 900, 500, 300: "x5" fails request_num (2) times, "501" fills and ends the walk.
        assertTrue(fenceng("gdt", "x5").endsWith("-2-0"));
        assertTrue(fenceng("gdt", "501").endsWith("-1-1"));
        assertNull(fenceng("gdt", "502"));
        assertNull(fenceng("gdt", "590"));

        // Each refill after a show passes over the tiers that count 1 and low 101 now refuse.
        String[][] order = {{"gdt2", "514"}, {"mtg", "513"}, {"kuaishou", "512"}, {"gdt", "501"}, {"toutiao", "511"}};
        for (String[] tier : order) {
            // Maps the entity name to its NETS row for the label and the expected adInfo.
            String[] net = NETS[List.of("toutiao", "gdt", "gdt2", "kuaishou", "mtg").indexOf(tier[0])];
            calls.clear();
            ChapingManager.showChaping(activity, listener);
            awaitAd(label(net, tier[1]));
            assertEquals(List.of(info(net, tier[1])), calls);
            pass();
        }
    }

    private long count(String action, String adId) {
        // Matches the ad_action and ad_id fields exactly, so "request" doesn't count
        // "request_success" events.
        return TestHost.events(server, "/vv/sd/adEvent").stream().filter(e ->
                e.contains("\"ad_action\":\"" + action + "\"") && e.contains("\"ad_id\":\"" + adId + "\"")).count();
    }

    @Test
    public void aTierAnswerCountsAtOnceSoFailuresAreRetriedAndAFillNeedsNoPreload() throws Exception {
        JSONObject cache = AdConfigManager.getConfig().getJSONObject("cache").put("status", 1).put("request_next", 1);
        String[][] tiers = {{"toutiao", "y1", "461"}, {"gdt", "y2", "462"}, {"gdt2", "y3", "463"}, {"kuaishou", "-4", "464"}, {"mtg", "y5", "465"}};
        Field instance = ChapingCacheManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        for (String[] t : tiers) {
            // One network's tiers of num 1 on their own: t[1] fails request_num (2) times, then
            // t[2] fills and the walk ends on it.
            instance.set(null, null);
            JSONArray ids = new JSONArray();
            for (int i = 1; i <= 2; i++) {
                // Prices 9 for i = 1 and 8 for i = 2, so the failing id t[1] is walked first.
                ids.put(new JSONObject().put("id", t[i]).put("pId", "9").put("uId", t[i]).put("price", 10 - i));
            }
            cache.put("configs", new JSONArray().put(new JSONObject().put("name", t[0]).put("num", 1)
                    .put("ads", new JSONArray().put(new JSONObject().put("type", "chaping").put("ids", ids)))));
            ChapingCacheManager.getInstance().cache(activity);
            shadowOf(Looper.getMainLooper()).idle();
            // mtg records are keyed by "pId:uId", here "9:" plus the id.
            String key = t[0].equals("mtg") ? "9:" : "";
            assertTrue(t[0], fenceng(t[0], key + t[1]).endsWith("-2-0"));
            assertTrue(t[0], fenceng(t[0], key + t[2]).endsWith("-1-1"));
        }
        // The filled tier is found when the walk ends: the live gdt "x1" is not preloaded.
        TestHost.await(() -> List.of("461", "462", "463", "464", "9:465").stream().allMatch(id -> count("request_success", id) == 1));
        assertEquals(0, count("request", "x1"));
    }

    @Test
    public void aKuaishouTierIdThatIsNotANumberIsPassedOverAndLaterRoundsStillRun() throws Exception {
        JSONObject cache = AdConfigManager.getConfig().getJSONObject("cache").put("status", 1);
        // Kuaishou's requestAd can't parse "x6" as a long, so that tier fails through handleError;
        // the checks below show the round records it and goes on.
        cache.getJSONArray("configs").getJSONObject(3).getJSONArray("ads").getJSONObject(0).getJSONArray("ids").getJSONObject(0).put("id", "x6").put("count", 0);
        // No tier is filled yet: the round starts, the live gdt "x1" fails and the dadi ad shows.
        ChapingManager.showChaping(activity, listener);
        awaitAd("kuaishou ad 402");
        // Two failed attempts for x6, while toutiao 511 still fills in the same round.
        assertTrue(fenceng("kuaishou", "x6").endsWith("-2-0"));
        assertTrue(fenceng("toutiao", "511").endsWith("-1-1"));

        // The tiered gdt2 ad shows and a new round tries "x6" again.
        pass();
        ChapingManager.showChaping(activity, listener);
        awaitAd("gdt ad 514");
        // The second round adds two more attempts, taking the count from 2 to 4.
        assertTrue(fenceng("kuaishou", "x6").endsWith("-4-0"));
    }
}
