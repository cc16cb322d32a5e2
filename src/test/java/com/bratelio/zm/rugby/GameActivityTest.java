/*
 * Drives GameActivity under Robolectric and checks what passes between it and the page in its web
 * view. The tests cover the start URL and bridge object, which Java methods the bridge lets a page
 * call, system info in dp, the network type string, back-key handling, and the pause and resume
 * notices. Answers to the page are read as the last URL loaded into the WebView inside X5WebView,
 * after the main looper has run what was posted.
 */
package com.bratelio.zm.rugby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.bratelio.zm.rugby.utils.ScreenHeightUtil;
import com.bratelio.zm.rugby.utils.X5WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private WebView web;

    @Before
    public void startApp() {
        // Only create runs here, so the pause test can drive start, resume and pause itself.
        controller = Robolectric.buildActivity(GameActivity.class).create();
        activity = controller.get();
        // The X5WebView wraps a plain WebView, whose shadow records each URL loaded and each
        // bridge object added.
        web = (WebView) ((X5WebView) activity.findViewById(R.id.game_content)).getView();
    }

    private String lastUrl() {
        // Answers are posted to the main looper, so it must run idle before the last URL shows
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void start() {
        assertTrue(activity.getApplication() instanceof APPAplication);
        assertEquals("file:///android_asset/game/index.html", shadowOf(web).getLastLoadedUrl());
        assertSame(activity, shadowOf(web).getJavascriptInterface("JavaCode"));
    }

    @Test
    public void bridgeRunsAllowedStaticMethodsOnly() throws Exception {
        activity.executeJava(5, "com.bratelio.zm.rugby.utils.RewardVideo", "showAd", "{}");
        // An allowed static method answers through doCallBack with the caller's id, here 5.
        assertEquals("javascript:zm.native.Android.doCallBack(5,'{\"isSuc\":true}')", lastUrl());

        activity.executeJava(6, "java.lang.Runtime", "getRuntime", "{}");
        activity.executeJava(6, null, "showAd", "{}");
        activity.executeJava(6, "com.bratelio.zm.rugby.GameActivity", "getNetWorkType", "{}");
        activity.executeJava(6, "com.bratelio.zm.rugby.GameActivity", "noSuchMethod", "{}");
        // A JDK class, a null class name, a GameActivity method and an unknown method all get no
        // answer, so the last URL is still the one for id 5.
        assertEquals("javascript:zm.native.Android.doCallBack(5,'{\"isSuc\":true}')", lastUrl());

        GameActivity.executeJsCallback(3, new JSONObject("{\"a\":1}"));
        // The static callback puts the JSON text inside single quotes after the callback id.
        assertEquals("javascript:zm.native.Android.doCallBack(3,'{\"a\":1}')", lastUrl());
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-xhdpi")
    public void systemInfoInDp() throws Exception {
        JSONObject info = new JSONObject(activity.getSystemInfoSync());
        assertEquals(360, info.getInt("screenWidth"));
        assertEquals(780, info.getInt("screenHeight"));
        assertEquals(360, info.getInt("windowWidth"));
        assertEquals(2.0, info.getDouble("pixelRatio"), 0.001);
        assertEquals("android", info.getString("platform"));
        // 780 / 360 is about 2.17, at least the 1.97 of a full-screen device.
        assertTrue(ScreenHeightUtil.isAllScreenDevice(activity));
    }

    @Test
    public void networkType() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // A connected LTE mobile network reads as "4g", and no active network reads as "none".
        assertEquals("4g", activity.getNetWorkType());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("none", activity.getNetWorkType());
    }

    @Test
    public void backKeyIsSwallowed() {
        // Back returns true, meaning the activity consumed it; another key returns false.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void pauseAndResumeTellThePage() {
        controller.start().resume().pause();
        // Pausing tells the page it was hidden, and resuming tells it it is shown, each through a
        // javascript: URL.
        assertEquals("javascript:wx.appDidHide()", lastUrl());
        controller.resume();
        assertEquals("javascript:wx.appDidShow()", lastUrl());
    }
}
