/*
 * Robolectric tests of the splash and banner flows against the AdServer stub and StubAd
 * placeholders, on a shared main looper whose clock idle and TestHost.await advance. Each test
 * edits the live config: only narrows a position to one entity, and cache keys such as
 * request_next, request_num and tier ids steer the banner tier walk. A Host activity supplies
 * containers, and Events records every callback as a string in call order. Assertions compare
 * those lists, views found by their text, and the events the server received.
 */
package com.pelvonia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvonia.ad.b.BannerManager;
import com.pelvonia.ad.cache.AdCacheItem;
import com.pelvonia.ad.cache.banner.BannerCacheManager;
import com.pelvonia.ad.cache.banner2.TtBannerBean;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.s.SplashManager;
import com.pelvonia.ad.tools.SpManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AdServer;
import stubs.StubAd;

@RunWith(RobolectricTestRunner.class)
public class SplashBannerTest {

    private AdServer server;
    private JSONObject positions;

    @Before
    public void start() throws Exception {
        // The banner cache is a singleton that would keep an earlier test's tiers.
        Field cache = BannerCacheManager.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
        server = TestHost.start("splash-banner-config.json");
        // A copy taken through toString, so only can rebuild a position from the full list even
        // after earlier calls replaced it in the live config.
        positions = new JSONObject(AdConfigManager.getConfig().getJSONObject("positions").toString());
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Serves the position with only its entity whose first ad id is adId (none for null). */
    private void only(String position, String adId) throws Exception {
        JSONArray all = positions.getJSONObject(position).getJSONArray("platform"), one = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getJSONArray("adId").getString(0).equals(adId)) {
                one.put(all.getJSONObject(i));
            }
        }
        // Replaces the position in the live config; an id that matches no entity leaves an empty
        // platform array.
        AdConfigManager.getConfig().getJSONObject("positions").put(position, new JSONObject().put("platform", one));
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due, which is how
        // countdowns and reload timers are made to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static TextView find(View view, String textStart) {
        // Depth-first search for the first TextView whose text starts with textStart, returning
        // null when none does, so clicking a missing placeholder fails the test with an exception.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(textStart)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), textStart);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A host activity whose layout holds the ad containers. */
    private static final class Host {
        /**
         * setup drives the activity to the resumed state, which the reload test relies on before
         * it pauses it.
         */
        final ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        final AppCompatActivity activity = controller.get();
        final LinearLayout root = new LinearLayout(activity);

        Host() {
            root.setOrientation(LinearLayout.VERTICAL);
            activity.setContentView(root);
        }

        FrameLayout container() {
            FrameLayout container = new FrameLayout(activity);
            // A generated id lets SplashManager address the container by id as well as by
            // reference.
            container.setId(View.generateViewId());
            // Full width with wrapped height; BannerManager must replace these with the ratio the
            // banner test asserts.
            root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return container;
        }
    }

    private static final class Events implements SplashManager.SplashListener, BannerManager.BannerListener {
        /**
         * Callbacks in arrival order, compared as whole lists.
         */
        final List<String> list = new ArrayList<>();

        @Override
        public void adInfo(String platform, String adId) {
            list.add("adInfo " + platform + " " + adId);
        }

        @Override
        public void onNoAd() {
            list.add("noAd");
        }

        @Override
        public void onError(String msg) {
            list.add("error");
        }

        @Override
        public void onAdClicked() {
            list.add("click");
        }

        @Override
        public void onAdShow() {
            list.add("show");
        }

        @Override
        public void onClose() {
            list.add("close");
        }

        long count(String start) {
            // Counts entries by prefix, so count("adInfo") counts every adInfo, whatever its
            // network and id.
            return list.stream().filter(e -> e.startsWith(start)).count();
        }
    }

    @Test
    public void aSplashShowsOnEachNetworkAndItsShowClickAndCloseReachTheListener() throws Exception {
        // Each row holds the entity's first ad id, the network whose name starts the placeholder
        // text, and the id adInfo must carry, which for mtg is not the entity's first ad id.
        String[][] cases = {{"101", "toutiao", "101"}, {"201", "gdt", "201"}, {"301", "kuaishou", "301"}, {"401", "mtg", "41:402"}};
        for (String[] c : cases) {
            only("kaiping", c[0]);
            FrameLayout container = new Host().container();
            Events events = new Events();
            // kuaishou's fragment goes into the view with this id, the others into the container.
            SplashManager.loadAd((AppCompatActivity) container.getContext(), container, container.getId(), events);
            TestHost.await(() -> events.count("show") == 1);
            // Clicks the placeholder, then its close control; the 6 s idle outlasts the countdown,
            // so a late noAd would show up in the list.
            find(container, c[1] + " ad ").performClick();
            find(container, StubAd.CLOSE).performClick();
            idle(6000);
            // Exactly one of each callback, in this order; the network name labels any failing
            // case.
            assertEquals(c[1], Arrays.asList("adInfo " + c[1] + " " + c[2], "show", "click", "close"), events.list);
        }
    }

