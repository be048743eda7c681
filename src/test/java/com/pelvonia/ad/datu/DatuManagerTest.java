/*
 * Tests DatuManager, which fills a FrameLayout slot with an ad from the network named in the live
 * config and reports back through an AdListener. Each test edits AdConfigManager's config JSON
 * ("positions", "dadi", "cache", "cache_platforms") and calls DatuManager.loadAd through show().
 * It then waits with TestHost.await for the slot to fill, or for ad events that the AdServer
 * records at /vv/sd/adEvent, which count() tallies. JUnit builds a new instance for each test, so
 * infos and noAds start empty every time. start() drops the DatuCacheManager singleton and stop()
 * unregisters the show callback, so no tiers or counters carry over between tests.
 */
package com.pelvonia.ad.datu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.am.crypto.R;
import com.pelvonia.ad.AmJyManager;
import com.pelvonia.ad.TestHost;
import com.pelvonia.ad.cache.datu.DatuCacheManager;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.tools.DisplayUtil;
import com.pelvonia.ad.view.KsNativeAdView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AdServer;

/**
 * Robolectric gives the tests real Activities, views and a main Looper on the JVM; where posted
 * work must finish before an assertion, the tests run that Looper by hand with
 * shadowOf(...).idle().
 */
@RunWith(RobolectricTestRunner.class)
public class DatuManagerTest {

    private AdServer server;
    private Activity activity;
    /**
     * Holds one "source adId" string per adInfo callback, in call order; tests clear it before the
     * show they check, because every shown ad adds an entry.
     */
    private final List<String> infos = new ArrayList<>();
    /**
     * Holds the reason strings passed to onNoAd; the fallback test reads the first one.
     */
    private final List<String> noAds = new ArrayList<>();
    private final DatuManager.AdListener listener = new DatuManager.AdListener() {
        @Override
        public void onNoAd(String reason) {
            noAds.add(reason);
        }

        @Override
        public void adInfo(String source, String adId) {
            // The expected values such as "mtg 1:401" show that the mtg and mtgmb ads report their
            // source as "mtg" and their id as pId:uId.
            infos.add(source + " " + adId);
        }
    };

    @Before
    public void start() throws Exception {
        // The AdServer returned here is the one whose recorded events count() and the other
        // assertions read.
        server = TestHost.start("datu-config.json");
        // The tier cache is a singleton that would keep an earlier test's tiers and walks.
        Field instance = DatuCacheManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Passing null as the target works because the field is static.
        instance.set(null, null);
        // setup() takes the activity through create, start and resume, so addContentView has a
        // window to attach slots to.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
        // The show callback is static; clearing it keeps one test's counter from being reached by
        // the ads of the next test.
        DatuManager.setDatuShowInterface(null);
    }

    /** One datu entity of the network: id is its ad id, or for mtg and mtgmb the uId under pId 1. */
    private static JSONObject entity(String name, String id) throws Exception {
        // Builds a single entity with gailv 1, putting the same id in both "adId" and the "mtg"
        // list, so one helper serves every network name.
        JSONObject entity = new JSONObject().put("name", name).put("gailv", 1).put("adId", new JSONArray().put(id))
                .put("mtg", new JSONArray().put(new JSONObject().put("pId", "1").put("uId", id)));
        // Wraps the entity as {"datu":{"platform":[entity]}}, the shape both "positions" and
        // "dadi" take here.
        return new JSONObject().put("datu", new JSONObject().put("platform", new JSONArray().put(entity)));
    }

    private static void use(String name, String id) throws Exception {
        // Replaces the whole "positions" object in the live config, so any other positions from
        // the config file are gone for the rest of the test.
        AdConfigManager.getConfig().put("positions", entity(name, id));
    }

    private static void fallback(String name, String id) throws Exception {
        // "dadi" holds the fallback entity that aFailureRetriesOnce... relies on once the
        // "positions" entity fails.
        AdConfigManager.getConfig().put("dadi", entity(name, id));
    }

