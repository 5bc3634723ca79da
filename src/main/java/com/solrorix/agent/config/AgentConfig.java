/*
 * Holds the builder's plain settings: token, API version and collector host for request URLs,
 * logging switch, channel and device-id choice.
 */
package com.solrorix.agent.config;

/**
 * The plain settings that the Solrorix builder fills.
 */
public class AgentConfig {
    private String applicationToken;
    /**
     * Used as the middle path segment of every collector URL in SensorService.post.
     */
    private String apiVerion;
    /**
     * Prefix of every request URL, passed to java.net.URL, so it must carry a scheme.
     */
    private String collectorHost;
    /**
     * AgentLog writes nothing while this is false.
     */
    private boolean loggingEnabled;
    /**
     * Sent in the settings request and in every event upload.
     */
    private String channel;
    /**
     * True makes SensorService use a generated, stored id instead of ANDROID_ID.
     */
    private boolean useCustomDeviceID;

    public String getApplicationToken() {
        return applicationToken;
    }

    public void setApplicationToken(String applicationToken) {
        this.applicationToken = applicationToken;
    }

    public String getApiVerion() {
        return apiVerion;
    }

    public void setApiVerion(String apiVerion) {
        this.apiVerion = apiVerion;
    }

    public String getCollectorHost() {
        return collectorHost;
    }

    public void setCollectorHost(String collectorHost) {
        this.collectorHost = collectorHost;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public boolean isUseCustomDeviceID() {
        return useCustomDeviceID;
    }

    public void setUseCustomDeviceID(boolean useCustomDeviceID) {
        this.useCustomDeviceID = useCustomDeviceID;
    }
}
