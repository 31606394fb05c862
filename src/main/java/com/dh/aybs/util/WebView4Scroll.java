/*
 * A WebView subclass that only passes the code and layout constructors through, adding no
 * behaviour of its own.
 */
package com.dh.aybs.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 页面容器使用的 WebView
 */
public class WebView4Scroll extends WebView {

    public WebView4Scroll(Context context) {
        super(context);
    }

    public WebView4Scroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
