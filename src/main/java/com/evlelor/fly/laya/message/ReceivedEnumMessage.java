/*
 * Incoming command from the JS side, pairing a NativeCommand with its JSON params while holding
 * the related data object only weakly through WeakHolder.
 */
package com.evlelor.fly.laya.message;

import com.evlelor.fly.laya.constant.NativeCommand;

import org.json.JSONObject;

public class ReceivedEnumMessage extends WeakHolder {
    private JSONObject params;

    public NativeCommand callEnum;

    /**
     * params is stored as given, so getParams can return null.
     */
    public ReceivedEnumMessage(Object data, NativeCommand callEnum, JSONObject params) {
        super(data);
        this.callEnum = callEnum;
        this.params = params;
    }

    public JSONObject getParams() {
        return this.params;
    }

    @Override
    public String toString() {
        return "LayaReceive{" +
                "callEnum=" + callEnum +
                ", params='" + params + '\'' +
                '}';
    }
}
