package com.dh.aybs.entity;

import com.alibaba.fastjson.JSON;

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

    /** Whether a reply body is a JSON object with a result; an error page, say, is not. */
    public static boolean hasResult(String body) {
        return JSON.isValidObject(body) && JSON.parseObject(body).get("result") != null;
    }
}
