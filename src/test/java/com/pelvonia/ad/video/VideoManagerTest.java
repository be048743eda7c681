/*
 * Tests VideoManager's rewarded and full-screen video flow. loadAd is given a placement name and a
 * Host listener, and the Host records each callback in order. RewardVideoCache.loadCache preloads
 * price tiers that a later loadAd can take from. play() finds the shown ad in the activity's decor
 * view by its text, clicks it and closes it, and the assertions read the JSON events that the
 * AdServer records at /vv/sd/adEvent. Tier state is also read from SpManager keys of the form
 * "fenceng_shipin_<network>_<id>"; in these tests a tier asked three times with no fill ends in
 * "-3-0", and one that filled on its first ask ends in "-1-1".
 */
package com.pelvonia.ad.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvonia.ad.TestHost;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.tools.SpManager;
import com.pelvonia.ad.video.reward.RewardVideoCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubs.AdServer;
import stubs.StubAd;

@RunWith(RobolectricTestRunner.class)
public class VideoManagerTest {

    private AdServer server;

    /** The host's listener: records each callback in order. */
    static final class Host implements VideoManager.VideoListener {
        /**
         * The first entry is "info <network> <id>", followed by show, click and close in the order
         * the ad raised them.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void adInfo(String ad, String adID) {
            calls.add("info " + ad + " " + adID);
        }

        @Override
        public void onError() {
            calls.add("error");
        }

        @Override
        public void onClose() {
            calls.add("close");
        }

        @Override
        public void onAdClicked() {
            calls.add("click");
        }

        @Override
        public void onAdShow() {
            calls.add("show");
        }
    }

    @Before
    public void start() throws Exception {
        // The cache is a process-wide singleton: start each test with an empty one.
        Field instance = RewardVideoCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = TestHost.start("video-config.json");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given text exactly,
     * or null if none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Host load(String placement) {
        Host host = new Host();
        // The activity is built fresh and not kept, so load() suits tests that wait only for
        // callbacks and never look at views.
        VideoManager.loadAd(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), placement, host);
        return host;
    }

    /** Loads the placement, waits for the ad with this label, clicks it and closes it. */
    private static Host play(String placement, String label) throws Exception {
        // play() keeps its activity so it can search that activity's decor view for the ad's label
        // and close control.
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Host host = new Host();
        VideoManager.loadAd(activity, placement, host);
        View root = activity.getWindow().getDecorView();
        // The show callback and the labelled view can appear in either order, so the test waits
        // for both before clicking.
        TestHost.await(() -> host.calls.contains("show") && find(root, label) != null);
        find(root, label).performClick();
        find(root, StubAd.CLOSE).performClick();
        TestHost.await(() -> host.calls.contains("close"));
        return host;
    }

