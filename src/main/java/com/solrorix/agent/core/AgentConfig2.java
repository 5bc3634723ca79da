/*
 * Process-wide runtime state that the manager, collector, sensors and services share through one
 * eager singleton. Single-value fields are volatile, so a plain read or write on one thread is
 * seen on another. The two counters use synchronized methods instead, because an increment is a
 * read-modify-write that volatile would not make atomic. Most fields stay null or zero until their
 * setter runs; callers that dereference them depend on the start order.
 */
package com.solrorix.agent.core;

import com.solrorix.agent.config.AgentConfig;
import com.solrorix.agent.entity.AgentSettings;
import com.solrorix.agent.entity.DeviceProfile;
import com.solrorix.agent.entity.SensorInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The agent's process-wide runtime state, shared by the manager, the collector, the sensors and
 * the services.
 */
public class AgentConfig2 {
    private static final AgentConfig2 instance = new AgentConfig2();
    /**
     * Flags are only read and written whole, never compounded, so volatile is enough for them.
     */
    private volatile boolean running;
    private volatile boolean initialized;
    private volatile boolean collectEnabled;
    /**
     * Held as given; the same JSONObject is returned to every reader.
     */
    private volatile JSONObject configObject;
    private volatile String appVersion;
    /**
     * Put into every collector request body and every event upload.
     */
    private volatile String appKey;
    /**
     * Sent as the device id of each event upload.
     */
    private volatile String deviceId;
    private volatile String token;
    /**
     * Guarded by this object's monitor, not by volatile; only the synchronized methods below touch
     * it.
     */
    private int eventCount;
    private int sensorCount;
    private volatile DeviceProfile deviceProfile;
    private volatile AgentSettings agentSettings;
    /**
     * Sent as "steps" in every upload, with whatever value was last set.
     */
    private volatile int stepCount;
    /**
     * Null until set. AgentLog checks for null, but SensorService.post, getConfigObject and
     * CacheManager.flush dereference it directly.
     */
    private volatile AgentConfig agentConfig;

    public static AgentConfig2 getInstance() {
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isCollectEnabled() {
        return collectEnabled;
    }

    public void setCollectEnabled(boolean collectEnabled) {
        this.collectEnabled = collectEnabled;
    }

    public JSONObject getConfigObject() {
        return configObject;
    }

    public void setConfigObject(JSONObject configObject) {
        this.configObject = configObject;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public synchronized int getEventCount() {
        return eventCount;
    }

    /**
     * Synchronized so two threads counting at once lose no increment: from 3, two concurrent calls
     * always end at 5.
     */
    public synchronized void incrementEventCount() {
        eventCount++;
    }

    /**
     * Today's count of stored sensor windows; SensorCollector reads it at start.
     */
    public synchronized int getSensorCount() {
        return sensorCount;
    }

    public synchronized void setSensorCount(int sensorCount) {
        this.sensorCount = sensorCount;
    }

    /**
     * Called by EventCollector.collectSensor after each stored window.
     */
    public synchronized void incrementSensorCount() {
        sensorCount++;
    }

    public void setDeviceProfile(DeviceProfile deviceProfile) {
        this.deviceProfile = deviceProfile;
    }

    public AgentSettings getSettings() {
        return agentSettings;
    }

    public void setAgentSettings(AgentSettings agentSettings) {
        this.agentSettings = agentSettings;
    }

    /**
     * The sensors that the collector's settings list; empty while no settings have arrived.
     */
    public List<SensorInfo> getCollectConfig() {
        // Reads the field once, so a concurrent setAgentSettings cannot turn it null between the
        // check and the call.
        AgentSettings settings = agentSettings;
        // Without settings, a new empty list is returned on each call, so adding to it changes
        // nothing stored.
        return settings != null ? settings.getSensors() : new ArrayList<SensorInfo>();
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public AgentConfig getAgentConfig() {
        return agentConfig;
    }

    public void setAgentConfig(AgentConfig agentConfig) {
        this.agentConfig = agentConfig;
    }
}
