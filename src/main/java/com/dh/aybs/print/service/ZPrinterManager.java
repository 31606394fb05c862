/*
 * Holds the one WorkThread in a static field, created by the first constructor call and kept by
 * later ones.
 */
package com.dh.aybs.print.service;

public class ZPrinterManager {
    public static WorkThread workThread;

    ZPrinterManager() {
        synchronized (ZPrinterManager.class) {
            if (workThread == null) {
                workThread = new WorkThread();
            }
        }
    }
}
