/*
 * STAND-IN for the Toutiao (bytedance) ad SDK, which can't be had here: the one manager, giving a
 * placeholder loader for the context.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

final class StubAdManager implements TTAdManager {

    @Override
    public TTAdNative createAdNative(Context context) {
        return new StubAdNative(context);
    }
}
