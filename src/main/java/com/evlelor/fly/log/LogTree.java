/*
 * Timber tree that drops VERBOSE and DEBUG entries and sends every other line to LogSink. A
 * throwable goes to writeError for ERROR and to writeException for WARN.
 */
package com.evlelor.fly.log;

import android.util.Log;

public class LogTree extends timber.log.Timber.Tree {
    @Override
    protected void log(int priority, String tag, String message, Throwable throwable) {
        if (priority == Log.VERBOSE || priority == Log.DEBUG) {
            // 忽略 VERBOSE、DEBUG 等级日志
            return;
        }

        // The line is written before any throwable, so the trace follows its message.
        LogSink.writeLine(priority, tag, message);

        // Throwables at INFO or ASSERT are dropped, but their message line is still written.
        if (throwable != null) {
            // 只处理 ERROR 和 WARN 等级的异常
            if (priority == Log.ERROR) {
                LogSink.writeError(throwable);
            } else if (priority == Log.WARN) {
                LogSink.writeException(throwable);
            }
        }

    }

    // No-op log sink.
    private static class LogSink {
        static void writeLine(int originPriority, String tag, String line) {
        }
        static void writeException(Throwable t) {
        }
        static void writeError(Throwable t) {
        }
    }
}
