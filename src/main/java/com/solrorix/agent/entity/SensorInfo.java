/*
 * Pairs the type and rate the collector asks for with public buffers that are filled while a
 * window runs.
 */
package com.solrorix.agent.entity;

/**
 * One sensor that the collector's settings list: its type and the rate it is registered at, with
 * the buffers that SolrorixSensor fills during a window (x, y and z values and timestamps, each
 * value followed by a comma).
 */
public class SensorInfo {
    private final int type;
    /**
     * Passed by SensorHelper to registerListener as the sampling delay.
     */
    private final int gears;
    /**
     * Public and mutable, so whoever fills the buffers keeps this count in step with them.
     */
    public int sampleCount;
    /**
     * StringBuffer is synchronized, so appends from the sensor thread and reads on another thread
     * do not interleave within a call.
     */
    public StringBuffer xBuffer = new StringBuffer();
    public StringBuffer yBuffer = new StringBuffer();
    public StringBuffer zBuffer = new StringBuffer();
    public StringBuffer timestampBuffer = new StringBuffer();

    public SensorInfo(int type, int gears) {
        this.type = type;
        this.gears = gears;
    }

    public int getType() {
        return type;
    }

    public int getGears() {
        return gears;
    }

    @Override
    public String toString() {
        return "SensorInfo{type=" + type + ", gears=" + gears + "}";
    }
}
