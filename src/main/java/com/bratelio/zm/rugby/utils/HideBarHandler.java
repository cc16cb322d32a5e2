/*
 * Puts an activity's window into full screen: the window flag hides the status bar, and the decor
 * view flags hide both system bars and lay content out beneath them.
 */
package com.bratelio.zm.rugby.utils;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Immersive full screen for the game: the status and navigation bars are hidden.
 */
public class HideBarHandler {

    public static void hideSystemBar(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // IMMERSIVE_STICKY lets a swipe show the bars for a moment, after which they hide again by
        // themselves.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
