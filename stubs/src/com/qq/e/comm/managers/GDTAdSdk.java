/*
 * STAND-IN for the gdt SDK, which can't be had here: init succeeds for a non-empty app id and
 * fails otherwise, answering after the call returns.
 */
package com.qq.e.comm.managers;

import android.content.Context;

import stubs.StubAd;

public final class GDTAdSdk {

    private GDTAdSdk() {
    }

    public static void init(Context context, String appId, OnStartListener listener) {
        boolean ok = StubAd.inits(appId);
        StubAd.later(() -> {
            if (ok) {
                listener.onStartSuccess();
            } else {
                listener.onStartFailed(new IllegalArgumentException("gdt init: empty app id"));
            }
        });
    }

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }
}
