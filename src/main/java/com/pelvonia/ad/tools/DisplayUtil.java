/*
 * Screen-size and unit-conversion helpers that read metrics from the context held by AppContext,
 * plus posting of Runnables to the main thread. The screen height is measured once and kept in a
 * static field, while the width and density are read again on every call.
 */
package com.pelvonia.ad.tools;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayUtil {
    /**
     * Bound to the main Looper, so every Runnable posted through it runs on the UI thread,
     * whatever thread posts it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static int getScreenWidth() {
        DisplayMetrics displayMetrics = AppContext.getContext().getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int pxToDp(float pxValue) {
        float scale = AppContext.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest whole number: 100
        // px at density 3.0 gives 33.33 + 0.5, which is cast to 33.
        return (int) (pxValue / scale + 0.5f);
    }


    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dpToPx(int dpValue) {
        float scale = AppContext.getContext().getResources().getDisplayMetrics().density;
        // Example: 16 dp at density 2.75 gives 44.0 + 0.5, which is cast to 44.
        return (int) (dpValue * scale + 0.5f);
    }

    public static void postOnMainThread(Runnable run) {
        mainHandler.post(run);
    }

    public static void postOnMainThreadDelayed(Runnable run, long delayMillis) {
        mainHandler.postDelayed(run, delayMillis);
    }

    public static int getScreenHeight() {
        try {
            if (cachedScreenHeight != 0) {
                return cachedScreenHeight;
            }
            WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            // From KitKat on, getRealSize reports the full physical size, including system bars.
            // Earlier versions use getSize, which excludes some system decoration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                display.getSize(point);
            } else {
                display.getRealSize(point);
            }
            // A zero height is returned from heightPixels but not cached, so the next call
            // measures again. Only a non-zero size fills cachedScreenHeight.
            return point.y == 0 ? AppContext.getContext().getResources().getDisplayMetrics().heightPixels : (cachedScreenHeight = point.y);
        } catch (Exception e) {
            return AppContext.getContext().getResources().getDisplayMetrics().heightPixels;
        }
    }

    /**
     * 0 means the height has not been measured yet.
     */
    private static int cachedScreenHeight = 0;

    public static int pxToDpInt(int px) {
        float scale = AppContext.getContext().getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }
}
