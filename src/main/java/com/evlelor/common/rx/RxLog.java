package com.evlelor.common.rx;

/**
 * Where the rx helpers print; set once by the application.
 */
public class RxLog {

    private static Printer printer;

    public interface Printer {
        void debug(String logInfo);

        void debugFormat(String format, Object... args);

        void infoFormat(String msg, Object... args);
    }

    public static void setPrinter(Printer printer) {
        RxLog.printer = printer;
    }
}
