/*
 * Supplies the loading widget library with its loading view: a white box with a spinner in the
 * centre.
 */
package com.dh.aybs.util;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dyhdyh.widget.loading.factory.LoadingFactory;

/**
 * 页面加载时盖在内容上的 loading 视图
 */
public class CustomLoadingFactory implements LoadingFactory {

    @Override
    public View onCreateView(ViewGroup parent) {
        FrameLayout box = new FrameLayout(parent.getContext());
        box.setBackgroundColor(Color.WHITE);
        // Clickable, so taps land on the box and do not reach the content beneath it while
        // loading.
        box.setClickable(true);
        ProgressBar progressBar = new ProgressBar(parent.getContext());
        // WRAP_CONTENT with CENTER gravity keeps the spinner at its natural size in the middle of
        // the box.
        box.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return box;
    }
}
