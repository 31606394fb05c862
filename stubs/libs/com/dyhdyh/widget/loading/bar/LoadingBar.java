// Stand-in for the LoadingBar library (dyhdyh): overlays a factory-built loading view on a ViewGroup.
package com.dyhdyh.widget.loading.bar;

import android.view.View;
import android.view.ViewGroup;

import com.dyhdyh.widget.loading.factory.LoadingFactory;

public class LoadingBar {
    private static final String TAG = "LoadingBar";

    private final View parent;
    private final LoadingFactory factory;

    private LoadingBar(View parent, LoadingFactory factory) {
        this.parent = parent;
        this.factory = factory;
    }

    public static LoadingBar make(View parent, LoadingFactory factory) {
        return new LoadingBar(parent, factory);
    }

    public void show() {
        // A parent that is not a ViewGroup shows nothing in this stub; the library instead looks
        // up the view tree for a suitable parent, as Snackbar does.
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) parent;
        View view = factory.onCreateView(group);
        view.setTag(TAG);
        group.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void cancel(View parent) {
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) parent;
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            if (TAG.equals(group.getChildAt(i).getTag())) {
                group.removeViewAt(i);
            }
        }
    }
}
