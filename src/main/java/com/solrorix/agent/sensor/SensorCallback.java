/*
 * Receives step totals from SensorHelper, whether read or counted.
 */
package com.solrorix.agent.sensor;

/**
 * Receives the step figure that SensorHelper reads or counts.
 */
public interface SensorCallback {
    void onStepCount(int steps);
}
