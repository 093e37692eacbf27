/*
 * Incoming bridge message tagged with a BridgeMessage. The constructor pulls msgid, plus the
 * nested data object with its module and subModule, out of params, and the related data object is
 * held weakly through WeakHolder.
 */
package com.evlelor.fly.laya.message;

import android.util.Log;

import com.evlelor.fly.laya.constant.BridgeMessage;

import org.json.JSONObject;

public class ReceivedMessage extends WeakHolder {

    private JSONObject params;
    private JSONObject data;
    private String msgId;
    private String module;
    private String subModule;

    public BridgeMessage callEnum;

    public ReceivedMessage(Object data, BridgeMessage callEnum, JSONObject params) {
        super(data);
        this.callEnum = callEnum;
        this.params = params;
        // params must be non-null and contain a "data" object, because optJSONObject returns null
        // when it is missing and the next lines dereference it. Missing string keys give "".
        Log.d("FlyLayaReceive", params.toString());
        msgId       = params.optString("msgid");
        this.data   = params.optJSONObject("data");
        module      = this.data.optString("module");
        subModule   = this.data.optString("subModule");

    }

    public JSONObject getParams() {
        return this.params;
    }

    public String getMsgId() {
        return this.msgId;
    }

    @Override
    public String toString() {
        return "LayaReceive{" +
                "callEnum=" + callEnum +
                ", params='" + params + '\'' +
                '}';
    }
}