    @Test
    public void aFailingOrUnconfiguredSplashEndsOnceInOnErrorOrOnNoAd() throws Exception {
        // Each row holds the entity id, the adInfo expected first (null when no entity matches)
        // and the single callback that must end the load; the gdt failure ends in noAd, the others
        // in error.
        String[][] cases = {{"t1", "adInfo toutiao t1", "error"}, {"g2", "adInfo gdt g2", "noAd"}, {"-3", "adInfo kuaishou -3", "error"},
                {"m4", "adInfo mtg 41:m4", "error"}, {"none", null, "noAd"}};
        for (String[] c : cases) {
            only("kaiping", c[0]);
            FrameLayout container = new Host().container();
            Events events = new Events();
            SplashManager.loadAd((AppCompatActivity) container.getContext(), container, container.getId(), events);
            idle(6000);
            // After 6 s the list must still hold exactly these entries, so a second ending fired
            // after the failure would fail the test.
            assertEquals(c[0], c[1] == null ? Arrays.asList(c[2]) : Arrays.asList(c[1], c[2]), events.list);
        }
    }

    @Test
    public void theCountdownEndsASplashWithNoAnswerInOnNoAdAfterFiveSeconds() throws Exception {
        only("kaiping", "101");
        FrameLayout container = new Host().container();
        Events events = new Events();
        SplashManager.loadAd((AppCompatActivity) container.getContext(), container, container.getId(), events);
        // The network never answers: its queued answer is dropped.
        Field main = StubAd.class.getDeclaredField("MAIN");
        main.setAccessible(true);
        ((Handler) main.get(null)).removeCallbacksAndMessages(null);
        // At 4.9 s nothing has ended the load; by 9.9 s the countdown has ended it in noAd, once.
        idle(4900);
        assertEquals(Arrays.asList("adInfo toutiao 101"), events.list);
        idle(5000);
        assertEquals(Arrays.asList("adInfo toutiao 101", "noAd"), events.list);
    }

    @Test
    public void aBannerShowsLiveOnToutiaoAndGdtInASixToOneContainer() throws Exception {
        // The cache off: the first case's tier would serve the second.
        AdConfigManager.getConfig().remove("cache_platforms");
        String[][] cases = {{"501", "toutiao"}, {"601", "gdt"}};
        for (String[] c : cases) {
            only("banner", c[0]);
            Host host = new Host();
            FrameLayout container = host.container();
            Events events = new Events();
            BannerManager.loadAd(host.activity, container, events);
            TestHost.await(() -> events.count("show") == 1);
            find(container, c[1] + " ad ").performClick();
            assertEquals(c[1], Arrays.asList("adInfo " + c[1] + " " + c[0], "show", "click"), events.list);
            // The container must leave with a 6:1 size: for example, a width of 720 needs a height
            // of 120.
            assertEquals(container.getLayoutParams().width / 6, container.getLayoutParams().height);
            // Destroying the host stops its banner before the next case loads into a fresh one.
            host.controller.pause().stop().destroy();
        }
    }

    @Test
    public void aBannerReloadsAfterTheIntervalOnlyWhileResumedAndIsReleasedOnDestroy() throws Exception {
        only("banner", "601");
        Host host = new Host();
        FrameLayout container = host.container();
        Events events = new Events();
        BannerManager.loadAd(host.activity, container, events);
        // The gdt answer arrives within 100 ms, well before any reload.
        idle(100);
        assertEquals(Arrays.asList("adInfo gdt 601", "show"), events.list);
        // One load at 9.9 s and a second by 10.1 s: the reload falls due between them.
        idle(9800);
        assertEquals(1, events.count("adInfo"));
        idle(200);
        assertEquals(2, events.count("adInfo"));

        host.controller.pause();
        // Paused for 35 s, several intervals long, and no reload happens.
        idle(35000);
        assertEquals(2, events.count("adInfo"));
        host.controller.resume();
        // Once resumed, one interval brings the third load.
        idle(10000);
        assertEquals(3, events.count("adInfo"));

        host.controller.pause().stop().destroy();
        // Destroy removes the banner view, and no reload follows in the next 30 s.
        assertEquals(0, container.getChildCount());
        idle(30000);
        assertEquals(3, events.count("adInfo"));
    }

