package com.evlelor.fly.log;

public class LogTree extends timber.log.Timber.Tree {
    @Override
    protected void log(int priority, String s, String s1, Throwable throwable) {
        if (priority == 2 || priority == 3) {
            // 忽略 VERBOSE、DEBUG 等级日志
            return;
        }

        LogSink.writeLine(priority, s, s1);

        if (throwable != null) {
            // 只处理 ERROR 和 WARN 等级的异常
            if (priority == 6) {
                LogSink.writeError(throwable);
            } else if (priority == 5) {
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