    private FrameLayout show() {
        FrameLayout slot = new FrameLayout(activity);
        // The slot must be attached to the activity's content before loadAd so the ad view is laid
        // out inside a window.
        activity.addContentView(slot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // loadAd returns the DatuManager used for hide(); show() drops it because most tests only
        // need the slot.
        DatuManager.loadAd(activity, slot, listener);
        return slot;
    }

    private static void awaitShown(FrameLayout slot) throws InterruptedException {
        // A slot counts as shown only when it is VISIBLE and has a child; neither alone is enough.
        TestHost.await(() -> slot.getVisibility() == View.VISIBLE && slot.getChildCount() > 0);
    }

    private long count(String action, String adId) {
        // Matching on the quoted form "ad_action":"request" with its closing quote keeps
        // count("request", ...) from also counting request_success events.
        return TestHost.events(server, "/vv/sd/adEvent").stream().filter(e ->
                e.contains("\"ad_action\":\"" + action + "\"") && e.contains("\"ad_id\":\"" + adId + "\"")).count();
    }

    @Test
    public void anAdShowsLiveOnEachNetworkAndTheHostHearsOfIt() throws Exception {
        // A one-element array lets the lambda increment a counter that the test then reads.
        int[] shows = {0};
        DatuManager.setDatuShowInterface(() -> shows[0]++);
        // Columns are network name, id, and the expected adInfo text; gdt2 reports as "gdt" and
        // both mtg names as "mtg 1:<id>".
        String[][] cases = {{"toutiao", "101", "toutiao 101"}, {"gdt", "201", "gdt 201"}, {"gdt2", "202", "gdt 202"},
                {"kuaishou", "301", "kuaishou 301"}, {"mtg", "401", "mtg 1:401"}, {"mtgmb", "402", "mtg 1:402"}};
        for (String[] c : cases) {
            use(c[0], c[1]);
            infos.clear();
            awaitShown(show());
            assertEquals(Arrays.asList(c[2]), infos);
        }
        // The show callback may fire after the slot is already visible, so the test waits for it;
        // 6 means one call for each case.
        TestHost.await(() -> shows[0] == 6);
        assertTrue(noAds.isEmpty());
    }

    @Test
    public void aPreloadedAdIsShownBeforeTheConfiguredNetworkIsAsked() throws Exception {
        for (String[] c : new String[][]{{"kuaishou", "303", "kuaishou 303"}, {"mtg", "403", "mtg 1:403"}}) {
            use(c[0], c[1]);
            // Preloads an ad for the network configured just before; the await ends once either
            // the kuaishou or the mtg feed holds it.
            DatuManager.cache(activity);
            TestHost.await(() -> KuaishouFeedAd.hasCached() || MtgFeedAd.hasCached());
            // Switches the position to gdt "bad" after the preload, so a live request would be
            // counted as a "bad" request; the final assertion expects none.
            use("gdt", "bad");
            infos.clear();
            FrameLayout slot = show();
            awaitShown(slot);
            // Only the preloaded kuaishou ad is shown as a KsNativeAdView; the mtg one must be
            // another view type.
            assertEquals(c[0].equals("kuaishou"), slot.getChildAt(0) instanceof KsNativeAdView);
            assertEquals(Arrays.asList(c[2]), infos);
        }
        assertEquals(0, count("request", "bad"));
    }

    @Test
    public void priceTiersAreWalkedWithRetriesAndTakenByPriceThenExpiry() throws Exception {
        JSONObject config = AdConfigManager.getConfig();
        // Status 1 turns on the tier cache for the networks listed under "datu" in
        // cache_platforms; the tier ids, prices and expiries come from datu-config.json.
        config.getJSONObject("cache").put("status", 1);
        config.put("cache_platforms", new JSONObject().put("datu", "gdt,kuaishou,mtg,mtgmb"));
        // The tiers are empty: this show fills them (gdt "bad" at price 6 fails twice before
        // "202" at price 3 is asked) and shows the configured toutiao ad live.
        awaitShown(show());
        // One request_success for each of the four networks, with "bad" asked twice before "202"
        // is asked once, means every tier has finished filling.
        TestHost.await(() -> count("request_success", "202") + count("request_success", "301")
                + count("request_success", "1:401") + count("request_success", "1:402") == 4
                && count("request", "bad") == 2 && count("request", "202") == 1);

        infos.clear();
        List<FrameLayout> slots = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Four shows in a row each take one cached tier ad; the assertion right after the
            // loop, with no await, shows that adInfo is called from loadAd itself when a tier ad
            // is taken.
            slots.add(show());
        }
        // kuaishou and mtgmb share price 9; kuaishou's tier expires first (300 s against 600 s).
        assertEquals(Arrays.asList("kuaishou 301", "mtg 1:402", "mtg 1:401", "gdt 202"), infos);
        for (FrameLayout slot : slots) {
            awaitShown(slot);
        }
        // The mtg tier ad registers its view once the image is in: its show and a click report.
        TestHost.await(() -> count("exposure", "1:401") == 1);
        // Index 2 holds the mtg 1:401 ad, going by the order asserted above.
        slots.get(2).getChildAt(0).performClick();
        TestHost.await(() -> count("click", "1:401") == 1);
    }

