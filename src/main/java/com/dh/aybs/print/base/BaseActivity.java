package com.dh.aybs.print.base;

/**
 * Base of the screens that print. init() sets up the view (the saved printer is reconnected) and
 * the data (print parameters, Bluetooth on); the screen calls it from onCreate.
 */
public abstract class BaseActivity extends com.dh.aybs.BaseActivity {

    public abstract void initView();

    public abstract void initData();

    protected void init() {
        initView();
        initData();
    }
}
