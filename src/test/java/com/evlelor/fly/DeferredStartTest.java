/*
 * Checks that crash reporting, Umeng analytics, the share platform keys and the activation
 * statistics point start only once the agreement dialog is confirmed. The test starts MainActivity
 * without agreement, asserts that each SDK's static state is still empty, clicks the confirm
 * button and then checks each SDK's configured values and the device point that FlyServer records.
 */
package com.evlelor.fly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlelor.fly.core.common.AppConstants;
import com.evlelor.fly.util.channel.ChannelInfo;
import com.google.gson.JsonObject;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** What the app starts only once the user agreement is given (alone in its class: the agreement is kept process-wide). */
public class DeferredStartTest extends AppTestCase {

    @Test
    public void confirmingTheAgreementStartsCrashReportingUmengShareConfigAndAnalytics() {
        // Without agreement no permissions are granted and startMain does not wait for the engine,
        // so the agreement dialog is what shows.
        startMain(false);
        // These three asserts give the baseline: if any SDK were already set up, the checks after
        // the click would prove nothing.
        assertFalse(UMConfigure.getInitStatus());
        assertNull(PlatformConfig.weixinAppId);
        assertNull(CrashReport.getContext());

        activity.findViewById(R.id.fl_dialog_user_agree_confirm_btn).performClick();
        // Runs the work that the click posted to the main looper, so SDK setup has finished before
        // the asserts read its static fields.
        idle();
        String channel = ChannelInfo.getChannelInfo(activity).name;
        assertTrue(UMConfigure.getInitStatus());
        assertEquals(AppConstants.umengAppKey, UMConfigure.sAppkey);
        assertEquals(channel, UMConfigure.sChannel);
        // WeChat and QQ share the same provider authority, built from the package name.
        String provider = activity.getPackageName() + ".utilcode.provider";
        assertEquals(AppConstants.wxAppId, PlatformConfig.weixinAppId);
        assertEquals(provider, PlatformConfig.wxFileProvider);
        assertEquals(AppConstants.qqAppId, PlatformConfig.qqAppId);
        assertEquals(provider, PlatformConfig.qqFileProvider);
        assertEquals(RuntimeEnvironment.getApplication(), CrashReport.getContext());
        assertEquals(channel, CrashReport.getAppChannel());
        assertEquals("1.0.3", CrashReport.getAppVer());

        // Analytics: the app's activation is reported as a device point.
        waitUntil(() -> server.points.containsKey("saveDevicePoint"));
        // The point is posted off the main thread, hence the wait; only the first saveDevicePoint
        // recorded is checked.
        JsonObject point = server.points.get("saveDevicePoint").get(0);
        assertEquals(activity.getString(R.string.event_conversion), point.get("model1").getAsString());
        assertEquals(activity.getString(R.string.event_login_register), point.get("model2").getAsString());
        assertEquals(activity.getString(R.string.event_active_app), point.get("model3").getAsString());
        assertEquals(channel, point.get("channel").getAsString());
    }
}
