package com.bratelio.zm.rugby.utils;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * Starts the ad SDK once per process and hands out its manager.
 */
public class TTAdManagerHolder {
    private static boolean sInit;

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }

    /**
     * Called from the application; later calls do nothing.
     */
    public static synchronized void init(Context context) {
        // The flag is read and set under the class lock, so two threads calling init still start
        // the SDK only once.
        if (!sInit) {
            TTAdSdk.init(context);
            sInit = true;
        }
    }
}
