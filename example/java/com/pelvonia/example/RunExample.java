/*
 * Drives the example end to end under Robolectric, and each step waits through runUntil for the
 * state the step before it brings about. A stub AdServer built with port 0 serves the config, and
 * its url reaches the activity through the Intent extra. The play click waits for
 * MtgManager.initialized, and the close click waits until a view with the stub's close text
 * exists. The server's event list is printed only after at least four events have arrived.
 */
package com.pelvonia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvonia.ad.manager.MtgManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.AdServer;
import stubs.StubAd;

/**
 * Runs the example under Robolectric, the Android host here: starts the server replacement with
 * example/config.json, opens ExampleActivity, presses "play video", closes the placeholder video
 * as a person would, then prints the callbacks and the events the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(0, new String(Files.readAllBytes(Paths.get("example/config.json")), "UTF-8"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class).putExtra(ExampleActivity.EXTRA_SERVER, server.url());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        runUntil(() -> MtgManager.initialized);
        activity.play.performClick();
        runUntil(() -> find(activity.getWindow().getDecorView(), StubAd.CLOSE) != null);
        find(activity.getWindow().getDecorView(), StubAd.CLOSE).performClick();
        runUntil(() -> activity.log.getText().toString().contains("onClose"));
        // runUntil gives up without failing, so if fewer events arrive the test still prints what
        // it has and passes.
        runUntil(() -> server.events().size() >= 4);
        System.out.println("== callbacks\n" + activity.log.getText());
        System.out.println("== events the server received");
        server.events().forEach(System.out::println);
        // The stub server is stopped only after all the output is printed.
        server.stop();
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the given
     * string, Buttons included since they extend TextView; it returns null when nothing matches.
     */
    private static View find(View view, String text) {
        // contentEquals compares the characters of the CharSequence, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    /**
     * Polls at most 400 times. Each round advances Robolectric's main looper clock by 50 ms and
     * sleeps 5 ms of real time so worker threads can post back. That caps a wait at 20 s of looper
     * time and 2 s of real sleep, and it returns quietly when the condition never holds.
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }
}
