/*
 * Process-wide holder that creates the ZPrinterManager on first use; creating it fills the static
 * ZPrinterManager.workThread, so that field is usable only after getPrinterManager or
 * bindingZService has run.
 */
package com.dh.aybs.print.service;

import android.content.Context;

public class StartZPService {
    private static final StartZPService INSTANCE = new StartZPService();
    private ZPrinterManager mPrinterManager;

    public static StartZPService getInstance() {
        return INSTANCE;
    }

    /**
     * 取打印管理器（需要时创建），之后 ZPrinterManager.workThread 可直接使用
     */
    public synchronized ZPrinterManager getPrinterManager() {
        if (mPrinterManager == null) {
            mPrinterManager = new ZPrinterManager();
        }
        return mPrinterManager;
    }

    /**
     * True once a manager exists; nothing resets it.
     */
    public synchronized boolean isBindService() {
        return mPrinterManager != null;
    }

    /**
     * The context is not used; the call only makes sure the manager exists.
     */
    public void bindingZService(Context context) {
        getPrinterManager();
    }
}
