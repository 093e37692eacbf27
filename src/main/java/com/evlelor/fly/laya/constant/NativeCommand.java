/*
 * Names the commands passed between native code and Laya, each carrying its string name;
 * CourseFlowController sends its page commands as callLaya.
 */
package com.evlelor.fly.laya.constant;

public enum NativeCommand {
    launchInit("launchInit"),
    getLaunchParam("getLaunchParam"),
    reset("reset"),
    meta("meta"),
    hideSplash("hideSplash"),
    sendCourseLevelConfigToNative("sendCourseLevelConfigToNative"),
    stopMusic("stopMusic"),
    playSound("playSound"),
    noticeNative("noticeNative"),
    stopSound("stopSound"),
    //sendCourseStateToNative
    sendCourseStateToNative("sendCourseStateToNative"),
    updateLessonStatus("updateLessonStatus"),
    msgHtml("msgHtml"),
    dismissLoadingView("dismissLoadingView"),
    callLaya("callLaya"),
    createFolder("createFolder"),
    unknownEnum("unknownEnum");

    private String name;

    NativeCommand(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Exact string match over all constants; an unrecognized name returns unknownEnum, so callers
     * test for that constant rather than for null.
     */
    public static NativeCommand getEnum(String name) {
        for (NativeCommand value : NativeCommand.values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return unknownEnum;
    }
}
