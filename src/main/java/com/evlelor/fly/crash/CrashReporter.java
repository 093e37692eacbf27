/*
 * Sets up crash reporting through the Bugly SDK at application start. init first checks that the
 * SDK classes can be loaded and returns after a warning if they cannot. Otherwise it builds a
 * UserStrategy and starts the reporter, using getProcessName so that uploads are limited to the
 * app's main process.
 */
package com.evlelor.fly.crash;

import android.app.Application;
import android.text.TextUtils;

import com.blankj.utilcode.util.StringUtils;
import com.evlelor.fly.core.common.AppEnvironment;
import com.evlelor.fly.logging.LogUtil;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class CrashReporter {
    /**
     * Set as soon as the SDK classes are found, before the rest of init runs.
     */
    private static boolean initialized = false;

    public static void init(Application application, String channelId, String buglyAppId){
        try {
            // Forces the SDK class to load, so a missing dependency shows up here as
            // ClassNotFoundException or NoClassDefFoundError and not later.
            Class.forName(BuglyLog.class.getName());

            initialized = true;
            LogUtil.infoNative("");
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            LogUtil.warnNative("", false);
            return;
        }
        String pkgname = application.getPackageName();
        String processName = getProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(application);
        // Uploads are on only in the process whose name equals the package name, or when the name
        // cannot be read; a process named like "pkg:remote" gets false.
        strategy.setUploadProcess(processName == null || processName.equals(pkgname));
        strategy.setAppVersion("1.0.3");
        strategy.setAppPackageName(application.getPackageName());
        // null2Length0 turns a null channel into an empty string, both here and in setAppChannel
        // below.
        strategy.setAppChannel(StringUtils.null2Length0(channelId));
        BuglyLog.setCache(30 * 1024);
        CrashReport.setAppChannel(application,StringUtils.null2Length0(channelId));
        CrashReport.initCrashReport(application,  buglyAppId, AppEnvironment.isDebug(), strategy);
    }

    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // cmdline holds NUL-separated arguments with no newline, so readLine returns all of
            // them, and trim strips the trailing NULs because they are below U+0020; any failure
            // ends in null.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }
}
