/*
 * Flushes logs, then ends the process unless the "sophix" preferences hold load_relaunch as true;
 * a missing key counts as false.
 */
package com.evlelor.fly.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;
import com.evlelor.fly.logging.LogUtil;

/**
 * <pre>
 *     desc   : sophix 未标记 load_relaunch 时退出应用进程
 * </pre>
 */
public class HotfixRelaunchGuard {

    public static void checkHotfixRelaunch() {
        // Runs first so buffered log output is written before a possible kill.
        LogUtil.flush();
        SharedPreferences relaunchSP = Utils.getApp().getSharedPreferences("sophix", Context.MODE_PRIVATE);
        boolean isReLaunch = relaunchSP.getBoolean("load_relaunch", false);
        if (!isReLaunch) {
            ActivityUtils.finishAllActivities();
            Process.killProcess(Process.myPid());
            System.exit(0);
        }
    }
}
