/*
 * Holds the app version name in a mutable public field.
 */
package com.evlelor.fly.bean;

public class AppInfo {
    public String VERSION_NAME = "1.0.3";
}