    @Test
    public void withTheCacheOnASecondBannerComesFromTheTierTheFirstFilled() throws Exception {
        only("banner", "601");
        Host host = new Host();
        Events first = new Events();
        BannerManager.loadAd(host.activity, host.container(), first);
        // request_next 0: the chain stops after the highest-priced tier fills.
        TestHost.await(() -> TestHost.events(server, "/vv/sd/adEvent").stream().anyMatch(e -> e.contains("\"701\"") && e.contains("request_success")));
        assertTrue(TestHost.events(server, "/vv/sd/adEvent").stream().noneMatch(e -> e.contains("\"702\"")));

        FrameLayout container = host.container();
        Events second = new Events();
        BannerManager.loadAd(host.activity, container, second);
        TestHost.await(() -> second.count("show") == 1);
        // The second banner shows the cached toutiao 701 instead of loading gdt 601 live, and the
        // first banner's list stays unchanged.
        find(container, "toutiao ad 701").performClick();
        assertEquals(Arrays.asList("adInfo toutiao 701", "show", "click"), second.list);
        assertEquals(Arrays.asList("adInfo gdt 601", "show"), first.list);
    }

    /** Whether the server got the action for the tier id. */
    private boolean sent(String id, String action) {
        // Plain substring tests on the event body: an action of "request" would also match
        // "request_success".
        return TestHost.events(server, "/vv/sd/adEvent").stream().anyMatch(e -> e.contains("\"" + id + "\"") && e.contains(action));
    }

    @Test
    public void aTierWhoseIdChangesAtTheSameCountIsRequestedByItsNewId() throws Exception {
        only("banner", "601");
        Host host = new Host();
        BannerManager.loadAd(host.activity, host.container(), new Events());
        TestHost.await(() -> sent("701", "request_success"));
        // A new config names another id at 701's price.
        AdConfigManager.getConfig().getJSONObject("cache").getJSONArray("configs").getJSONObject(0)
                .getJSONArray("ads").getJSONObject(0).getJSONArray("ids").getJSONObject(1).put("id", "703");
        // The second load starts a new walk, which must request the tier under its new id 703.
        BannerManager.loadAd(host.activity, host.container(), new Events());
        TestHost.await(() -> sent("703", "request_success"));
    }

    @Test
    public void theTierWalkEndsWithAFinishedActivityAndTheNextBannerStartsItAgain() throws Exception {
        AdConfigManager.getConfig().getJSONObject("cache").put("request_next", 1);
        only("banner", "601");
        Host left = new Host();
        BannerManager.loadAd(left.activity, left.container(), new Events());
        // Left before 701's answer, which moves the walk on to 702.
        left.activity.finish();
        // The request already in flight still reports success after the activity finished.
        TestHost.await(() -> sent("701", "request_success"));
        Host host = new Host();
        BannerManager.loadAd(host.activity, host.container(), new Events());
        // The walk stopped with the finished activity, so 702 is reached only through the next
        // banner's new walk.
        TestHost.await(() -> sent("702", "request_success"));
    }

    @Test
    public void aFailedTierAnswerCountsAtOnceSoAOneAdTierIsRetriedRequestNumTimes() throws Exception {
        // Tier 300 (num 1) gets an id that fails; it is asked request_num (2) times before 702.
        JSONObject cache = AdConfigManager.getConfig().getJSONObject("cache").put("request_num", 2);
        cache.getJSONArray("configs").getJSONObject(0).getJSONArray("ads").getJSONObject(0).getJSONArray("ids").getJSONObject(1).put("id", "x7");
        only("banner", "601");
        Host host = new Host();
        BannerManager.loadAd(host.activity, host.container(), new Events());
        TestHost.await(() -> sent("702", "request_success"));
        // The stored record for x7 must end in "-2-0", the suffix these tests expect after two
        // failed requests and no fill.
        assertTrue(SpManager.getString("fenceng_banner_toutiao_x7", "").endsWith("-2-0"));
    }

    private static TtBannerBean cached(int priority, long expireTime) {
        // Only priority and expireTime are set, the two fields selectBest compares.
        TtBannerBean bean = new TtBannerBean();
        bean.priority = priority;
        bean.expireTime = expireTime;
        return bean;
    }

    @Test
    public void selectBestTakesTheHighestPriorityThenTheEarliestExpiry() {
        TtBannerBean low = cached(5, 100), late = cached(8, 300), early = cached(8, 200);
        // (5,100), (8,300), (8,200): priority 8 beats 5 and the tie goes to expiry 200, in either
        // list order; without a tie, 8 wins even with the later expiry.
        assertSame(early, BannerCacheManager.selectBest(Arrays.<AdCacheItem>asList(low, late, early)));
        assertSame(early, BannerCacheManager.selectBest(Arrays.<AdCacheItem>asList(early, late, low)));
        assertSame(late, BannerCacheManager.selectBest(Arrays.<AdCacheItem>asList(late, low)));
    }
}
