/*
 * Sends the game's register, login and logout actions as analytics events in category "user", each
 * carrying the player's userName and areaName as extras. setLoginTimeRecord stamps a start time,
 * and logout subtracts it to report a duration in milliseconds.
 */
package com.obvivex.analyticssdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * User events of the game, each tracked through the BaseSdk's SdkEntry with the user's name and
 * area as extras.
 */
public class AnalyticsEvent {
    /**
     * Holds 0 until setLoginTimeRecord first runs. It is shared by every logout call.
     */
    private static long loginTime;

    public static class User {
        public String userName;
        public String areaName;
    }

    public static class RegisterInfo {
        public User user = new User();
    }

    public static class LoginInfo {
        public User user = new User();
    }

    /**
     * Called on every resume; logout measures its duration from here.
     */
    public static void setLoginTimeRecord() {
        loginTime = System.currentTimeMillis();
    }

    public static void logout(Context context, LoginInfo info) {
        Map<String, Object> extras = userExtras(info.user);
        // For example, a loginTime of 1000 and a logout at 61000 gives a duration of 60000 ms.
        extras.put("duration", System.currentTimeMillis() - loginTime);
        BaseSdk.sdkEntry.trackEvent(context, "logout", "user", extras);
    }

    public static void onRegister(Context context, RegisterInfo info) {
        BaseSdk.sdkEntry.trackEvent(context, "register", "user", userExtras(info.user));
    }

    public static void onLogin(Context context, LoginInfo info) {
        BaseSdk.sdkEntry.trackEvent(context, "login", "user", userExtras(info.user));
    }

    /**
     * A new map is made on each call, so logout can add "duration" without affecting other events.
     * Null names are stored as null values.
     */
    private static Map<String, Object> userExtras(User user) {
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("userName", user.userName);
        extras.put("areaName", user.areaName);
        return extras;
    }
}
