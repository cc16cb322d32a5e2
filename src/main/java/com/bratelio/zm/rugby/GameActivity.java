/*
 * Hosts the bundled HTML game in a full-screen X5WebView and bridges page script to Java. Script
 * reaches the methods marked @JavascriptInterface through the global JavaCode. executeJava looks
 * up a static (int, String) method by class and method name and runs it on the UI thread, and Java
 * code answers later through executeJsCallback with the same callback id. The view is held in a
 * static field so static helpers such as RewardVideo can reach it. Pause and resume are forwarded
 * to BaseSdkUtil and to the page's wx.appDidHide and wx.appDidShow hooks.
 */
package com.bratelio.zm.rugby;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import com.bratelio.zm.common.BaseSdkUtil;
import com.bratelio.zm.rugby.utils.HideBarHandler;
import com.bratelio.zm.rugby.utils.InternetUtil;
import com.bratelio.zm.rugby.utils.RewardVideo;
import com.bratelio.zm.rugby.utils.ScreenHeightUtil;
import com.bratelio.zm.rugby.utils.X5WebView;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class GameActivity extends Activity {
    private static final String BRIDGE_PACKAGE_PREFIX = "com.bratelio.zm.";
    /**
     * Set in onCreate and read by the static executeJsCallback; it refers to the view of the most
     * recently created GameActivity.
     */
    private static X5WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseSdkUtil.init(this);
        HideBarHandler.hideSystemBar(this);
        this.setContentView(R.layout.gameactivity_layout);
        webView = findViewById(R.id.game_content);
        // Colour 0 is fully transparent ARGB, so the view paints no opaque background behind the
        // page.
        webView.setBackgroundColor(0);
        webView.loadUrl("file:///android_asset/game/index.html");
        webView.addJavascriptInterface(this, "JavaCode");
        // Stores this activity for ad display and starts preloading the first rewarded ad.
        RewardVideo.init(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Returning true consumes the back key, so the default finish of the activity does not
            // happen.
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @JavascriptInterface
    public void executeJava(final int callbackId, final String className, final String methodName, final String jsonStr) {
        // JavascriptInterface methods are called on a WebView background thread; posting to the UI
        // thread lets the target method touch views and the WebView.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (className == null || !className.startsWith(BRIDGE_PACKAGE_PREFIX)) {
                        Log.e("callmethod", "class not allowed: " + className);
                        return;
                    }
                    Class<?> cls = Class.forName(className);
                    // Only a public method taking exactly (int, String) matches; for example
                    // className com.bratelio.zm.rugby.utils.RewardVideo with methodName showAd
                    // resolves RewardVideo.showAd(int, String).
                    Method method = cls.getMethod(methodName, Integer.TYPE, String.class);
                    // The call below passes null as the receiver, so instance methods are refused
                    // here.
                    if (!Modifier.isStatic(method.getModifiers())) {
                        Log.e("callmethod", "method not static: " + methodName);
                        return;
                    }
                    method.invoke(null, callbackId, jsonStr);
                } catch (Exception e) {
                    // Any lookup failure, or an exception thrown by the target, is only logged,
                    // and no callback reaches the page.
                    Log.e("callmethod", e.toString());
                }
            }
        });
    }

    public static void executeJsCallback(int callbackId, JSONObject data) {
        // With callbackId 3 and data {"isSuc":true} this loads
        // javascript:zm.native.Android.doCallBack(3,'{"isSuc":true}'), so the JSON arrives in
        // script as a string argument.
        String url = "javascript:zm.native.Android.doCallBack(" + callbackId + ",'" + data.toString() + "')";
        webView.loadUrl(url);
    }

    @JavascriptInterface
    public String getSystemInfoSync() {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // Pixels are converted to density-independent units and rounded to nearest: 1080 px at
        // density 2.75 gives 392.7 + 0.5, truncated to 393.
        int screenWidth = (int) (dm.widthPixels / dm.density + 0.5);
        // Height comes from the real display size, unlike the width, which comes from display
        // metrics.
        int screenHeight = (int) (ScreenHeightUtil.getScreenRealHeight(this) / dm.density + 0.5);
        JSONObject result = new JSONObject();
        try {
            result.put("brand", Build.BRAND);
            result.put("model", Build.MODEL);
            result.put("pixelRatio", dm.density);
            result.put("screenWidth", screenWidth);
            result.put("screenHeight", screenHeight);
            // Window size is reported equal to screen size.
            result.put("windowWidth", screenWidth);
            result.put("windowHeight", screenHeight);
            result.put("system", "Android " + Build.VERSION.RELEASE);
            result.put("platform", "android");
        } catch (Exception e) {
        }
        return result.toString();
    }

    @JavascriptInterface
    public String getNetWorkType() {

        return InternetUtil.getNetworkState(this.getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseSdkUtil.onPause();
        // Tells the page it went to the background; onResume sends the matching appDidShow.
        webView.loadUrl("javascript:wx.appDidHide()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseSdkUtil.onResume();
        webView.loadUrl("javascript:wx.appDidShow()");
    }
}
