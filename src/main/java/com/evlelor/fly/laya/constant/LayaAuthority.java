package com.evlelor.fly.laya.constant;

/**
 * Permission codes sent to the engine in a noticeFlyLaya authority notice.
 */
public enum LayaAuthority {
    unknownEnum(0),
    storage(1),
    microphone(2),
    camera(3);

    private int code;

    LayaAuthority(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
