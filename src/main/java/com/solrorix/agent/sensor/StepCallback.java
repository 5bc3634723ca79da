/*
 * Receives StepCounter's running total after each step it credits.
 */
package com.solrorix.agent.sensor;

/**
 * Receives StepCounter's total after each credited step.
 */
public interface StepCallback {
    void onStepCount(int steps);
}
