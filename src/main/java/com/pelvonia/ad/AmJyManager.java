/*
 * Holds the library's two entry points. init sets global state in a fixed order, and
 * addBannerListener ties one banner's life to one activity. The Context and the server address are
 * stored before AdConfigManager.load and the stats upload are started.
 */
package com.pelvonia.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.pelvonia.ad.adpoint.AdPointRepository;
import com.pelvonia.ad.b.BannerManager;
import com.pelvonia.ad.manager.AdConfigManager;
import com.pelvonia.ad.tools.AppContext;

/**
 * The host's start: call init once, from the Application or the first activity.
 */
public final class AmJyManager {

    /**
     * Keeps the application Context, points the library at its server (e.g.
     * "http://127.0.0.1:8080"), fetches and applies the config, which inits the four ad SDKs, and
     * sends the stats still pending from an earlier run.
     */
    public static void init(Context context, String server) {
        AppContext.set(context);
        AdApiClient.server = server;
        AdConfigManager.load();
        AdPointRepository.scheduleStatsUpload();
    }

    /**
     * Pauses, resumes and destroys the banner with its activity.
     */
    public static void addBannerListener(Activity activity, BannerManager banner) {
        // Registers on the Application, so the callback sees every activity and filters by
        // identity, and the activity does not need to forward its own lifecycle calls.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity a) {
                // The check is by identity, so another instance of the same activity class, for
                // example one created again after a configuration change, does not drive this
                // banner.
                if (a == activity) {
                    banner.onResume();
                }
            }

            @Override
            public void onActivityPaused(Activity a) {
                if (a == activity) {
                    banner.onPause();
                }
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    banner.destory();
                    // Unregistering drops the Application's reference to this callback, which
                    // holds both the activity and the banner; without it, both would stay
                    // reachable for as long as the process lives.
                    a.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
    }
}
