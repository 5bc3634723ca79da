/*
 * Wraps the sensor list from the collector's settings reply.
 */
package com.solrorix.agent.entity;

import java.util.List;

/**
 * The collector's settings for the channel: the sensors to collect.
 */
public class AgentSettings {
    /**
     * The list is stored as passed, with no copy made, so changes made through it change the
     * settings.
     */
    private final List<SensorInfo> sensors;

    public AgentSettings(List<SensorInfo> sensors) {
        this.sensors = sensors;
    }

    public List<SensorInfo> getSensors() {
        return sensors;
    }

    @Override
    public String toString() {
        return "AgentSettings{sensors=" + sensors + "}";
    }
}
