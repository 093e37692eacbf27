/*
 * Numbers the cache actions from 1 to 3; only the constant-to-code direction is provided.
 */
package com.evlelor.fly.laya.constant;

/**
 * Codes start at 1.
 */
public enum CacheAction {

    PathsSize(1),
    ClearCache(2),
    DeviceSize(3);

    private int code;

    CacheAction(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
