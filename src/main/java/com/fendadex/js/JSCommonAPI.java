/*
 * Passes calls from the H5 page to native code. Most methods parse a JSON string with org.json and
 * forward it, tagged with a NativeCommand, through callVipthinkCourseAction inherited from
 * LayaBridge. flyMsgLaya instead forwards an already parsed object through callFlyLayaAction, and
 * log only writes to the native logs. When a string fails to parse, its stack trace is printed
 * and, except in getLaunchParam, nothing is sent. The class keeps no state between calls.
 */
package com.fendadex.js;

import android.util.Log;

import com.google.gson.JsonObject;
import com.evlelor.fly.logging.LogUtil;
import com.evlelor.fly.laya.LayaBridge;
import com.evlelor.fly.laya.constant.NativeCommand;
import com.evlelor.fly.util.JsonUtils;
import com.evlelor.fly.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类封装JS接口
 */
public class JSCommonAPI extends LayaBridge {
    /**
     * Holds the same text as the getLaunchParam method name.
     */
    public static final String GET_LAUNCH_PARAM = "getLaunchParam";

    /**
     * Has no body, as the class holds no resources of its own to release.
     */
    @Override
    public void destory() {

    }


    @Deprecated
    public void log(String parameters) {
        JsonObject jsonObject = JsonUtils.parseJsonObject(parameters);
        // Any string that contains videoTime after its first character returns here, before either
        // log call below.
        if (parameters.indexOf("videoTime") > 0){
           return;
        }
        // The level picks the native log call and is compared without case, so LOG matches log;
        // any other level skips this chain but still reaches the Logger line below.
        String level = JsonUtils.getJsonString(jsonObject,"level");
        if(level.equalsIgnoreCase("log")){
            LogUtil.infoNative(String.format("收到来自h5 的事件，事件数据：%s",parameters));
        }else  if(level.equalsIgnoreCase("debug")){
            LogUtil.debugNative(String.format("收到来自h5 的事件，事件数据：%s",parameters));
        }else  if(level.equalsIgnoreCase("error")){
            LogUtil.error(String.format("收到来自h5 的事件，事件数据：%s",parameters));
        }
        Logger.infoFormat("js.log.rec---> %s params: %s", level, parameters);
    }

    public void flyMsgLaya(JSONObject lParam) {
        // Null becomes an empty object, so toString and callFlyLayaAction are never handed null.
        lParam = lParam == null ? new JSONObject() : lParam;
        Log.d("flyMsgLaya", lParam.toString());
        callFlyLayaAction(lParam);
    }


    public void getLaunchParam(String lParam) {
        // If parsing fails, obj stays null and the command is still sent with a null payload,
        // while the other methods skip the call.
        JSONObject obj = null;
        try {
            obj = new JSONObject(lParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callVipthinkCourseAction(NativeCommand.getLaunchParam, obj);
    }

    public void goBack(String lParam) {
    }

    public void updateLessonStatus(String lParam) {
        try {
            // The JSONObject constructor throws before callVipthinkCourseAction runs, so malformed
            // input only prints a stack trace and sends nothing.
            callVipthinkCourseAction(NativeCommand.updateLessonStatus, new JSONObject(lParam));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void playSound(String lParam) {
        try {
            callVipthinkCourseAction(NativeCommand.playSound, new JSONObject(lParam));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void mate(String lParam) {
        try {
            callVipthinkCourseAction(NativeCommand.meta, new JSONObject(lParam));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void msgHtml(String lParam) {
        try {
            callVipthinkCourseAction(NativeCommand.msgHtml, new JSONObject(lParam));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void stopMusic(String lParam) {
        try {
            callVipthinkCourseAction(NativeCommand.stopMusic, new JSONObject(lParam));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void soundRecording(String lParam) {
        try {
            callVipthinkCourseAction(NativeCommand.stopMusic, new JSONObject(lParam));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void noticeNative(String lParam) {
        try {
            callVipthinkCourseAction(NativeCommand.noticeNative, new JSONObject(lParam));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void dismissLoadingView(){
        // Takes nothing from the page, so an empty object is sent as the payload.
        callVipthinkCourseAction(NativeCommand.dismissLoadingView,new JSONObject());
    }

    public void callLaya(String params){
        try {
            callVipthinkCourseAction(NativeCommand.callLaya,new JSONObject(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 完成和底座层关卡配置之间的信息同步
     */

    public void sendCourseLevelConfigToNative(String params){
        try {
            callVipthinkCourseAction(NativeCommand.sendCourseLevelConfigToNative,new JSONObject(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将课程状态同步给底座层
     */
    public void sendCourseStateToNative(String params){
        try {
            callVipthinkCourseAction(NativeCommand.sendCourseStateToNative,new JSONObject(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 忽略参数，发送停止音乐指令
     */
    public void stopSound(String params){
        // The string is never parsed, so even malformed input sends the stop command.
        callVipthinkCourseAction(NativeCommand.stopMusic,new JSONObject());
    }

    /**
     * 创建文件夹
     */
    public void createFolder(String path,String fullPath){
        // The object is built here rather than parsed, so there is no bad-input path; on Android a
        // null path or fullPath leaves that key out.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("path",path);
            jsonObject.put("fullPath",fullPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent even if a put above throws, carrying whatever keys were added by then.
        callVipthinkCourseAction(NativeCommand.createFolder,jsonObject);
    }
}
