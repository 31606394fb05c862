/*
 * Calls the overridable absInit hook right after BaseActivity's onCreate, so subclasses can do
 * setup once base creation has finished.
 */
package com.dh.aybs.print.base;

import android.os.Bundle;
import android.view.View;

public abstract class AbsBaseActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AbsBaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       absInit();
    }



    protected  void absInit() {}
}
