package com.bratelio.zm.rugby.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * The X5 web view that shows the H5 game; script and DOM storage are on so the page and the
 * JavaCode bridge run.
 */
public class X5WebView extends WebView {

    /**
     * This is the only constructor, so the view can be inflated from a layout but not built from a
     * context alone.
     */
    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // DOM storage gives the page localStorage and sessionStorage.
        settings.setDomStorageEnabled(true);
    }
}
