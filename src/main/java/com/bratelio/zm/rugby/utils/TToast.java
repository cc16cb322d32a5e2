package com.bratelio.zm.rugby.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Messages from the ad code: type 1 is for the player and shows as a Toast, type 0 (or any other) is debug
 * information and only goes to the log.
 */
public class TToast {
    private static final String TAG = "TToast";

    public static void show(int type, Context context, String message, int duration) {
        if (type == 1) {
            // duration goes to Toast as is, so it should be Toast.LENGTH_SHORT or
            // Toast.LENGTH_LONG.
            Toast.makeText(context, message, duration).show();
        } else {
            // Log does not accept a null message, so null is logged as the text "null".
            Log.d(TAG, String.valueOf(message));
        }
    }
}
