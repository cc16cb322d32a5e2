/*
 * Checks GameActivity's reward-ad flow against an ad loader that answers on the main thread. The
 * ad preloaded at start is spent by one show, and a second show before the next preload arrives
 * fails with a toast. forceShow loads and shows at once, and a show into a finishing activity
 * answers false. Each answer is read as the last URL loaded into the game's WebView.
 */
package com.bratelio.zm.rugby.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.bratelio.zm.rugby.GameActivity;
import com.bratelio.zm.rugby.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {
    private GameActivity activity;
    private WebView web;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        web = (WebView) ((X5WebView) activity.findViewById(R.id.game_content)).getView();
        // The ad preloaded by GameActivity arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String answer() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void shownAdIsReplacedByPreloadAndForceShowLoadsAnother() {
        RewardVideo.showAd(5, "{}");
        // Only the ad plays; the next preload has not arrived yet.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("javascript:zm.native.Android.doCallBack(5,'{\"isSuc\":true}')", shadowOf(web).getLastLoadedUrl());

        RewardVideo.showAd(6, "{}");
        // Without forceShow, a show with no loaded ad raises a toast.
        assertEquals("广告加载失败！", ShadowToast.getTextOfLatestToast());

        RewardVideo.showAd(7, "{\"forceShow\":true}");
        // forceShow starts a fresh load, so idling the looper delivers that ad and the answer for
        // id 7.
        assertEquals("javascript:zm.native.Android.doCallBack(7,'{\"isSuc\":true}')", answer());

        RewardVideo.showAd(8, "{}");
        // By now the preload that follows the earlier show has arrived, so a plain show succeeds.
        assertEquals("javascript:zm.native.Android.doCallBack(8,'{\"isSuc\":true}')", answer());
    }

    @Test
    public void adShownIntoFinishingActivityFails() {
        RewardVideo.showAd(8, "{}");
        // The activity finishes before the posted show runs, so the answer for id 8 is false.
        activity.finish();
        assertEquals("javascript:zm.native.Android.doCallBack(8,'{\"isSuc\":false}')", answer());
    }
}
