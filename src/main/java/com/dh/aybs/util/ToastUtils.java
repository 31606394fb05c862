/*
 * Shows a short toast from any thread by posting it to the main looper.
 */
package com.dh.aybs.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    //可在任意线程调用，提示在主线程显示
    public static void showShortToast(final Context context, final String text) {
        // The toast is created on the main thread after that thread's current work finishes, not
        // during this call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
