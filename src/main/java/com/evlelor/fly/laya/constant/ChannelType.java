/*
 * Lists distribution channels by their channel-name strings and resolves an incoming name to one
 * of them.
 */
package com.evlelor.fly.laya.constant;

public enum ChannelType {
    //华为
    HUAWEI("HUAWEI"),
    //oppo
    OPPO("OPPO"),
    //vivo
    VIVO("VIVO"),
    //小米
    XIAOMI("XIAOMI"),
    //联想
    Lenovo("Lenovo"),
    //酷派
    KUPAI("KUPAI"),
    //魅族
    MEIZU("MEIZU"),
    //应用宝
    YINGYONGBAO("YINGYONGBAO"),
    //360
    C_360("360"),
    //九游
    C_9YOU("9YOU"),
    //官方
    GUANFANGBAN("GUANFANGBAN");

    public String name;

    ChannelType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Unmatched names fall back to GUANFANGBAN, so a lookup never yields an unknown marker; "360"
     * matches C_360 by its string, not by its constant name.
     */
    public static ChannelType getEnum(String name) {
        for (ChannelType value : values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return GUANFANGBAN;
    }

}
