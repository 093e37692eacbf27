package com.evlelor.fly.util;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JsonUtils {

    /**
     * Never returns null. A null object, a rejected key, a missing key, a JSON null, or a value
     * that is no single primitive, such as a nested object or an array of other than one element,
     * all give "". Numbers come back in string form, e.g. 3 gives "3".
     */
    public static String getJsonString(JsonObject object, String key) {
        String res = "";
        if (object == null || StringUtils.isEmpty(key)) {
            return res;
        }

        JsonElement jsonElement = object.get(key);
        if (jsonElement == null || jsonElement.isJsonNull()) {
            return res;
        }
        try {
            res = jsonElement.getAsString();
        } catch (UnsupportedOperationException | IllegalStateException e) {
        }
        return res;
    }

    /**
     * Never returns null. Rejected input and parse failures both give an empty JsonObject, so
     * callers cannot tell malformed JSON from empty JSON.
     */
    public static JsonObject parseJsonObject(String json) {
        if (StringUtils.isEmpty(json)) {
            return new JsonObject();
        }

        JsonObject result;
        try {
            result = GsonUtils.getGson().fromJson(json, JsonObject.class);
        } catch (Exception e) {
            result = null;
        }

        return (result != null) ? result : new JsonObject();
    }
}
