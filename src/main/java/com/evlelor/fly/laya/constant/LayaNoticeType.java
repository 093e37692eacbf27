package com.evlelor.fly.laya.constant;

/**
 * The "type" of a noticeFlyLaya message.
 */
public enum LayaNoticeType {
    status("status"),
    authority("authority");

    private String type;

    LayaNoticeType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
