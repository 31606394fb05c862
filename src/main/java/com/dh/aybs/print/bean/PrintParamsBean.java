/*
 * Holds fixed label settings; no setters exist, so every instance keeps these defaults.
 */
package com.dh.aybs.print.bean;

/**
 * 标签参数：76x130 mm，203 dpi（8 点/mm）
 */
public class PrintParamsBean {
    /**
     * 76 mm times 8 dots gives 608; 130 mm gives 1040.
     */
    private int pageWidth = 608;
    private int pageHeight = 1040;
    // CPCL CONTRAST 0-3
    private int density = 1;
    // CPCL SPEED 0-5
    private int speed = 3;

    public int getPageWidth() {
        return pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public int getDensity() {
        return density;
    }

    public int getSpeed() {
        return speed;
    }
}
