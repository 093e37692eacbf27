package com.evlelor.fly.util;

import com.blankj.utilcode.util.l;
import com.blankj.utilcode.util.r;
import com.google.gson.JsonObject;
import com.evlelor.fly.core.common.error.ErrorConverter;
import com.evlelor.fly.core.http.ApiFactory;

import io.reactivex.a.b_2;
import io.reactivex.p;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class RequestUtils {

    public static void postRequest(String url, JSONObject bodyJson, RequestCallback callback) {
        // Sends an empty header map, not null.
        postRequest(url, null, bodyJson, callback);
    }

    /**
     * bodyJson must not be null, because its toString() is called unconditionally.
     */
    public static void postRequest(String url, JSONObject paramsJson, JSONObject bodyJson, RequestCallback callback) {
        HashMap<String, String> header = toParamMap(paramsJson);
        JsonObject body = l.a(bodyJson.toString(), JsonObject.class);
        ApiFactory.getApi().post(url, header, body)
                .b(new p<String>() {
                    @Override
                    public void a(b_2 disposable) {
                    }

                    @Override
                    public void a(String jsonObject) {
                        // The callback runs before the log line, so an exception in it skips the
                        // log.
                        callback.onSuccess(jsonObject);
                        r.a("----post nNext :" + jsonObject);
                    }

                    @Override
                    public void a(Throwable e) {
                        callback.onError(ErrorConverter.convert(e));
                        r.a("----post onError:" + e);
                    }

                    @Override
                    public void a() {
                    }
                });
    }

    /**
     * optString turns every value into a string, e.g. {"v":1} gives "v" mapped to "1".
     */
    private static HashMap<String, String> toParamMap(JSONObject paramsJson) {
        HashMap<String, String> headers = new HashMap<>();
        if (null != paramsJson) {
            for (Iterator<String> it = paramsJson.keys(); it.hasNext(); ) {
                String key = it.next();
                headers.put(key, paramsJson.optString(key));
            }
        }
        return headers;
    }

    public interface RequestCallback {
        void onSuccess(String result);

        void onError(ErrorConverter.ErrorInfo error);
    }
}
