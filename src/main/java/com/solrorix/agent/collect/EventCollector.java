/*
 * Builds timestamped JSON events (custom key/value, page jump, sensor window) and appends each to
 * the shared CacheManager. The web "ep" data is held in a volatile field and mirrored into
 * SpHelper, so loadEpData can restore it on a later start. CacheManager reads that field for every
 * upload. CacheManager.init must have run before any collect method, since each one adds to its
 * instance.
 */
package com.solrorix.agent.collect;

import com.solrorix.agent.core.AgentConfig2;
import com.solrorix.agent.core.cache.CacheManager;
import com.solrorix.agent.util.SpHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one JSON event per call, stamped with its time, and adds it to the cache. Also keeps the
 * web data (ep data) that every upload carries.
 */
public class EventCollector {
    /**
     * SpHelper key under which the ep data survives restarts.
     */
    private static final String EP_DATA_KEY = "SOLRORIX_EP_DATA";
    /**
     * Volatile because it is written here and read by CacheManager.flush on whatever thread
     * uploads. It is null until dispatchWebData or loadEpData runs.
     */
    private static volatile String epData;

    /**
     * A new event of the given type with its time in milliseconds.
     */
    public static JSONObject newEvent(String type) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("type", type);
        event.put("time", System.currentTimeMillis());
        return event;
    }

    public static void collectMapData(String dataKey, String dataValue, int logPriority) {
        try {
            JSONObject event = newEvent("custom");
            event.put("key", dataKey);
            event.put("value", dataValue);
            event.put("priority", logPriority);
            // Before CacheManager.init, getInstance returns null and this throws
            // NullPointerException, which the JSONException catch does not cover.
            CacheManager.getInstance().add(event);
        } catch (JSONException e) {
            // On a JSON failure the event is dropped and nothing is logged.
            e.getMessage();
        }
    }

    /**
     * Stored, so that it is loaded again at the next start.
     */
    public static void dispatchWebData(String data) {
        epData = data;
        SpHelper.getInstance().putString(EP_DATA_KEY, data);
    }

    public static void loadEpData() {
        epData = SpHelper.getInstance().getString(EP_DATA_KEY);
    }

    public static String getEpData() {
        return epData;
    }

    public static void collectPageJump(String from, String to) {
        try {
            JSONObject event = newEvent("jump");
            event.put("from", from);
            event.put("to", to);
            CacheManager.getInstance().add(event);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * One window of samples; a sensor without samples stays null. Raises today's window count.
     */
    public static void collectSensor(JSONObject accel, JSONObject magnet, JSONObject gyro) {
        try {
            JSONObject event = newEvent("sensor");
            // JSONObject.NULL keeps the key in the event with a JSON null; putting a Java null
            // would remove the key instead.
            event.put("accelerometer", accel != null ? accel : JSONObject.NULL);
            event.put("magneticField", magnet != null ? magnet : JSONObject.NULL);
            event.put("gyroscope", gyro != null ? gyro : JSONObject.NULL);
            CacheManager.getInstance().add(event);
            // Counted only after the event reached the cache, so a failed build leaves the daily
            // count unchanged.
            AgentConfig2.getInstance().incrementSensorCount();
        } catch (JSONException e) {
            e.getMessage();
        }
    }
}
