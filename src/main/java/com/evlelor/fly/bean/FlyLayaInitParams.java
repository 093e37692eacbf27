/*
 * Groups seven int settings, each defaulting to zero when an instance is created.
 */
package com.evlelor.fly.bean;

public class FlyLayaInitParams{
    private int release;
    private int device;
    private int platform;
    private int device_type;
    private int version;
    private int appWidth;
    private int appHeight;

}
