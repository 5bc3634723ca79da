/*
 * Detects steps from accelerometer samples and can also pass every raw sample to a registered
 * handler, with each path switched on and off on its own. onSensorChanged runs both checks for
 * each event, so the handler and step detection can both be active at once. Step detection keeps a
 * small peak state machine: a step fires when the acceleration magnitude rises above the peak
 * threshold, and another step can only fire after the magnitude has dropped below the lower valley
 * threshold. The enable flags and callbacks are volatile so another thread can change them, while
 * the peak state is only touched inside the synchronized detectStep.
 */
package com.solrorix.agent.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Listens to the accelerometer. While the handler is enabled every event goes to it; while steps
 * are enabled, each peak of the acceleration magnitude is one step: the magnitude rises above
 * STEP_PEAK after having fallen below STEP_VALLEY, at least MIN_STEP_NANOS after the last step.
 */
public class StepDetector implements SensorEventListener {
    /**
     * m/s²; gravity alone gives about 9.81.
     */
    private static final float STEP_PEAK = 11.5f;
    /**
     * Sitting below STEP_PEAK, this forms a hysteresis band, so noise around a single threshold
     * cannot count as several steps.
     */
    private static final float STEP_VALLEY = 10.5f;
    /**
     * 200 ms in nanoseconds, which allows at most five steps per second.
     */
    private static final long MIN_STEP_NANOS = 200000000L;

    private volatile boolean handlerEnabled;
    private volatile boolean stepEnabled;
    private volatile SensorEventHandler handler;
    private volatile StepListener stepListener;
    /**
     * True from a rise above STEP_PEAK until the next drop below STEP_VALLEY.
     */
    private boolean abovePeak;
    /**
     * Starts at 0, so the first step needs an event timestamp of at least 200 ms.
     */
    private long lastStepTime;

    public void setHandlerEnabled(boolean handlerEnabled) {
        this.handlerEnabled = handlerEnabled;
    }

    public boolean isHandlerEnabled() {
        return handlerEnabled;
    }

    public void setHandler(SensorEventHandler handler) {
        this.handler = handler;
    }

    public void setStepEnabled(boolean stepEnabled) {
        this.stepEnabled = stepEnabled;
    }

    public boolean isStepEnabled() {
        return stepEnabled;
    }

    public void setStepListener(StepListener stepListener) {
        this.stepListener = stepListener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (handlerEnabled && handler != null) {
            handler.onSensorEvent(event);
        }
        if (stepEnabled && stepListener != null) {
            detectStep(event);
        }
    }

    /**
     * Synchronized so that abovePeak and lastStepTime change together when events arrive from more
     * than one thread.
     */
    private synchronized void detectStep(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // For example, (3, 12, 3) gives sqrt(162), about 12.73, which is a peak; (0, 9.8, 0) gives
        // 9.8, which is a valley.
        double magnitude = Math.sqrt(x * x + y * y + z * z);
        if (!abovePeak && magnitude > STEP_PEAK) {
            // This is set even when the timing check below rejects the step, so a rejected peak
            // still needs a valley before a new step can count.
            abovePeak = true;
            if (event.timestamp - lastStepTime >= MIN_STEP_NANOS) {
                lastStepTime = event.timestamp;
                stepListener.onStep();
            }
        } else if (abovePeak && magnitude < STEP_VALLEY) {
            abovePeak = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
