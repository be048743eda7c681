/*
 * Starts the ad library with the server address carried in the launching Intent, then builds a
 * one-button screen whose click asks VideoManager for a video ad. Every listener callback is
 * written both to logcat and to an on-screen TextView. init runs first in onCreate, before any
 * load can be requested.
 */
package com.pelvonia.example;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvonia.ad.AmJyManager;
import com.pelvonia.ad.video.VideoManager;

/**
 * A host app: starts the library against its server, and plays a rewarded video for the
 * placement "shipin" when its button is pressed, logging each callback.
 */
public class ExampleActivity extends AppCompatActivity {

    /**
     * Intent extra key for the server base address; RunExample fills it with the stub server's
     * url, and a launch without the extra passes null to init.
     */
    public static final String EXTRA_SERVER = "server";

    /**
     * Grows through log(); RunExample reads its text to wait for the onClose entry.
     */
    TextView log;
    Button play;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AmJyManager.init(this, getIntent().getStringExtra(EXTRA_SERVER));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        play = new Button(this);
        play.setText("play video");
        // A new listener is built on every press, so each click starts a separate load with its
        // own callbacks.
        play.setOnClickListener(v -> VideoManager.loadAd(this, "shipin", new VideoManager.VideoListener() {
            @Override
            public void adInfo(String ad, String adID) {
                log("adInfo " + ad + " " + adID);
            }

            @Override
            public void onError() {
                log("onError");
            }

            @Override
            public void onClose() {
                log("onClose");
            }

            @Override
            public void onAdClicked() {
                log("onAdClicked");
            }

            @Override
            public void onAdShow() {
                log("onAdShow");
            }
        }));
        // Assigned after the click listener is set, which is still in time because no click can
        // arrive before the content view is shown.
        log = new TextView(this);
        root.addView(play);
        root.addView(log);
        setContentView(root);
    }

    /**
     * Appends rather than replaces, so the full order of callbacks stays visible; it touches a
     * view, so the callbacks are expected on the main thread.
     */
    private void log(String callback) {
        Log.i("ExampleActivity", callback);
        log.append(callback + "\n");
    }
}
