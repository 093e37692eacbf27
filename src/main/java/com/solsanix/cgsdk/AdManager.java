/*
 * Entry point for the ad side. init builds one shared AdMediator, resets the static flags on
 * AdMediator and starts a fetch of the app's ad config for the given appId and channel, with
 * AdInitCallback taking the result. report turns each event into a JSONObject. It either queues
 * the event in AdMediator.pendingReports until AdMediator.ready is true, or sends it through the
 * mediator and replays the queue once. The Activity used as context is set by create, taken from
 * SdkState during init, or found by reflection in getActivity.
 */
package com.solsanix.cgsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import b.b.a.AdInitCallback;
import b.b.a.AdMediator;
import b.b.a.SdkState;
import b.b.a.a.AdFetchTask;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {

    public static final String TAG = "AdManager";
    /**
     * Single mediator shared by all calls; it is null until init runs, and report throws while it
     * is null.
     */
    public static AdMediator adMgr;
    /**
     * Set by create, by init from SdkState.activity when still null, or cached by getActivity.
     */
    public static Activity mContext;

    public static void init(String appId, String channel, boolean isSandbox) {
        Log.d(TAG, "AdManager init");
        // A second init is ignored, so the appId, channel and sandbox choice from the first call
        // stay in effect.
        if (adMgr != null) {
            Log.d(TAG, "AdManager have init,not init second");
            return;
        }
        if (mContext == null) {
            mContext = SdkState.activity;
        }
        adMgr = new AdMediator();
        AdMediator.context = mContext;
        // These flags and a new empty queue are set before the fetch starts, so reports made
        // before the config arrives go to the queue instead of the mediator.
        AdMediator.appInfoLoaded = false;
        AdMediator.adLoaded = false;
        AdMediator.adShowing = false;
        AdMediator.ready = false;
        AdMediator.pendingReports = new ArrayList<>();
        String baseUrl = isSandbox ? "https://platform-sandbox.example" : "https://platform.example";
        // For appId a1 and channel c this gives baseUrl + /ad/v1/getApp?appId=a1&appChannelName=c,
        // with the values appended without URL encoding.
        String url = baseUrl + "/ad/v1/getApp?appId=" + appId + "&appChannelName=" + channel;
        Log.i("cgsdk", "ad url . " + url);

        //fetch app info
        AdInitCallback cb = new AdInitCallback(adMgr, channel);
        AdFetchTask adf = new AdFetchTask(url, cb);
        adf.start();
        Log.d(TAG, "AdManager init success");
    }

    public static void report(String action, String params) {
        Log.d(TAG, "AdManager report1=" + action + " p1 " + params);
        JSONObject jsonParams = new JSONObject();
        // When params fails to parse, the stack trace is printed and the event goes on with an
        // empty JSONObject instead of being dropped.
        if (params != "") {
            try {
                jsonParams = new JSONObject(params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "AdManager report2=" + action + " p1 " + params);

        // Parsing happens first, but nothing is queued or sent without a mediator, so report must
        // follow init.
        if (adMgr == null) {
            throw new NullPointerException();
        }
        Log.i("cgsdk", "report 1");
        // Reports are queued until the ad config is ready, then the queue is flushed once.
        if (!AdMediator.ready) {
            // Queuing again clears the flushed mark, so the next ready call replays the queue.
            AdMediator.pendingFlushed = false;
            HashMap<String, Object> pending = new HashMap<>();
            pending.put("point", action);
            pending.put("param", jsonParams);
            AdMediator.pendingReports.add(pending);
        } else {
            // The current event goes out before the queue, so on the first ready call the order is
            // this event, then each queued event in insertion order.
            adMgr.Report(action, jsonParams);
            Log.i("cgsdk", "report 2");
            if (AdMediator.ready && AdMediator.pendingReports.size() > 0 && !AdMediator.pendingFlushed) {
                AdMediator.pendingFlushed = true;
                for (Map<String, Object> pending : AdMediator.pendingReports) {
                    adMgr.Report((String) pending.get("point"), (JSONObject) pending.get("param"));
                }
            }
            Log.i("cgsdk", "report 3");
        }

        Log.d(TAG, "AdManager report3=" + action + " p1 " + params);
    }

    public static void create(Activity context) {
        mContext = context;
    }

    public static Activity getActivity() {
        if (mContext != null) {
            return mContext;
        }
        try {
            // Reads the framework's private ActivityThread.mActivities map and its record fields
            // paused and activity by reflection; any failure ends in the catch blocks and a null
            // result.
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                // Returns the first record, in map iteration order, that is not paused, and caches
                // it so later calls skip the reflection.
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    mContext = activity;
                    return activity;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // Also reached when every record is paused or the map is empty.
        return null;
    }

    /**
     * Returns the stored Activity as is, without the reflection fallback of getActivity, so it can
     * be null.
     */
    public static Context getAppContext() {
        return mContext;
    }
}
