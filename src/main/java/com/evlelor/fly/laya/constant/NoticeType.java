/*
 * Kinds of notice with their string names, resolved from a string by getEnum.
 */
package com.evlelor.fly.laya.constant;

public enum NoticeType {
    nomal("nomal"),
    interactiveClass("interactiveClass"),//互动课
    /**
     * The string starts with a capital L while the constant does not; getEnum matches the string
     * exactly, so "littlePeaPK" yields unknownEnum.
     */
    littlePeaPK("LittlePeaPK"),//小豌豆闯关
    video("video"),//视频
    captureScreenComplete("captureScreenComplete"),
    sEvaluation("sEvaluation"),//评测

    unknownEnum("unknownEnum");

    private String name;

    NoticeType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static NoticeType getEnum(String name) {
        for (NoticeType value : NoticeType.values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return unknownEnum;
    }
}
