package com.evlelor.fly.bean;

/**
 * Result of a WeChat login: 0 ok, 1 denied, 2 cancelled or not installed, 3 other.
 */
public class WechatLoginResult {
    private int resultCode;
    private String authCode;
    private String resultMsg;

    public WechatLoginResult(int resultCode, String authCode, String resultMsg) {
        this.resultCode = resultCode;
        this.authCode = authCode;
        this.resultMsg = resultMsg;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }
}
