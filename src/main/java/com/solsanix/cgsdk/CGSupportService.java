/*
 * Static facade over the SDK. Statistics calls pass straight to StatisticsManager, which reads
 * shared fields in SdkState. The action methods pack their arguments into a JSON string and hand
 * it to AdManager.report under a fixed event name. CGSDK_InitADService must run before any action
 * method, since AdManager.report throws while no mediator exists.
 */
package com.solsanix.cgsdk;

import android.app.Activity;
import android.util.Log;

import b.b.a.SdkState;

import org.json.JSONException;
import org.json.JSONObject;

public class CGSupportService {

    /**
     * Stores the user id and registration time in SdkState; CGSDK_ReportUserBehavior sends nothing
     * until a non-empty user id is set here.
     */
    public static void CGSDK_SetUserInfo(String userId, String regTime) {
        StatisticsManager.setUserInfo(userId, regTime);
    }



    public static void CGSDK_ReportTimePoint(String model1, String model2, String model3, int time) {
        StatisticsManager.reportTimePoint(model1, model2, model3, time);
    }

    public static void CGSDK_ReportDevicePoint(String model1, String model2, String model3) {
        StatisticsManager.reportDevicePoint(model1, model2, model3);
    }

    public static void CGSDK_ReportUserBehavior(String model1, String model2, String model3) {
        StatisticsManager.reportUserBehavior(model1, model2, model3);
    }



    public static void CGSDK_ReportDeviceLaunchOnceADay(String channel) {
        // The channel argument is forwarded unchanged and becomes the POST body of the daily
        // launch request.
        StatisticsManager.reportDeviceLaunchOnceADay(channel);
    }

    // appId,channel,deviceId 不可为空。
    public static void CGSDK_InitStatisticsService(String appId, String channel, String deviceId, boolean sandbox,
                                 Activity activity) {
        // State is written before validation, so rejected values stay in SdkState even when
        // StatisticsManager.init is skipped.
        SdkState.activity = activity;
        SdkState.appId = appId;
        SdkState.channel = channel;
        SdkState.deviceId = deviceId;
        SdkState.isSandbox = sandbox;

        if (appId == null || appId.isEmpty()) {
            Log.d("FXSDK", "init fail ,appId is null");
            return;
        }
        if (channel == null || channel.isEmpty()) {
            Log.d("FXSDK", "init fail ,channel is null");
            return;
        }
        if (deviceId == null || deviceId.isEmpty()) {
            Log.d("FXSDK", "init fail ,deviceId is null");
            return;
        }
        if (sandbox) {
            Log.d("FXSDK", "init isSandbox");
        }
        StatisticsManager.init();
    }

    public static void CGSDK_InitADService(String appId, String channel, boolean sandbox,
                                                             Activity activity) {
        SdkState.activity = activity;
        // AdManager.init takes this Activity from SdkState only if no Activity was already stored
        // by AdManager.create.
        AdManager.init(appId, channel, sandbox);
    }

    // StartApp.
    public static void CGSDK_StartApp(String userId, String method) {
        JSONObject params = new JSONObject();
        try {
            // A null userId or method leaves its key out, since JSONObject.put with a null value
            // removes the key.
            params.put("userId", userId);
            params.put("method", method);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdManager.report("CGSDKActionStartApp", params.toString());
    }

    // Register.
    public static void CGSDK_Register(String userId, String method) {
        JSONObject params = new JSONObject();
        try {
            params.put("userId", userId);
            params.put("method", method);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdManager.report("CGSDKActionRegister", params.toString());
    }

    // Share. (social share)
    public static void CGSDK_Share(String shareChannel) {
        JSONObject params = new JSONObject();
        try {
            params.put("shareChannel", shareChannel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdManager.report("CGSDKActionShare", params.toString());
    }

    // Purchase.
    public static void CGSDK_Purchase(String orderNo, String pType, String hbType, String hbAmount, String point) {
        JSONObject params = new JSONObject();
        try {
            params.put("orderNo", orderNo);
            params.put("hbType", hbType);
            params.put("hbAmount", hbAmount);
            // The point argument is not part of this payload; when non-null it is sent afterwards
            // as its own event with no parameters.
            params.put("pType", pType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdManager.report("CGSDKActionPurchase", params.toString());

        if(point != null) {
            CGSDK_Report(point); // report event point.
        }
    }

    // CompleteOrder.
    public static void CGSDK_CompleteOrder(String orderNo, String hbType, String hbAmount) {
        JSONObject params = new JSONObject();
        try {
            params.put("orderNo", orderNo);
            params.put("hbType", hbType);
            params.put("hbAmount", hbAmount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AdManager.report("CGSDKActionCompleteOrder", params.toString());
    }

    public static void CGSDK_Report(String point) {
        // An empty parameter string means the event is sent with an empty JSON object.
        AdManager.report (point, "");
    }


}
