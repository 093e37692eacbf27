/*
 * Builds one message for the Laya JS side: start from a create factory, optionally set a msgid and
 * add data properties through the chained setters, then call send, which logs the message and
 * hands its Gson JSON form to LayaBridge.nativeCallJSB64. The JSON carries the instance fields
 * action, msgid and data; TAG is static, and Gson does not serialize static fields.
 */
package com.evlelor.fly.laya.communicator;

import android.util.Log;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evlelor.fly.logging.LogUtil;
import com.evlelor.fly.laya.LayaBridge;
import com.evlelor.fly.laya.constant.BridgeMessage;

import org.json.JSONArray;

public class FlyLayaCommunicator {

    private static final String TAG = "H5Message";

    public static FlyLayaCommunicator create() {
        return new FlyLayaCommunicator();
    }

    public static FlyLayaCommunicator create(String action) {
        FlyLayaCommunicator h5Message = create();
        h5Message.setAction(action);
        return h5Message;
    }

    public static FlyLayaCommunicator create(BridgeMessage message) {
        FlyLayaCommunicator h5Message = create();
        h5Message.setAction(message.getName());
        return h5Message;
    }

    private String action;
    /**
     * Defaults to an empty string, so a message sent without setMsgid still has a non-null id.
     */
    private String msgid = "";
    private JsonObject data;

    private FlyLayaCommunicator(){
    }

    public String getAction() {
        return action;
    }

    public FlyLayaCommunicator setAction(String action) {
        this.action = action;
        return this;
    }

    public String getMsgid() {
        return msgid;
    }

    public FlyLayaCommunicator setMsgid(String msgid) {
        this.msgid = msgid;
        return this;
    }

    /**
     * Creates the data object on first use, so every addDataProperty call has a target. A message
     * that never adds data keeps data null, and toString prints null for it.
     */
    public JsonObject getData() {
        if (data == null) {
            this.data = new JsonObject();
        }
        return data;
    }

    public FlyLayaCommunicator addDataProperty(String property, String value) {
        getData().addProperty(property, value);
        return this;
    }

    public FlyLayaCommunicator addDataProperty(String property, Number value) {
        getData().addProperty(property, value);
        return this;
    }

    public FlyLayaCommunicator addDataProperty(String property, JsonElement value) {
        getData().add(property, value);
        return this;
    }

    /**
     * org.json and Gson use separate tree types, so the array is converted by printing it to JSON
     * text and parsing that text back as a Gson array.
     */
    public FlyLayaCommunicator addDataProperty(String property, JSONArray value) {
        JsonParser jsonParser = new JsonParser();
        JsonArray jsonArray  = jsonParser.parse(value.toString()).getAsJsonArray();
        getData().add(property, jsonArray);
        return this;
    }

    /**
     * Catches any other type. The value's toString must be JSON object text, since getAsJsonObject
     * throws for arrays or primitives, and a null value is stored as JSON null. The overload is
     * chosen by static type, so a String argument goes to the String version instead.
     */
    public FlyLayaCommunicator addDataProperty(String property, Object value) {
        Log.d("addDataProperty: ", String.valueOf(value));
        if (value == null) {
            getData().add(property, null);
        } else {
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonObject = jsonParser.parse(value.toString()).getAsJsonObject();
            getData().add(property, jsonObject);
        }

        return this;
    }

    public FlyLayaCommunicator setSubModule(String value) {
        // The key inside data is fixed as "static_subModule".
        addDataProperty("static_subModule", value);
        return this;
    }

    public void send() {
        LogUtil.info(TAG, "send " + toString());
        LayaBridge.nativeCallJSB64(GsonUtils.getGson().toJson(this));
    }

    @NonNull
    @Override
    public String toString() {
        return "H5Message{" +
                "action='" + action + '\'' +
                ", msgid='" + msgid + '\'' +
                ", data=" + data +
                '}';
    }
}
