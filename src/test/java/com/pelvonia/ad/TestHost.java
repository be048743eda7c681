/*
 * Shared setup for the Robolectric tests. start resets the network managers' initialized flags and
 * the DbHelper singleton, loads a config resource, starts an AdServer serving it and initializes
 * AmJyManager against the server's url. It then blocks until all four networks report initialized.
 * await is how the tests wait, by pumping the main looper, and events reads back what the server
 * recorded on one path.
 */
package com.pelvonia.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvonia.ad.manager.GdtManager;
import com.pelvonia.ad.manager.KsManager;
import com.pelvonia.ad.manager.MtgManager;
import com.pelvonia.ad.manager.ToutiaoManager;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubs.AdServer;

/**
 * Starts the library as a host app does, against the server replacement with a config from the
 * test resources, and waits on the main looper.
 */
public final class TestHost {

    public static AdServer start(String configResource) throws Exception {
        // Cleared first so the await below waits for this run's initialization, not for a flag
        // left by an earlier test.
        ToutiaoManager.initialized = GdtManager.initialized = KsManager.initialized = MtgManager.initialized = false;
        // The database helper is a singleton on an earlier test's Application.
        Field db = Class.forName("com.pelvonia.ad.adpoint.DbHelper").getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        String config;
        // Read from the root of the test classpath as UTF-8.
        try (InputStream in = TestHost.class.getResourceAsStream("/" + configResource)) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        AdServer server = new AdServer(0, config);
        AmJyManager.init(RuntimeEnvironment.getApplication(), server.url());
        await(() -> ToutiaoManager.initialized && GdtManager.initialized && KsManager.initialized && MtgManager.initialized);
        return server;
    }

    /** Runs the main looper (and its clock) until the condition holds, for 10 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the looper clock 50 ms and sleeps 5 ms of real time, so both
            // looper timers and other threads get to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** The events the server received on one path. */
    public static List<String> events(AdServer server, String path) {
        // Events are stored as "path body"; the trailing space keeps "/vv/sd/adEvent" from
        // matching a longer path, and the cut prefix turns "/vv/sd/adEvent {...}" into "{...}".
        return server.events().stream().filter(e -> e.startsWith(path + " ")).map(e -> e.substring(path.length() + 1)).collect(Collectors.toList());
    }
}
