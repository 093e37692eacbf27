/*
 * Static logging front end over Log4a. Messages go out under the tag "native" unless the caller
 * supplies one. It also serves as the HTTP logger, which uses the tag "net". Debug output is
 * written only when AppConfig.isDebug() is true. In debug mode, info, warn and error messages get
 * a suffix with the caller's thread, file, line and method, found by walking the stack.
 */
package com.evlelor.fly.logging;

import androidx.annotation.Nullable;

import com.evlelor.fly.core.common.AppConfig;
import com.evlelor.fly.core.http.logging.LogInterceptor;

import me.pqpo.librarylog4a.Log4a;

public class LogUtil implements LogInterceptor.HttpLogger {

    public static void debugNative(String info) {
        debug("native", info);
    }

    /**
     * In release mode debug messages are dropped entirely, while info, warn and error messages are
     * always written.
     */
    public static void debug(String tag, String msg) {
        if (AppConfig.isDebug()) {
            Log4a.d(tag, msg);
        }
    }

    public static void infoNative(String msg) {
            info("native", msg);
    }

    public static void info(String tag, String msg) {
        infoWithStack(tag, msg, 0);
    }

    /**
     * Info messages are always written. Only the location suffix depends on debug mode.
     */
    public static void infoWithStack(String tag, String msg, int extra) {
        String inf = msg + (AppConfig.isDebug() ? callerInfo(extra) : "");
        Log4a.i(tag, inf);
    }

    public static void warn(String msg) {
        LogUtil.warnNative(msg, true);
    }

    public static void warnNative(String msg, boolean addPosition) {
        LogUtil.warnWithError("native", msg, null, addPosition);
    }

    public static void warnWithError(String tag, String msg, Throwable t, boolean addPosition) {
        warnWithErrorStack(tag, msg, t, addPosition, 0);
    }

    /**
     * Besides the Log4a entry, a non-null throwable also has its stack trace printed to standard
     * error.
     */
    public static void warnWithErrorStack(String tag, String msg, Throwable t, boolean addPosition, int extra) {
        String inf = msg + (AppConfig.isDebug() ? callerInfo(extra) : "");
        Log4a.w(tag, inf, t);
        if (t != null) {
            t.printStackTrace();
        }
    }

    public static void error(String msg) {
        LogUtil.errorNative(msg, true);
    }

    public static void errorNative(String msg, boolean addPosition) {
        LogUtil.errorWithThrowable("native", msg, null, addPosition);
    }

    public static void errorWithTag(String tag, String msg) {
        LogUtil.errorWithThrowable(tag, msg, null, true);
    }

    public static void errorNativeThrowable(String msg, Throwable t) {
        LogUtil.errorWithThrowable("native", msg, t,true);
    }

    public static void errorWithThrowable(String tag, String msg, @Nullable Throwable t, boolean addPosition) {
        errorWithThrowableStack(tag, msg, t, addPosition, 0);
    }

    public static void errorWithThrowableStack(String tag, String msg, @Nullable Throwable t, boolean addPosition, int extra) {
        // The location suffix is added only together with a throwable. Example: msg "load" with a
        // throwable whose message is "timeout" gives "load timeout[main, (A.java:10)#run]" plus a
        // newline, while msg "load" with no throwable gives just "load ".
        String err = msg + " " + (t == null ? "" : (t.getMessage() + (AppConfig.isDebug() ? callerInfo(extra) : "")));
        Log4a.e(tag, err, t);
        if (t != null) {
            t.printStackTrace();
        }
    }

    public static void flush() {
        Log4a.flush();
    }

    @Override
    public void logInfo(String msg) {
        String inf = msg + (AppConfig.isDebug() ? callerInfo(0) : "");
        Log4a.i("net", inf);
    }

    @Override
    public void logDebug(String msg) {
        debug("net", msg);
    }

    /**
     * Finds the nearest stack frame outside this class. getStackTrace's own frames are skipped as
     * Thread frames, native frames are skipped, and every LogUtil frame is skipped.
     */
    private static String callerInfo(  int extra) {
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        if (sts == null) {
            return " - ";
        }
        for (int i = 0; i < sts.length; i++) {
            StackTraceElement st = sts[i];
            if (st.isNativeMethod()) {
                continue;
            }
            if (st.getClassName().equals(Thread.class.getName())) {
                continue;
            }
            if (st.getClassName().equals(LogUtil.class.getName())) {
                continue;
            }
            Thread th = Thread.currentThread();
            // Produces "[thread, (File.java:line)#method]" followed by a newline, which starts a
            // new line after the message.
            return "[" +
                    th.getName() + "," +
                    " (" + st.getFileName() + ":" + st.getLineNumber() + ")" +
                    "#" + st.getMethodName() + "]" +
                    "\n";

        }
        // This is returned when every frame was skipped.
        return "- ";
    }
}
