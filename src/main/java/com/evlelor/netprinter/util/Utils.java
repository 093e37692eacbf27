/*
 * Holds the Application passed to init; getApp returns null until init has run.
 */
package com.evlelor.netprinter.util;

import android.app.Application;

public class Utils {
    private static Application app;

    public static void init(Application application) {
        app = application;
    }

    public static Application getApp() {
        return app;
    }
}
