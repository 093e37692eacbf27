/*
 * Registers itself with the accelerometer in its constructor through Utils' application, so
 * Utils.init must run first. The magnitude of each reading is compared with a threshold, and at
 * most one shake per second reaches the callback. On a device without an accelerometer it never
 * calls back.
 */
package com.evlelor.netprinter.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer from construction on and calls back when the device is shaken.
 */
public class SensorDetector implements SensorEventListener {
    /**
     * 2.5 times Earth's gravity, about 24.5 m/s². A device at rest reads about 9.8, so only a
     * sharp movement passes.
     */
    private static final float SHAKE_THRESHOLD = 2.5f * SensorManager.GRAVITY_EARTH;
    private static final long SHAKE_INTERVAL_MS = 1000;

    private final Callback callback;
    private long lastShakeTime;

    public SensorDetector(Callback callback) {
        this.callback = callback;
        SensorManager sensorManager = (SensorManager) Utils.getApp().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double force = Math.sqrt(x * x + y * y + z * z);
        long now = System.currentTimeMillis();
        // Any shake within 1000 ms of the last reported one is ignored.
        if (force > SHAKE_THRESHOLD && now - lastShakeTime > SHAKE_INTERVAL_MS) {
            lastShakeTime = now;
            callback.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface Callback {
        void onShake();
    }
}
