/*
 * STAND-IN for the Kuaishou ad SDK, which can't be had here: a splash ad handed out as a fragment
 * showing the placeholder with a skip control; it reports show start, click and skip.
 */
package com.kwad.sdk.api;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import stubs.StubAd;

public final class KsSplashScreenAd {

    private final String posId;

    KsSplashScreenAd(String posId) {
        this.posId = posId;
    }

    public interface SplashScreenAdInteractionListener {
        void onAdClicked();

        void onAdShowError(int code, String errorMsg);

        void onAdShowEnd();

        void onAdShowStart();

        void onSkippedAd();
    }

    public Fragment getFragment(SplashScreenAdInteractionListener listener) {
        SplashFragment fragment = new SplashFragment();
        fragment.posId = posId;
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Public with a no-argument constructor only because the fragment manager re-creates fragments
     * by reflection; a re-created one has no ad and shows nothing.
     */
    public static final class SplashFragment extends Fragment {
        String posId;
        SplashScreenAdInteractionListener listener;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (listener == null) {
                return null;
            }
            FrameLayout root = new FrameLayout(inflater.getContext());
            root.addView(StubAd.view(root.getContext(), "kuaishou", posId, listener::onAdClicked),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(StubAd.closeControl(root.getContext(), () -> {
                root.setVisibility(View.GONE);
                listener.onSkippedAd();
            }), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            StubAd.later(listener::onAdShowStart);
            return root;
        }
    }
}
