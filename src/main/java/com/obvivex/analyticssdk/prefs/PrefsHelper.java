/*
 * Saves and reads strings in the private "resource_cfg" SharedPreferences file.
 */
package com.obvivex.analyticssdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    public static boolean putString(Context cxt, String key, String value) {
        boolean b = false;

        try {
            SharedPreferences share = cxt.getSharedPreferences("resource_cfg", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = share.edit();
            // commit writes synchronously and returns whether it succeeded; any exception leaves
            // the result false.
            b = edit.putString(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    public static String getString(Context cxt, String key) {
        SharedPreferences share = cxt.getSharedPreferences("resource_cfg", Context.MODE_PRIVATE);
        // Returns null for a missing key; unlike putString, exceptions are not caught here.
        return share.getString(key, null);
    }
}
