/*
 * Keeps events in memory until the collector stores them. init builds the single instance and
 * loads any events that release wrote to the cache file in an earlier run. add appends under the
 * instance monitor. flush copies the list, uploads the copy without holding that monitor, and
 * removes exactly the uploaded prefix on success. getInstance returns null until init has run.
 */
package com.solrorix.agent.core.cache;

import android.content.Context;

import com.solrorix.agent.collect.EventCollector;
import com.solrorix.agent.core.AgentConfig2;
import com.solrorix.agent.core.SensorService;
import com.solrorix.agent.core.ServiceProxy;
import com.solrorix.agent.log.AgentLog;
import com.solrorix.agent.util.AgentUtils;
import com.solrorix.agent.util.SpHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the events waiting for upload. init loads what an earlier run left in the cache file,
 * flush uploads the batch and drops it once the collector has stored it, and release writes what
 * is pending to the cache file.
 */
public class CacheManager {
    private static final String FILE_NAME = "solrorix_events.cache";
    /**
     * Null until init; every collector call before it fails on a null instance.
     */
    private static CacheManager instance;
    private final File file;
    /**
     * Guarded by this object's monitor; all reads and changes happen in synchronized code.
     */
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    /**
     * One flush at a time, without holding up add while the batch is on its way.
     */
    private final Object flushLock = new Object();

    private CacheManager(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * Calling init again replaces the instance, and events held only in the old one are lost
     * unless release wrote them first.
     */
    public static synchronized void init(Context context) {
        instance = new CacheManager(context);
        instance.load();
    }

    public static synchronized CacheManager getInstance() {
        return instance;
    }

    public synchronized void add(JSONObject event) {
        events.add(event);
    }

    /**
     * The events left in the cache file become the first of the batch; the file is then removed.
     */
    private synchronized void load() {
        if (!file.exists()) {
            return;
        }
        // The whole file is expected to be one JSON array of event objects.
        try (InputStream in = new FileInputStream(file)) {
            JSONArray cached = new JSONArray(AgentUtils.readText(in));
            for (int i = 0; i < cached.length(); i++) {
                events.add(cached.getJSONObject(i));
            }
        } catch (IOException | JSONException e) {
            AgentLog.d("cache file unreadable: " + e.getMessage());
        }
        // Deleted even when unreadable, so a bad file cannot block later starts and loaded events
        // are not loaded twice.
        file.delete();
    }

    public void flush() {
        synchronized (flushLock) {
            List<JSONObject> batch;
            // The copy is made under this lock, but the upload runs outside it, so add never waits
            // on the network.
            synchronized (this) {
                if (events.isEmpty()) {
                    return;
                }
                batch = new ArrayList<JSONObject>(events);
            }
            try {
                AgentConfig2 state = AgentConfig2.getInstance();
                JSONObject body = new JSONObject();
                body.put("appKey", state.getAppKey());
                body.put("deviceId", state.getDeviceId());
                body.put("deviceToken", SpHelper.getInstance().getString(SensorService.DEVICE_TOKEN_KEY));
                body.put("appVersion", state.getAppVersion());
                // Needs the builder config set; a null AgentConfig throws NullPointerException,
                // which the JSONException catch does not cover.
                body.put("channel", state.getAgentConfig().getChannel());
                body.put("epData", EventCollector.getEpData());
                body.put("steps", state.getStepCount());
                body.put("events", new JSONArray(batch));
                // Network runs on the calling thread. On the main thread Android raises
                // NetworkOnMainThreadException, which post catches, so the batch is simply kept.
                boolean stored = ServiceProxy.getInstance().getSensorService().uploadEvents(body);
                AgentLog.d("flush of " + batch.size() + " events " + (stored ? "stored" : "kept"));
                if (stored) {
                    synchronized (this) {
                        // Removes only the uploaded prefix. Events added during the upload sit
                        // after it, and flushLock stops a second flush from removing anything
                        // meanwhile. For example, 5 events are copied, 2 more arrive during the
                        // upload, and after clearing the first 5 of the 7, the 2 new ones remain.
                        events.subList(0, batch.size()).clear();
                    }
                }
            } catch (JSONException e) {
                AgentLog.d("flush error is " + e.getMessage());
            }
        }
    }

    /**
     * Writes the pending events to the cache file, where the next init finds them.
     */
    public synchronized void release() {
        // Overwrites the file with the full list, and leaves the list in memory as it was.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new JSONArray(events).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            AgentLog.d("cache write error is " + e.getMessage());
        }
    }
}
