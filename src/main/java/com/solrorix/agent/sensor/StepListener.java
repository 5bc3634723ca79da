/*
 * Callback a detector invokes once per detected step, with no payload.
 */
package com.solrorix.agent.sensor;

public interface StepListener {
    void onStep();
}
