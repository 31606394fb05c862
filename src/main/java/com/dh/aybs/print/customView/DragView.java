/*
 * A plain View that adds no drawing or touch handling of its own; it only passes the three
 * standard constructors through, so it can be created in code or inflated from a layout.
 */
package com.dh.aybs.print.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DragView extends View {
    public DragView(Context context) {
        super(context);
    }

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
