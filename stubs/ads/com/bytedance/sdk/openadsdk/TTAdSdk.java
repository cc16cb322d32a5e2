package com.bytedance.sdk.openadsdk;

import android.content.Context;

/**
 * Stand-in of the ad SDK's entry class for this project, not the vendor's code: there is nothing to
 * set up, so it hands out one shared manager.
 */
public final class TTAdSdk {
    private static final TTAdManager AD_MANAGER = new TTAdManager();

    private TTAdSdk() {
    }

    /**
     * Context is ignored here, unlike the vendor SDK, which initialises itself with it.
     */
    public static TTAdManager init(Context context) {
        return AD_MANAGER;
    }

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }
}
