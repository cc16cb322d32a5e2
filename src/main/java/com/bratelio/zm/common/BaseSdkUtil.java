/*
 * Connects an Android activity to the analytics SDK and reports login and registration events.
 * init stores the activity, starts the SDK, reads a game name from the manifest metadata and asks
 * for the device id asynchronously. A login event needs both the device id and a parsed login
 * response, and whichever arrives second calls sendLoginEvent. All state is static and shared, so
 * init must run before the other methods.
 */
package com.bratelio.zm.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.obvivex.analyticssdk.AnalyticsEvent;
import com.obvivex.analyticssdk.BaseSdk;
import com.obvivex.analyticssdk.ObtainDeviceidCallback;

import org.json.JSONObject;

public class BaseSdkUtil {

    public static Activity activity;
    /**
     * Holds the login response's "first" flag; sendLoginEvent unboxes it, so onLogin must have
     * parsed a response before that call.
     */
    private static Boolean first;
    private static Boolean hasLoggedIn;
    private static String deviceID;
    private static String gameName;

    public static void init(Activity act) {
        activity = act;
        BaseSdk.init(act);
        try {
            // If the manifest has no metadata, the exception is only logged; if the key is
            // missing, getString gives null. Either way gameName stays null and events go out
            // without an area name.
            gameName = act.getPackageManager().getApplicationInfo(act.getPackageName(),
                    PackageManager.GET_META_DATA).metaData
                    .getString("ZM_GAME_NAME");
        } catch (Exception e) {
            Log.e("BaseSdk", "gameName", e);
        }
        BaseSdk.getDeviceId(act, new ObtainDeviceidCallback() {
            @Override
            public void onReceived(String devID) {
                deviceID = devID;
                // Covers a login response handled before the device id arrived: the event is sent
                // here instead of from onLogin.
                if (Boolean.TRUE.equals(hasLoggedIn)) {
                    sendLoginEvent();
                }
            }
        });
    }

    public static void onPause() {
        BaseSdk.onPause(activity);
    }

    public static void onResume() {
        BaseSdk.onResume(activity);
    }

    /**
     * response must be JSON with a boolean "first"; any parse failure is silently ignored and
     * hasLoggedIn stays unset.
     */
    public static void onLogin(int serviceId, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            first = jsonObject.getBoolean("first");

            // While the device id is still pending, the callback in init sends the event once
            // hasLoggedIn is set.
            if (deviceID != null) {
                sendLoginEvent();
            }
            hasLoggedIn = true;
        } catch (Exception err) {
        }
    }

    public static void sendLoginEvent() {
        // A first login reports a registration before the login itself.
        if (first) {
            onRegister();
        }
        onLogin();
    }

    public static void onRegister() {
        // The device id is used as the user name, so nothing is reported without it.
        if (deviceID == null) return;
        AnalyticsEvent.RegisterInfo registerInfo = new AnalyticsEvent.RegisterInfo();
        registerInfo.user.userName = deviceID;
        if (gameName != null) {
            registerInfo.user.areaName = gameName;
        }
        AnalyticsEvent.onRegister(activity, registerInfo);
    }

    public static void onLogin() {
        if (deviceID == null) return;
        AnalyticsEvent.LoginInfo loginInfo = new AnalyticsEvent.LoginInfo();
        loginInfo.user.userName = deviceID;
        if (gameName != null) {
            loginInfo.user.areaName = gameName;
        }
        AnalyticsEvent.onLogin(activity, loginInfo);
    }
}
