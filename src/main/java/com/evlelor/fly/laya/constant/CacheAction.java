package com.evlelor.fly.laya.constant;

/**
 * Codes start at 1; the field is named type, but the accessors say code.
 */
public enum CacheAction {

    PathsSize(1),
    ClearCache(2),
    DeviceSize(3);

    private int type;

    CacheAction(int code) {
        this.type = code;
    }

    public int getCode() {
        return type;
    }

    public void setCode(int code) {
        this.type = code;
    }
}
