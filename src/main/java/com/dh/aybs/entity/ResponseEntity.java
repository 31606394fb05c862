package com.dh.aybs.entity;

/**
 * 接口返回结构：result 为结果码（SUCCESS 等），datalist 为数据
 */
public class ResponseEntity<T> {
    private String result;
    private T datalist;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public T getDatalist() {
        return datalist;
    }

    public void setDatalist(T datalist) {
        this.datalist = datalist;
    }
}
