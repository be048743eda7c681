/*
 * STAND-IN for the Toutiao (bytedance) ad SDK, which can't be had here: the manager that creates
 * ad loaders.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public interface TTAdManager {
    TTAdNative createAdNative(Context context);
}
