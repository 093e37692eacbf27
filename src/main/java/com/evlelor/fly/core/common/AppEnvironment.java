/*
 * Reports whether the app runs in debug mode, as AppConfig decides.
 */
package com.evlelor.fly.core.common;

public class AppEnvironment {

    public static boolean isDebug() {
        return AppConfig.isDebug();
    }
}
