package com.obvivex.analyticssdk.message;

import android.content.Context;

import com.obvivex.analyticssdk.prefs.PrefsHelper;

import java.util.UUID;

public class DeviceIdProvider {
    private static final String KEY = "obvivex_device_id";

    /** A random UUID made on the first call and kept in the prefs for the installation's life. */
    public static synchronized String getDeviceId(Context context) {
        String id = PrefsHelper.getString(context, KEY);
        // An empty stored value counts as no id and is replaced; clearing the app's data therefore
        // gives a new id.
        if (id == null || id.length() == 0) {
            id = UUID.randomUUID().toString();
            PrefsHelper.putString(context, KEY, id);
        }
        return id;
    }

    public static void fillDeviceInfo(Context context, DeviceInfo info) {
        info.deviceId = getDeviceId(context);
    }
}
