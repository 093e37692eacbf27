/*
 * Bridges native code and the Laya JavaScript runtime. Calls coming from JS become RxBus messages:
 * general actions are posted on the "flyMsgLaya" tag and course commands on "vipthinkCourse",
 * where CourseBridge listens. Traffic going out either runs JS through ConchJNI or answers through
 * ExportJavaFunction.CallBackToJS. The static jsEnable flag gates nativeCallJSB64 and is shared by
 * every subclass.
 */
package com.evlelor.fly.laya;

import android.util.Log;

import com.blankj.utilcode.util.EncodeUtils;
import com.google.gson.JsonObject;
import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.fly.laya.constant.BridgeMessage;
import com.evlelor.fly.laya.constant.NativeCommand;
import com.evlelor.fly.laya.message.ReceivedEnumMessage;
import com.evlelor.fly.laya.message.ReceivedMessage;
import com.evlelor.fly.logging.LogUtil;

import layaair.game.browser.ConchJNI;
import layaair.game.browser.ExportJavaFunction;

import org.json.JSONObject;

public abstract class LayaBridge {

    /**
     * JS callback name that dispatch uses for every reply.
     */
    public static final String DEFAULT_CALL_BACK = "callBack";
    private static boolean jsEnable;

    public void callBack() {
        dispatch(DEFAULT_CALL_BACK, new JsonObject());
    }

    protected void dispatch(String cmd, JsonObject data) {
        dispatch(getClass(), cmd, data);
    }

    /**
     * Wraps the payload as {"cmd": cmd, "data": data} and hands it to the JS callback named
     * callBack; the instance overload passes the subclass's Class as referrer.
     */
    public static void dispatch(Object referrer, String cmd, JsonObject data) {
        JsonObject obj = new JsonObject();
        obj.addProperty("cmd", cmd);
        obj.add("data", data);
        ExportJavaFunction.CallBackToJS(referrer, DEFAULT_CALL_BACK, obj.toString());
    }

    protected void callFlyLayaAction(JSONObject jsonObject) {

        Log.d("callFlyLayaAction", jsonObject.toString());
        // The action string picks the BridgeMessage enum, and listeners receive the whole JSON
        // alongside it.
        BridgeMessage bridgeMessage = BridgeMessage.getEnum(jsonObject.optString("action"));
        RxBus.getInstance().post(new ReceivedMessage(this, bridgeMessage, jsonObject), "flyMsgLaya");
    }

    protected void callVipthinkCourseAction(NativeCommand nativeCommand, JSONObject jsonObject) {

        // CourseBridge receives this message and records this bridge as the target for its
        // replies.
        RxBus.getInstance().post(new ReceivedEnumMessage(this, nativeCommand, jsonObject), "vipthinkCourse");
    }

    public abstract void destory();

    public static void setCallJSEnable(boolean enable) {
        // CourseBridge sets this to false on every course message, so later nativeCallJSB64 calls
        // are only logged until it is turned on again.
        jsEnable = enable;
    }

    public static void nativeCallJSB64(String jsonString) {

        String base64Command = null;
        if (jsEnable){

            LogUtil.infoNative(String.format("js.laya.send: %s", jsonString));
            // Base64 output contains only letters, digits, '+', '/' and '=', so it can sit inside
            // the single-quoted JS literal below without escaping.
            base64Command = new String(EncodeUtils.base64Encode(jsonString));
            ConchJNI.RunJS("karen.native.nativeCallJSB64('" + base64Command + "')");
        }else{
            LogUtil.warn(jsonString);
        }
    }

    public static void nativeNetCallJSB64(String store, String url) {

        // Unlike nativeCallJSB64 this ignores jsEnable; url is only logged, and store is what is
        // sent.
        LogUtil.infoNative(String.format("js.laya.send nativeNet: %s", url));
        String base64Command = new String(EncodeUtils.base64Encode(store));
        ConchJNI.RunJS("karen.native.nativeCallJSB64('" + base64Command + "')");
    }

    public static void nativeCallJSActionCommon(String action)
    {
        JsonObject obj = new JsonObject();
        obj.addProperty("action",action);

        LayaBridge.nativeCallJSB64(obj.toString());
    }

    /**
     * 通知引擎屏幕大小变更
     */
    public static void setLayaSize(int width, int height) {
        String js = "Laya.stage.setScreenSize(" + width + ", " + height + ")";
        ConchJNI.RunJS(js);
    }

    /**
     * 加载指定的 URL，并刷新
     *
     * @param url 需要加载的新 URL 连接
     */
    public static void loadUrl(String url) {
        // Both scripts go to the engine in this order: the href is set first, so the forced reload
        // then loads the new address.
        ConchJNI.RunJS("window.location.setHref('" + escapeJsString(url) + "')");
        ConchJNI.RunJS("window.location.reload(true)");
    }

    /**
     * 加载指定的 URL, 不刷新
     *
     * @param url 需要加载的新 URL 连接
     */
    public static void setHref(String url) {
        ConchJNI.RunJS("window.location.setHref('" + escapeJsString(url) + "')");
    }

    public static void reload() {
        ConchJNI.RunJS("window.location.reload(true)");
    }

    // 转义后可安全放入单引号 JS 字符串
    private static String escapeJsString(String value) {
        // Backslashes are doubled first; doing that later would also double the backslashes added
        // for quotes and line breaks. Example: a'b becomes a\'b, and a null value becomes the text
        // null.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
}
