/*
 * Carries a Bluetooth device's name and address. It is Serializable so that SettingBTActivity can
 * read it as a serializable intent extra.
 */
package com.dh.aybs.print.bean;

import java.io.Serializable;

public class BluetoothInfoBean implements Serializable {
    /**
     * A fixed version keeps serialized beans readable across changes to the class.
     */
    private static final long serialVersionUID = 1L;
    private String name;
    private String address;
    // 1: ZP打印机
    private int result;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
