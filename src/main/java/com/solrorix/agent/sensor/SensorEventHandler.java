package com.solrorix.agent.sensor;

import android.hardware.SensorEvent;

/**
 * SolrorixSensor's listener callback forwards every sensor event here.
 */
public interface SensorEventHandler {

    void onSensorEvent(SensorEvent event);
}
