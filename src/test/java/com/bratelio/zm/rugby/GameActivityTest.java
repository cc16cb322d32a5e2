package com.bratelio.zm.rugby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.bratelio.zm.rugby.utils.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void start() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof APPAplication);
        X5WebView x5 = (X5WebView) activity.findViewById(R.id.game_content);
        WebView web = (WebView) x5.getView();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:wx.appDidShow"));
        assertSame(activity, shadowOf(web).getJavascriptInterface("JavaCode"));
    }
}
