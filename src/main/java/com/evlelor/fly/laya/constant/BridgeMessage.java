/*
 * Names the messages exchanged with the H5 and Laya side. Most requests have a matching ...Result
 * constant for the reply, and getEnum turns an incoming wire string into a constant, with
 * unknownEnum for anything unmatched.
 */
package com.evlelor.fly.laya.constant;

public enum BridgeMessage {
    //h5交互
    FLY_MSG_LAYA("flyMsgLaya"),
    action_shutdown_h5_ui("action_shutdown_h5_ui"),
    action_shutdown_h5_ui_success("action_shutdown_h5_ui_success"),
    setServerInfo("setServerInfo"),
    //文件下载删除
    getDownloadsSize("getDownloadsSize"),
    download("download"),
    downloadResult("downloadResult"),
    //跨端
    cross("cross"),
    crossResult("crossResult"),
    //课程信息
    course("course"),
    courseResult("courseResult"),
    /**
     * The wire string differs from the constant name here, as it does for eventNetworkError and
     * actionPagePrepared, so incoming strings must be resolved through getEnum rather than
     * valueOf.
     */
    actionLog("action_log"),
    eventNetworkError("event_network_error"),
    requestData("requestData"),

    //课程信息回调
    responseData("responseData"),
    initH5("initH5"),
    initH5Result("initH5Result"),
    actionPagePrepared("action_page_prepared"),
    //本结数据
    getLocalData("getLocalData"),
    getLocalDataResult("getLocalDataResult"),

    requestOpenView("requestOpenView"),
    requestOpenViewResult("requestOpenViewResult"),
    //本地数据存储
    setLocalData("setLocalData"),
    setLocalDataResult("setLocalDataResult"),
    //微信
    wechat("wechat"),
    soundRecording("soundRecording"),
    soundRecordingResult("soundRecordingResult"),
    //上传
    upload("upload"),
    uploadResult("uploadResult"),
    noticeFlyLaya("noticeFlyLaya"),
    //视频播放
    media("media"),
    mediaResult("mediaResult"),
    //重新加载H5
    reload("reload"),
    //社交分享接口
    share("share"),
    shareResult("shareResult"),
    //支付
    pay("pay"),
    payResult("payResult"),
    //客服
    customer("customer"),
    customerResult("customerResult"),
    //存储
    storage("storage"),
    storageResult("storageResult"),
    //hello
    hello("hello"),
    helloResult("helloResult"),
    image("image"),
    imageResult("imageResult"),
    clipboard("clipboard"),
    clipboardResult("clipboardResult"),
    mate("mate"),
    mateResult("mateResult"),
    eventTrack("eventTrack"),
    eventTrackResult("eventTrackResult"),
    startCourseTrack("startCourseTrack"),
    startCourseTrackResult("startCourseTrackResult"),
    clearCourseTrack("clearCourseTrack"),
    clearCourseTrackResult("clearCourseTrackResult"),
    //webView
    openWebView("openWebView"),
    openWebViewResult("openWebViewResult"),

    unknownEnum("unknownEnum");

    /**
     * Holds the wire string; it is public and settable, and getEnum reads it on every call, so
     * changing it changes what that constant matches.
     */
    public String name;

    BridgeMessage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Linear, case-sensitive match on the wire string. A null argument matches none of the literal
     * names and returns unknownEnum, as does an unknown string such as "Download".
     */
    public static BridgeMessage getEnum(String name) {
        for (BridgeMessage value : BridgeMessage.values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return unknownEnum;
    }
}