    private List<JSONObject> events(String adId, String action) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String e : TestHost.events(server, "/vv/sd/adEvent")) {
            JSONObject event = new JSONObject(e);
            // getString throws when ad_id or ad_action is missing, so a recorded event without
            // these keys fails the test.
            if (event.getString("ad_id").equals(adId) && event.getString("ad_action").equals(action)) {
                found.add(event);
            }
        }
        return found;
    }

    private void awaitEvent(String adId, String action) throws Exception {
        TestHost.await(() -> {
            try {
                return !events(adId, action).isEmpty();
            } catch (Exception e) {
                // The await lambda cannot throw a checked exception, so the parse error is
                // rethrown as an AssertionError.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void everyNetworkPlaysAndClosesWithRewardInBothModes() throws Exception {
        // Columns are placement, the network reported in adInfo, the ad id, and the ad_type that
        // the exposure event must carry; gdt2 expects an empty ad_type.
        String[][] cases = {
                {"tt", "toutiao", "101", "激励视频"}, {"tt_qp", "toutiao", "102", "全屏视频"},
                {"gdt", "gdt", "201", "激励视频"}, {"gdt_qp", "gdt", "202", "全屏视频"}, {"gdt2", "gdt2", "211", ""},
                {"ks", "kuaishou", "301", "激励视频"}, {"ks_qp", "kuaishou", "302", "全屏视频"},
                {"mtg", "mtg", "401", "激励视频"}, {"mtg_qp", "mtg", "402", "全屏视频"}};
        for (String[] c : cases) {
            // gdt2 ads show a "gdt ad <id>" label, so the search text uses "gdt" for it.
            String label = ("gdt2".equals(c[1]) ? "gdt" : c[1]) + " ad " + c[2];
            Host host = play(c[0], label);
            assertTrue(c[0] + " " + host.calls, host.calls.get(0).startsWith("info " + c[1] + " "));
            assertEquals(c[0], Arrays.asList("show", "click", "close"), host.calls.subList(1, host.calls.size()));
            // mtg events carry the id as pId:uId, with pId 41 for the "mtg" placement and 42 for
            // "mtg_qp".
            String id = c[1].equals("mtg") ? (c[0].equals("mtg") ? "41:401" : "42:402") : c[2];
            awaitEvent(id, "close");
            JSONObject exposure = events(id, "exposure").get(0);
            // The exposure event's ad_page must equal the placement name passed to loadAd.
            assertEquals(c[0], exposure.getString("ad_page"));
            assertEquals(c[3], exposure.getString("ad_type"));
        }
    }

    @Test
    public void aRefillFillsTheTiersAndTheNextCallShowsTheBestCachedAd() throws Exception {
        RewardVideoCache.getInstance().loadCache(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        // One request_success for each of these ids means every network's tiers have filled;
        // 41:4101 is the mtg tier.
        for (String id : new String[]{"1101", "2101", "2201", "3101", "3102", "41:4101"}) {
            awaitEvent(id, "request_success");
        }
        // The gdt2 tier 2201 filled on its first request.
        assertTrue(SpManager.getString("fenceng_shipin_gdt2_2201", "").endsWith("-1-1"));

        // Kuaishou's 50 is the best price of every network and tier.
        Host host = play("c_all", "kuaishou ad 3101");
        assertEquals(Arrays.asList("info kuaishou 3101", "show", "click", "close"), host.calls);
        // No request for 109 may go out while the cached kuaishou ad serves the placement.
        assertTrue(events("109", "request").isEmpty());
    }

    @Test
    public void aNewConfigsTierIdsAreRequestedAndAKuaishouIdThatIsNotANumberIsPassedOver() throws Exception {
        RewardVideoCache.getInstance().loadCache(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        for (String id : new String[]{"1101", "2101", "2201", "3101", "3102", "41:4101"}) {
            awaitEvent(id, "request_success");
        }
        // A new config names other ids for the toutiao, kuaishou and mtg tiers.
        JSONArray configs = AdConfigManager.getConfig().getJSONObject("cache").getJSONArray("configs");
        // Going by the comment above, configs 0, 3 and 4 are the toutiao, kuaishou and mtg tiers;
        // the mtg tier's id lives in uId.
        configs.getJSONObject(0).getJSONArray("ads").getJSONObject(0).getJSONArray("ids").getJSONObject(0).put("id", "1102");
        // "x3" takes the place of kuaishou's second id; the test name expects a kuaishou id that
        // is not a number to be passed over.
        configs.getJSONObject(3).getJSONArray("ads").getJSONObject(0).getJSONArray("ids").getJSONObject(1).put("id", "x3");
        configs.getJSONObject(4).getJSONArray("ads").getJSONObject(0).getJSONArray("ids").getJSONObject(0).put("uId", "4102");
        // A second loadCache must pick up the edited ids, shown by request_success events for 1102
        // and 41:4102.
        RewardVideoCache.getInstance().loadCache(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        awaitEvent("1102", "request_success");
        awaitEvent("41:4102", "request_success");
        // "x3" fails as often as request_num (3) allows.
        assertTrue(SpManager.getString("fenceng_shipin_kuaishou_x3", "").endsWith("-3-0"));
    }

    @Test
    public void aFailedTierAnswerCountsAtOnceSoAOneAdTierIsRetriedRequestNumTimes() throws Exception {
        // Per network a tier of num 1 whose id fails, asked request_num (3) times, above one
        // whose id fills.
        String[][] tiers = {{"toutiao", "x1", "1105"}, {"gdt", "x2", "2105"}, {"gdt2", "x3", "2205"}, {"mtg", "x4", "4105"}};
        JSONArray configs = new JSONArray();
        for (String[] t : tiers) {
            JSONArray ids = new JSONArray();
            for (int i = 1; i <= 2; i++) {
                // Prices 9 and 8 put the failing id first; each entry sets id for the plain
                // networks and pId 41 with uId for mtg.
                ids.put(new JSONObject().put("id", t[i]).put("pId", "41").put("uId", t[i]).put("price", 10 - i));
            }
            configs.put(new JSONObject().put("name", t[0]).put("num", 1).put("ads", new JSONArray().put(new JSONObject().put("type", "shipin").put("ids", ids))));
        }
        AdConfigManager.getConfig().getJSONObject("cache").put("configs", configs);
        RewardVideoCache.getInstance().loadCache(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        for (String[] t : tiers) {
            // mtg events and tier keys carry the "41:" prefix in front of the id.
            String prefix = t[0].equals("mtg") ? "41:" : "";
            awaitEvent(prefix + t[2], "request_success");
            // "-3-0" shows the failing id was asked three times before the walk moved on to the
            // filling id.
            assertTrue(t[0], SpManager.getString("fenceng_shipin_" + t[0] + "_" + prefix + t[1], "").endsWith("-3-0"));
        }
    }

    @Test
    public void anEqualPriceIsDecidedByTheEarlierExpiry() throws Exception {
        RewardVideoCache.getInstance().loadCache(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        awaitEvent("1101", "request_success");
        awaitEvent("2101", "request_success");
        // toutiao and gdt both pay 30; toutiao's 300 s timeout ends before gdt's 600 s.
        Host host = play("c_tie", "toutiao ad 1101");
        assertEquals("info toutiao 1101", host.calls.get(0));
    }

    @Test
    public void aCachedAdThatCannotShowEndsInOnError() throws Exception {
        RewardVideoCache cache = RewardVideoCache.getInstance();
        cache.loadCache(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        awaitEvent("2201", "request_success");
        awaitEvent("41:4101", "request_success");
        // The SDK ads behind the cached gdt2 and mtg entries are gone.
        cache.gdt2Caches.get(0).gdtExpressAds.get(0).expressAd = null;
        cache.mtgCaches.get(0).mtgAds.get(0).mtgHandler = null;
        for (String placement : new String[]{"c_gdt2", "c_mtg"}) {
            Host host = load(placement);
            TestHost.await(() -> host.calls.contains("error"));
            // When a cached ad cannot show, onError is the only callback: no info, show or close.
            assertEquals(placement, Arrays.asList("error"), host.calls);
        }
    }

    @Test
    public void aQpIdAtItsDailyCapGivesWayToTheRewardedId() throws Exception {
        // The cap of toutiao's qp ids is one show a day; the first close counts it.
        play("tt_qp", "toutiao ad 102");
        // The second tt_qp load plays 101 because 102 has used up its daily show.
        play("tt_qp", "toutiao ad 101");
        awaitEvent("101", "close");
        // 102 must have been requested only once, for the first play.
        assertEquals(1, events("102", "request").size());
    }

    @Test
    public void aFailureFallsBackOnceThenEndsInOnError() throws Exception {
        // gdt2 fails to load, the fallback kuaishou plays.
        Host ok = play("fb_ok", "kuaishou ad 301");
        assertFalse(ok.calls.contains("error"));
        awaitEvent("x1", "request_failed");

        // gdt fails, its fallback toutiao fails: one onError and one toast, nothing tried after.
        Host bad = load("fb_bad");
        TestHost.await(() -> bad.calls.contains("error"));
        awaitEvent("z1", "request_failed");
        assertEquals(Arrays.asList("error"), bad.calls);
        // The failure toast is checked through Robolectric's latest-toast text.
        assertEquals("视频加载失败，请稍后再试~", ShadowToast.getTextOfLatestToast());
        // y1 and z1 are each requested once, so the fallback is tried a single time before
        // onError.
        assertEquals(1, events("y1", "request").size());
        assertEquals(1, events("z1", "request").size());

        // The "nothing" placement must also end in onError alone.
        Host none = load("nothing");
        TestHost.await(() -> none.calls.contains("error"));
        assertEquals(Arrays.asList("error"), none.calls);
    }
}
