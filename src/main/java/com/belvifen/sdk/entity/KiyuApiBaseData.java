/*
 * BasePay treats a call as succeeded only when success is true and code matches the expected
 * value.
 */
package com.belvifen.sdk.entity;

/**
 * API基本返回值
 */
public class KiyuApiBaseData {

    /**
     * 信息代碼
     */
    public String code;

    /**
     * 信息代碼說明
     */
    public String message;

    /**
     * JSON
     */
    public String result;

    /**
     * data
     */
    public String jsonDataString;

    public boolean success = false;
}
