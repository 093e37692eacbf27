/*
 * Sends JSON POST requests through the shared API and reports the string response to a
 * RequestCallback. The optional params object becomes a string map passed as the request's header
 * argument. The body is converted from org.json to a Gson tree, and the call is subscribed on the
 * RxJava io scheduler.
 */
package com.evlelor.fly.util;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.google.gson.JsonObject;
import com.evlelor.fly.core.common.error.ErrorConverter;
import com.evlelor.fly.core.http.ApiFactory;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class RequestUtils {

    public static void postRequest(String url, JSONObject bodyJson, RequestCallback callback) {
        postRequest(url, null, bodyJson, callback);
    }

    /**
     * A null bodyJson throws on the calling thread before any request is made. No observeOn is
     * applied, so the callback methods run on a background scheduler thread, not the main thread.
     */
    public static void postRequest(String url, JSONObject paramsJson, JSONObject bodyJson, RequestCallback callback) {
        HashMap<String, String> header = toParamMap(paramsJson);
        JsonObject body = GsonUtils.fromJson(bodyJson.toString(), JsonObject.class);
        ApiFactory.getApi().postJson(url, header, body)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(String result) {
                        callback.onSuccess(result);
                        LogUtils.d("----post nNext :" + result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The raw Throwable is turned into an ErrorInfo by ErrorConverter before
                        // the caller sees it.
                        callback.onError(ErrorConverter.convert(e));
                        LogUtils.d("----post onError:" + e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Each value is stored in string form through optString, e.g. {"page":2} gives "page" -> "2".
     * A null params object gives an empty map.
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
