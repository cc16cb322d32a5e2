package com.bytedance.sdk.openadsdk;

import android.content.Context;

/**
 * Stand-in of the ad SDK's manager for this project, not the vendor's code.
 */
public class TTAdManager {

    TTAdManager() {
    }

    /**
     * Does nothing: the stand-in needs no device permissions.
     */
    public void requestPermissionIfNecessary(Context context) {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
