package com.torletro.you.rtc;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells the callback when something (the ear) comes near the screen or goes away, from the
 * proximity sensor, between start() and stop(). Without such a sensor it tells nothing.
 */
public class ProximityMonitor implements SensorEventListener {
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final ProximityCallback callback;

    private ProximityMonitor(Context context, ProximityCallback callback) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        this.callback = callback;
    }

    public static ProximityMonitor create(Context context, ProximityCallback callback) {
        return new ProximityMonitor(context, callback);
    }

    public void start() {
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    /** Near is any distance below the sensor's range (many sensors only report near or far). */
    @Override
    public void onSensorChanged(SensorEvent event) {
        callback.onProximityChanged(event.values[0] < sensor.getMaximumRange());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
