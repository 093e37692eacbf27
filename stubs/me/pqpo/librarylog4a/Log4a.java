// Stand-in for the Log4a logging library (me.pqpo.librarylog4a), which no registry serves:
// the calls LogUtil makes, handed on to android.util.Log.
package me.pqpo.librarylog4a;

import android.util.Log;

public class Log4a {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void flush() {
    }
}
