package com.evlelor.fly.bean;

/**
 * Result of a WeChat payment: 1 ok, 2 cancelled or failed.
 */
public class WechatPayResult {
    private int resultCode;
    private String resultMsg;

    public WechatPayResult(int resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }
}
