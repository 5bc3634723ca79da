/*
 * Shares one accelerometer registration of the StepCounter's detector between two users: a sensor
 * window, enabled through the handler, and step counting. Each stop clears only its own user's
 * flag, and unregisters only when the other user is also off. The synchronized methods keep that
 * bookkeeping consistent. Step totals, whether from the step counter sensor or counted by
 * StepCounter, go to the volatile SensorCallback.
 */
package com.solrorix.agent.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Owns the StepCounter and its accelerometer detector, which serves both a sensor window (through
 * the handler) and the agent's own step detection; the detector stays registered while either
 * needs it. As a listener of the step counter (19) and step detector (18) sensors, and as the
 * StepCounter's callback, it hands the step figure to the SensorCallback.
 */
public class SensorHelper implements SensorEventListener, StepCallback {
    private final StepCounter stepCounter = new StepCounter();
    private volatile SensorCallback callback;
    /**
     * Guarded by this object's monitor; every method that touches it is called from synchronized
     * methods.
     */
    private boolean detectorRegistered;

    public SensorHelper() {
        stepCounter.setListener(this);
    }

    public void setCallback(SensorCallback callback) {
        this.callback = callback;
    }

    public synchronized void registerAccelerometer(SensorManager sensorManager, int gears,
                                                   SensorEventHandler handler) {
        // The detector is prepared before registration, so the first accelerometer sample already
        // reaches the handler.
        stepCounter.startDetection(handler);
        registerDetector(sensorManager, gears);
    }

    public synchronized void unregisterAccelerometer(SensorManager sensorManager) {
        stepCounter.getDetector().setHandlerEnabled(false);
        // Stays registered while step detection still needs it.
        if (!stepCounter.getDetector().isStepEnabled()) {
            unregisterDetector(sensorManager);
        }
    }

    public synchronized void startStepDetection(SensorManager sensorManager) {
        stepCounter.startCounting();
        // If a window registered the detector first, the rate stays at that window's gears; NORMAL
        // applies only when this call registers it.
        registerDetector(sensorManager, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public synchronized void stopStepDetection(SensorManager sensorManager) {
        stepCounter.getDetector().setStepEnabled(false);
        // Stays registered while a sensor window still needs it.
        if (!stepCounter.getDetector().isHandlerEnabled()) {
            unregisterDetector(sensorManager);
        }
    }

    private void registerDetector(SensorManager sensorManager, int gears) {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Registers once; a later request with a different rate changes nothing. registerListener
        // returns false on failure, so the next call tries again.
        if (!detectorRegistered && accelerometer != null) {
            detectorRegistered = sensorManager.registerListener(stepCounter.getDetector(), accelerometer, gears);
        }
    }

    private void unregisterDetector(SensorManager sensorManager) {
        sensorManager.unregisterListener(stepCounter.getDetector());
        detectorRegistered = false;
    }

    /**
     * The step counter reports the steps since boot; each step detector event is one step.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            // The step counter value is a float total; the cast drops any fraction.
            onStepCount((int) event.values[0]);
        } else if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            stepCounter.onStep();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onStepCount(int steps) {
        // Reads the volatile field once, so a concurrent setCallback(null) cannot cause a
        // NullPointerException between the check and the call.
        SensorCallback current = callback;
        if (current != null) {
            current.onStepCount(steps);
        }
    }
}
