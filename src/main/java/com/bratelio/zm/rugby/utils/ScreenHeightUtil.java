/*
 * Returns the full physical display height for the current orientation and detects tall screens.
 * getScreenRealHeight reads Display.getRealSize once per orientation and caches it. It falls back
 * to the display metrics height below API 17 or when no WindowManager is available.
 * isAllScreenDevice computes its answer once and memoises it.
 */
package com.bratelio.zm.rugby.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.WindowManager;

public class ScreenHeightUtil {

    /**
     * Two slots indexed by PORTRAIT and LANDSCAPE, filled lazily and never cleared.
     */
    @NonNull
    private static volatile Point[] mRealSizes = new Point[2];
    private static final int PORTRAIT = 0;
    private static final int LANDSCAPE = 1;
    private static volatile boolean mHasCheckAllScreen;
    private static volatile boolean mIsAllScreenDevice;

    /**
     * 获取屏幕的高度(当处于水平或垂直状态时,会跟随变化)
     */
    public static int getScreenRealHeight(@Nullable Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {//17
            return getScreenHeight(context);
        }
        int orientation = context.getResources().getConfiguration().orientation;
        // Any orientation other than portrait, including undefined, uses the landscape slot.
        orientation = orientation == Configuration.ORIENTATION_PORTRAIT ? PORTRAIT : LANDSCAPE;
        if (mRealSizes[orientation] == null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return getScreenHeight(context);
            }
            Display display = wm.getDefaultDisplay();
            Point outPoint = new Point();
            display.getRealSize(outPoint);
            mRealSizes[orientation] = outPoint;
        }
        // For a 1080x2340 display this returns 2340 in portrait and 1080 in landscape.
        return mRealSizes[orientation].y;
    }

    /**
     * 获取屏幕的高度
     */
    public static int getScreenHeight(@Nullable Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static synchronized boolean isAllScreenDevice(Context context) {
        if (mHasCheckAllScreen) {
            return mIsAllScreenDevice;
        }
        // Marked as checked before any test, so every exit path, including the API check below,
        // fixes the result for later calls.
        mHasCheckAllScreen = true;
        mIsAllScreenDevice = false;
        // 低于 API 21的，都不会是全面屏。。。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the cached answer stays false.
        if (windowManager != null) {
            Point point = new Point();
            Display display = windowManager.getDefaultDisplay();
            display.getRealSize(point);
            float width, height;
            // Sides are ordered so the ratio is always the long side over the short side, whatever
            // the rotation.
            if (point.x < point.y) {
                width = point.x;
                height = point.y;
            } else {
                width = point.y;
                height = point.x;
            }
            float ratio = height / width;
            // 1080x2160 gives 2.0 and counts as all-screen; 1080x1920 gives about 1.78 and does
            // not.
            if (ratio >= 1.97f) {
                mIsAllScreenDevice = true;
            }
        }

        return mIsAllScreenDevice;
    }
}
