package com.evlelor.fly.log;

public class Logger {
    /**
     * 注册日志 Tree
     */
    public static void plantTree() {

        timber.log.a_2.a(new LogTree());
    }

    public static void debugFormat(String message, Object... args) {
        timber.log.a_2.a(message, args);
    }

    public static void debug(String message) {
        timber.log.a_2.b(message);
    }

    public static void info(String message) {
        timber.log.a_2.c(message);
    }

    public static void infoFormat(String message, Object... args) {
        timber.log.a_2.c(message, args);
    }

}
