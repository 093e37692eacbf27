package com.evlelor.fly.laya.constant;

/**
 * Status codes sent to the engine in a noticeFlyLaya status notice.
 */
public enum LayaEvent {
    onStop(1),
    onResume(2),
    splashVideoEnd(3);

    private int code;

    LayaEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
