/*
 * STAND-IN. Shared by the stand-ins of the four ad SDKs in stubs/ (toutiao, gdt, kuaishou, mtg):
 * the real SDKs can't be had here. An ad is a plain placeholder that shows: a solid view with a
 * label naming the network and the id, and a close control where the ad type has one. Answers
 * come on the main thread after the call returns. None of this is part of the library.
 */
package stubs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class StubAd {

    /** The text of every placeholder's close control, so a person or a test finds it. */
    public static final String CLOSE = "close";

    /** The image of a native placeholder ad: a small solid teal PNG that Glide reads from the address itself. */
    public static final String IMAGE = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAIAAADwyuo0AAAAD0lEQVR42mNgmNaBQMgcAHAKCPGcWkDFAAAAAElFTkSuQmCC";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StubAd() {
    }

    /** Runs the answer on the main thread, after the current call has returned. */
    public static void later(Runnable answer) {
        MAIN.post(answer);
    }

    /**
     * Reports a native ad's impression as a network does: once its view is attached to a window
     * (a view's posts wait for that) and shown, never for a view that is not placed.
     */
    public static void whenShown(View view, Runnable impression) {
        view.post(() -> {
            if (view.isShown()) {
                impression.run();
            }
        });
    }

    /** Init succeeds for a non-empty app id. */
    public static boolean inits(String appId) {
        return appId != null && !appId.isEmpty();
    }

    /** A code id made of digits fills one ad; any other id is an error. */
    public static boolean fills(String codeId) {
        return codeId != null && !codeId.isEmpty() && codeId.chars().allMatch(Character::isDigit);
    }

    /** The placeholder ad: a solid blue view labelled with the network and the id. */
    public static TextView view(Context context, String network, String codeId, Runnable onClick) {
        TextView ad = new TextView(context);
        ad.setText(network + " ad " + codeId);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.rgb(30, 90, 170));
        ad.setGravity(Gravity.CENTER);
        ad.setMinHeight(120);
        if (onClick != null) {
            ad.setOnClickListener(v -> onClick.run());
        }
        return ad;
    }

    /** A close control in dark grey with white text; onClose runs when it is pressed. */
    public static TextView closeControl(Context context, Runnable onClose) {
        TextView close = new TextView(context);
        close.setText(CLOSE);
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.DKGRAY);
        close.setPadding(24, 12, 24, 12);
        close.setOnClickListener(v -> onClose.run());
        return close;
    }

    /**
     * Puts a full-screen ad over the activity's content, with its close control in the top right
     * corner: the close removes the overlay, then runs onClose.
     */
    public static View showOver(Activity activity, View ad, Runnable onClose) {
        FrameLayout overlay = new FrameLayout(activity);
        overlay.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.addView(closeControl(activity, () -> {
            ViewGroup parent = (ViewGroup) overlay.getParent();
            if (parent != null) {
                parent.removeView(overlay);
            }
            onClose.run();
        }), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        activity.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return overlay;
    }
}
