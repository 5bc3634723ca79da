/*
 * Talks to the collector and assembles the data it needs. post builds the URL from AgentConfig,
 * adds appKey to the body, sends it as UTF-8 JSON and parses the reply of a 200 answer. The public
 * requests shape their bodies and turn replies into settings, a config object, a device token or
 * an upload result. Device identity comes from ANDROID_ID or from a generated id persisted in
 * SpHelper. The device token is cached the same way.
 */
package com.solrorix.agent.core;

import android.content.Context;
import android.provider.Settings;

import com.solrorix.agent.config.AgentConfig;
import com.solrorix.agent.entity.AgentSettings;
import com.solrorix.agent.entity.DeviceProfile;
import com.solrorix.agent.entity.SensorInfo;
import com.solrorix.agent.log.AgentLog;
import com.solrorix.agent.util.AgentUtils;
import com.solrorix.agent.util.SpHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the device profile and talks to the collector: JSON over HTTP POST to
 * collectorAddress/apiVersion/name, every body carrying the appKey. A request that fails gives
 * null, never an exception.
 */
public class SensorService {
    /**
     * Public because CacheManager.flush reads the stored token for each upload.
     */
    public static final String DEVICE_TOKEN_KEY = "SOLRORIX_DEVICE_TOKEN";
    private static final String CUSTOM_DEVICE_ID_KEY = "SOLRORIX_CUSTOM_DEVICE_ID";
    /**
     * Applied separately to connecting and to reading, so one slow request can block its thread
     * well over ten seconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    public DeviceProfile getDeviceProfile(Context context) {
        try {
            // Built fresh on each call, from the app version that is in AgentConfig2 at that
            // moment.
            return new DeviceProfile(context, AgentConfig2.getInstance().getAppVersion());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The sensors that the collector lists for the channel.
     */
    public AgentSettings getAgentSettings(Context context, String channel) {
        try {
            JSONObject body = new JSONObject();
            body.put("channel", channel);
            // Blocks the calling thread for the whole network round trip.
            JSONObject reply = post("settings", body);
            if (reply == null) {
                return null;
            }
            // A reply without a "sensors" array, or any sensor without integer "type" and "gears",
            // throws JSONException, and the whole settings result is null. For example,
            // [{"type":1,"gears":3}] gives one SensorInfo(1, 3), while [{"type":1}] gives null.
            JSONArray sensors = reply.getJSONArray("sensors");
            List<SensorInfo> sensorInfoList = new ArrayList<SensorInfo>();
            for (int i = 0; i < sensors.length(); i++) {
                JSONObject sensor = sensors.getJSONObject(i);
                sensorInfoList.add(new SensorInfo(sensor.getInt("type"), sensor.getInt("gears")));
            }
            return new AgentSettings(sensorInfoList);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Uploads the device profile; the collector's reply is the config object.
     */
    public JSONObject getConfigObject(Context context) {
        try {
            JSONObject body = new JSONObject();
            // Needs the builder config in AgentConfig2; getAgentConfig returning null throws here,
            // outside the JSONException catch.
            body.put("deviceId", getDeviceId(context,
                    AgentConfig2.getInstance().getAgentConfig().isUseCustomDeviceID()));
            body.put("profile", getDeviceProfile(context).toJson());
            return post("device", body);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The stored device token, else the collector's, which is then stored.
     */
    public String getDeviceToken(Context context, boolean useCustomDeviceID) {
        String token = SpHelper.getInstance().getString(DEVICE_TOKEN_KEY);
        // Once stored, a token is always returned and never fetched again.
        if (token != null) {
            return token;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("deviceId", getDeviceId(context, useCustomDeviceID));
            JSONObject reply = post("token", body);
            // optString with a null fallback treats a reply without "token" like a failed request.
            token = reply != null ? reply.optString("token", null) : null;
            if (token != null) {
                // Stored only when present, so a failed call is retried the next time.
                SpHelper.getInstance().putString(DEVICE_TOKEN_KEY, token);
            }
            return token;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * True once the collector answered 200, which means it stored the batch.
     */
    public boolean uploadEvents(JSONObject batch) {
        // Any non-200 answer or failure gives false, and CacheManager then keeps the batch.
        return post("events", batch) != null;
    }

    /**
     * A generated id kept in SpHelper when custom, else ANDROID_ID.
     */
    private String getDeviceId(Context context, boolean useCustomDeviceID) {
        if (!useCustomDeviceID) {
            // ANDROID_ID is read on each call, not cached.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        String deviceId = SpHelper.getInstance().getString(CUSTOM_DEVICE_ID_KEY);
        // Generated once, then the same id is returned across restarts until the stored value is
        // removed.
        if (deviceId == null) {
            deviceId = AgentUtils.generateId();
            SpHelper.getInstance().putString(CUSTOM_DEVICE_ID_KEY, deviceId);
        }
        return deviceId;
    }

    /**
     * The reply of a 200 answer, else null.
     */
    private JSONObject post(String name, JSONObject body) {
        AgentConfig config = AgentConfig2.getInstance().getAgentConfig();
        HttpURLConnection connection = null;
        try {
            // Written into the caller's own body object, so the caller sees appKey added after the
            // call.
            body.put("appKey", AgentConfig2.getInstance().getAppKey());
            // With collectorHost "H", apiVerion "v1" and name "events", the URL is "H/v1/events".
            URL url = new URL(config.getCollectorHost() + "/" + config.getApiVerion() + "/" + name);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            // Closing the stream finishes the body before getResponseCode reads the answer.
            out.close();
            int status = connection.getResponseCode();
            AgentLog.d("request " + name + " answered " + status);
            // Only 200 counts; other success codes such as 201 or 204 also give null.
            if (status != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // A reply body that is not a JSON object throws JSONException, which the catch
                // below turns into null.
                return new JSONObject(AgentUtils.readText(in));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            AgentLog.d("request " + name + " failed: " + e);
            return null;
        } finally {
            // Always releases the connection, whether the request succeeded or failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
