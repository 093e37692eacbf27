/*
 * Static wrappers over Timber; nothing reaches LogTree until plantTree has run, and each call
 * plants one more tree, so two calls write every line twice.
 */
package com.evlelor.fly.log;

public class Logger {
    /**
     * 注册日志 Tree
     */
    public static void plantTree() {

        timber.log.Timber.plant(new LogTree());
    }

    public static void debugFormat(String message, Object... args) {
        // Logs at VERBOSE, which LogTree drops, as it also drops debug below.
        timber.log.Timber.v(message, args);
    }

    public static void debug(String message) {
        timber.log.Timber.d(message);
    }

    public static void info(String message) {
        timber.log.Timber.i(message);
    }

    public static void infoFormat(String message, Object... args) {
        timber.log.Timber.i(message, args);
    }

}