    @Test
    public void aTierAnswerCountsAtOnceSoFailuresAreRetriedAndAFillNeedsNoPreload() throws Exception {
        JSONObject config = AdConfigManager.getConfig();
        config.getJSONObject("cache").put("status", 1);
        // Each case names a tier network, an id that fails ("-1", "-2" or "x") and an id that
        // fills.
        for (String[] c : new String[][]{{"gdt2", "-1", "205"}, {"kuaishou", "-2", "305"}, {"kuaishou", "x", "306"}}) {
            // The failing id is priced 6 and the filling id 5, so the failing id is asked first.
            JSONArray ids = new JSONArray().put(new JSONObject().put("id", c[1]).put("price", 6)).put(new JSONObject().put("id", c[2]).put("price", 5));
            // num 1 gives each tier a single ad, so one fill from the second id is enough.
            config.getJSONObject("cache").put("configs", new JSONArray().put(new JSONObject().put("name", c[0]).put("num", 1)
                    .put("ads", new JSONArray().put(new JSONObject().put("type", "datu").put("ids", ids)))));
            config.put("cache_platforms", new JSONObject().put("datu", c[0]));
            // The show fills the tiers (c[1] fails as often as request_num allows, then c[2]
            // fills) and shows the configured toutiao ad live.
            awaitShown(show());
            // Two requests of the failing id and one fill of the second id mean the walk is done
            // before the next case changes the config.
            TestHost.await(() -> count("request_success", c[2]) == 1 && count("request", c[1]) == 2);
            // Running the posted main-thread work first means the ToutiaoNativeLoader check sees
            // the final state: the configured toutiao ad was shown live and nothing was left
            // preloaded.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ToutiaoNativeLoader.hasCache());
        }
    }

    @Test
    public void aFailureRetriesOnceWithTheFallbackEntityThenEndsInOnNoAd() throws Exception {
        // The mtgmb id "x" fails, so the "dadi" toutiao 101 entity must be shown, and onNoAd must
        // not fire.
        use("mtgmb", "x");
        fallback("toutiao", "101");
        awaitShown(show());
        assertEquals(Arrays.asList("toutiao 101"), infos);
        assertTrue(noAds.isEmpty());

        // In each round the gdt id "x" fails and the fallback fails too, so exactly one onNoAd is
        // expected, with a reason that begins "mtg ".
        for (String network : new String[]{"mtg", "mtgmb"}) {
            noAds.clear();
            use("gdt", "x");
            fallback(network, "y");
            FrameLayout slot = show();
            // Waiting for exactly one onNoAd shows the fallback is tried once and the chain then
            // ends.
            TestHost.await(() -> noAds.size() == 1);
            assertTrue(noAds.get(0), noAds.get(0).startsWith("mtg "));
            // A chain that ends in onNoAd leaves the slot without any child.
            assertEquals(0, slot.getChildCount());
        }
    }

