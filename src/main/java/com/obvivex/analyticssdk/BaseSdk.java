package com.obvivex.analyticssdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.obvivex.analyticssdk.report.SdkEntry;

/**
 * Static front of the analytics SDK; it holds the one SdkEntry of the process.
 */
public class BaseSdk {
    /**
     * This is created when the class loads, so onResume and onPause can reach it before init has
     * run.
     */
    static final SdkEntry sdkEntry = new SdkEntry();
    private static String serviceLocale;

    /**
     * Reads the analytics server from the manifest meta-data OBVIVEX_SERVICE_LOCALE, then starts
     * the SdkEntry with the manifest's app, channel and group ids.
     */
    public static void init(Activity activity) {
        // A manifest with no meta-data at all throws NullPointerException, which is caught here
        // too; serviceLocale then stays null and init still goes on.
        try {
            serviceLocale = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("OBVIVEX_SERVICE_LOCALE");
        } catch (Exception e) {
            Log.e("BaseSdk", "serviceLocale", e);
        }
        sdkEntry.init(activity, null, null, null);
    }

    public static void getDeviceId(Activity activity, ObtainDeviceidCallback callback) {
        sdkEntry.obtainDeviceId(activity, callback);
    }

    public static void onResume(Activity activity) {
        sdkEntry.onActivityResume(activity);
    }

    public static void onPause(Activity activity) {
        sdkEntry.onActivityPause(activity);
    }

    /**
     * Null until init has read the meta-data, and also when reading it failed.
     */
    public static String getServiceLocale() {
        return serviceLocale;
    }
}
