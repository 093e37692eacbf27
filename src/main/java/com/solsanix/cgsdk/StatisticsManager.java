/*
 * Builds and posts statistics events. Each report method reads channel, deviceId, userId, regTime,
 * appId and network from SdkState. It wraps them with the caller's three model strings and a fixed
 * extra version tag into a JSON body, then posts it with HttpUtils to a path under
 * SdkState.getBaseUrl. Each post gets its own callback object built from the same URL and body.
 * setUserInfo fills the user fields these reports read, so it must run before user behavior
 * reports.
 */
package com.solsanix.cgsdk;

import android.util.Log;

import b.a.a.HttpUtils;
import b.b.a.DailyLaunchCallback;
import b.b.a.BehaviorCallback;
import b.b.a.PointCallback;
import b.b.a.SdkState;
import b.b.a.TimePointCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsManager {

    public static final String TAG = "StatisticsManager";

    /**
     * Only checks that channel and deviceId are non-empty and logs; it sets no state, so a failed
     * init does not block later reports.
     */
    public static void init() {
        Log.d(TAG, "init begin");
        String channel = SdkState.channel;
        String deviceId = SdkState.deviceId;
        if (channel == null || channel.isEmpty()) {
            Log.d(TAG, "init fail ,channel is null");
            return;
        }
        if (deviceId == null || deviceId.isEmpty()) {
            Log.d(TAG, "init fail ,deviceId is null");
            return;
        }

        Log.d(TAG, "init end");
    }

    /**
     * Unlike the behavior and device reports, this one sends time instead of regTime and carries
     * no user id check.
     */
    public static void reportTimePoint(String model1, String model2, String model3, int time) {
        Log.d(TAG, "reportTimePoint" + model1 + " " +  model2 + " " + model3 + " "  + time);
        String channel = SdkState.channel;
        String deviceId = SdkState.deviceId;
        String userId = SdkState.userId;
        String appId = SdkState.appId;
        String network = SdkState.getNetwork();

        JSONObject extra = new JSONObject();
        try{
            // Fixed version tag, nested under extra in the payload.
            extra.put("version", "3.0.1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject object = new JSONObject();
        try {
            // Null values, such as userId before setUserInfo, are dropped by JSONObject.put
            // instead of being sent as JSON null.
            object.put("channel",channel);
            object.put("deviceId",deviceId);
            object.put("userId",userId);
            object.put("model1",model1);
            object.put("model2",model2);
            object.put("model3",model3);
            object.put("extra",extra);
            object.put("time",time);
            object.put("appId",appId);
            object.put("network",network);

        } catch(JSONException e) {
            e.printStackTrace();
        }
        String strJson = object.toString();
        String baseUrl  =  SdkState.getBaseUrl();

        // For a base URL B the request goes to B/xfx/point/v1/saveTimePoint.
        String url =  baseUrl + "/xfx/point/v1/saveTimePoint";

        TimePointCallback cb = new TimePointCallback(url, strJson );
        // The callback is given the same URL and body that are posted.
        HttpUtils.post(url,  strJson, cb);
    }

    public static void reportUserBehavior(String model1, String model2, String model3) {
        Log.d(TAG, "reportUserBehavior" + model1 + " " +  model2 + " " + model3);

        String channel = SdkState.channel;
        String deviceId = SdkState.deviceId;
        String userId = SdkState.userId;
        String regTime = SdkState.regTime;
        String appId = SdkState.appId;
        String network = SdkState.getNetwork();

        // Behavior events need a user id, so nothing is posted without a prior setUserInfo call
        // with a non-empty id.
        if (userId == null || userId.isEmpty()) {
            Log.e(TAG, "_userId is null");
            return;
        }

        JSONObject extra = new JSONObject();
        try{
            extra.put("version", "3.0.1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject object = new JSONObject();
        try {
            object.put("channel",channel);
            object.put("deviceId",deviceId);
            object.put("userId",userId);
            object.put("model1",model1);
            object.put("model2",model2);
            object.put("model3",model3);
            object.put("extra",extra);
            object.put("regTime",regTime);
            object.put("appId",appId);
            object.put("network",network);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        String strJson = object.toString();

        String baseUrl  =  SdkState.getBaseUrl();
        String url =  baseUrl + "/xfx/point/v1/saveUserBehavior";
        BehaviorCallback cb = new BehaviorCallback(url, strJson );

        HttpUtils.post(url,  strJson, cb);
    }

    /**
     * Same payload as reportUserBehavior but with no user id check, so device events are sent even
     * before setUserInfo.
     */
    public static void reportDevicePoint(String model1, String model2, String model3) {
        Log.d(TAG, "reportDevicePoint" + model1 + " " +  model2 + " " + model3);

        String channel = SdkState.channel;
        String deviceId = SdkState.deviceId;
        String userId = SdkState.userId;
        String regTime = SdkState.regTime;
        String appId = SdkState.appId;
        String network = SdkState.getNetwork();

        JSONObject extra = new JSONObject();
        try{
            extra.put("version", "3.0.1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject object = new JSONObject();
        try {
            object.put("channel",channel);
            object.put("deviceId",deviceId);
            object.put("userId",userId);
            object.put("model1",model1);
            object.put("model2",model2);
            object.put("model3",model3);
            object.put("extra",extra);
            object.put("regTime",regTime);
            object.put("appId",appId);
            object.put("network",network);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        String strJson = object.toString();
        String baseUrl  =  SdkState.getBaseUrl();

        String url =  baseUrl + "/xfx/point/v1/saveDevicePoint";
        PointCallback cb = new PointCallback(url, strJson );

        HttpUtils.post(url,  strJson, cb);
    }

    /**
     * Posts the caller's string unchanged as the body; no SdkState fields are added.
     */
    public static void reportDeviceLaunchOnceADay(String strJson) {
        String baseUrl  =  SdkState.getBaseUrl();
        String url =  baseUrl + "/xfx/point/v1/saveUserDevicePoint";
        DailyLaunchCallback cb = new DailyLaunchCallback(url, strJson );

        HttpUtils.post(url,  strJson,cb);
    }

    /**
     * Overwrites both fields on each call; a null regTime replaces the stored value, and later
     * payloads then omit that key.
     */
    public static void setUserInfo(String userId, String regTime) {
        Log.d(TAG, "setUserInfo" + userId);
        SdkState.userId = userId;
        SdkState.regTime = regTime;
    }
}