    @Test
    public void hideEmptiesTheSlotAlsoWhenTheAdArrivesAfterIt() throws Exception {
        use("gdt", "201");
        FrameLayout slot = new FrameLayout(activity);
        activity.addContentView(slot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        DatuManager datu = DatuManager.loadAd(activity, slot, listener);
        awaitShown(slot);
        // hide() on a shown ad must remove its views and set the slot to GONE at once.
        datu.hide();
        assertEquals(0, slot.getChildCount());
        assertEquals(View.GONE, slot.getVisibility());

        use("toutiao", "101");
        infos.clear();
        // Here hide() runs before the toutiao ad has loaded; adInfo proves the ad answered, and
        // idling the Looper runs any posted attach before the slot is checked.
        DatuManager.loadAd(activity, slot, listener).hide();
        TestHost.await(() -> infos.contains("toutiao 101"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, slot.getChildCount());
        assertEquals(View.GONE, slot.getVisibility());
    }

    @Test
    public void anAdHiddenBeforeItArrivesReportsNoExposureAndTheNextStatsUploadGoesOut() throws Exception {
        // The third column is the ad_id the events carry, which for mtg is "1:" plus the uId.
        String[][] cases = {{"kuaishou", "301", "301"}, {"gdt", "201", "201"}, {"mtg", "401", "1:401"}};
        // Declared outside the loop so that after the loop it still points at the last slot, the
        // one holding the mtg ad.
        FrameLayout slot = null;
        for (String[] c : cases) {
            use(c[0], c[1]);
            slot = new FrameLayout(activity);
            activity.addContentView(slot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            DatuManager.loadAd(activity, slot, listener).hide();
            TestHost.await(() -> count("request_success", c[2]) == 1);
        }
        // The hidden mtg ad is still drawn into its slot: wait for its image, then for what follows.
        ImageView mtgImage = slot.findViewById(R.id.mbridge_demo_iv_image);
        TestHost.await(() -> mtgImage.getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // None of the three hidden ads may report an event whose ad_action is "1" or "exposure".
        assertEquals(0, TestHost.events(server, "/vv/sd/adEvent").stream().filter(e ->
                e.contains("\"ad_action\":\"1\"") || e.contains("\"ad_action\":\"exposure\"")).count());

        // Initializing AmJyManager with the server's url must lead to an upload at
        // /vv/sd/dcs/event that names 301, the kuaishou ad hidden above.
        AmJyManager.init(RuntimeEnvironment.getApplication(), server.url());
        TestHost.await(() -> TestHost.events(server, "/vv/sd/dcs/event").stream().anyMatch(e -> e.contains("\"301\"")));
    }

    @Test
    public void theActivityLifecycleReachesTheMtgmbAd() throws Exception {
        use("mtgmb", "402");
        FrameLayout slot = show();
        awaitShown(slot);
        // The mtgmb ad view's first child is a TextView whose text reflects the lifecycle calls
        // below.
        TextView ad = (TextView) ((ViewGroup) slot.getChildAt(0)).getChildAt(0);
        // Pause appends " paused", resume restores the plain text, and destroy detaches the view
        // from its parent.
        DatuManager.mgtPause(activity);
        assertEquals("mtg ad 402 paused", ad.getText().toString());
        DatuManager.mgtResume(activity);
        assertEquals("mtg ad 402", ad.getText().toString());
        DatuManager.mgtDestory(activity);
        assertNull(ad.getParent());
    }

    @Test
    public void aKuaishouAdShowsItsVideoOrImageWithItsTextsAndButtonWord() throws Exception {
        // In this setup 302 is a video ad and 301 an image ad; both share the same layout ids.
        for (String id : new String[]{"302", "301"}) {
            use("kuaishou", id);
            FrameLayout slot = show();
            awaitShown(slot);
            View view = slot.getChildAt(0);
            assertEquals("kuaishou ad " + id, ((TextView) view.findViewById(R.id.top_tv)).getText().toString());
            assertEquals("kuaishou app " + id, ((TextView) view.findViewById(R.id.bottom_tv)).getText().toString());
            assertEquals("立即查看", ((TextView) view.findViewById(R.id.ad_btn_tv)).getText().toString());
            View image = view.findViewById(R.id.img_iv);
            ViewGroup video = view.findViewById(R.id.video_container);
            boolean isVideo = id.equals("302");
            assertEquals(isVideo ? View.VISIBLE : View.GONE, video.getVisibility());
            assertEquals(isVideo ? 1 : 0, video.getChildCount());
            assertEquals(isVideo ? View.GONE : View.VISIBLE, image.getVisibility());
            if (!isVideo) {
                // An image ad's ImageView is given half of 300 dp as its height.
                assertEquals(DisplayUtil.dpToPx(300) / 2, image.getLayoutParams().height);
            }
        }
    }
}
