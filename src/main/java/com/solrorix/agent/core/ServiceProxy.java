/*
 * Gives the agent one shared SensorService and one shared EventService, both created eagerly with
 * the singleton.
 */
package com.solrorix.agent.core;

/**
 * Holds the agent's one sensor service, which talks to the collector, and one event service,
 * which opens and closes collection.
 */
public class ServiceProxy {
    /**
     * Both services are created once here, so every caller shares their state.
     */
    private static final ServiceProxy instance = new ServiceProxy();
    private final SensorService sensorService = new SensorService();
    private final EventService eventService = new EventService();

    public static ServiceProxy getInstance() {
        return instance;
    }

    public SensorService getSensorService() {
        return sensorService;
    }

    public EventService getEventService() {
        return eventService;
    }
}
