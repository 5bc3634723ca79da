/*
 * Records a "start" event carrying the host package name in the shared cache, then asks the cache
 * to upload.
 */
package com.solrorix.agent.task;

import android.content.Context;

import com.solrorix.agent.collect.EventCollector;
import com.solrorix.agent.core.cache.CacheManager;

import org.json.JSONException;

/**
 * Records the start of a run and uploads it with whatever is cached.
 */
public class StartTask {
    private final Context context;

    public StartTask(Context context) {
        this.context = context;
    }

    public void start() {
        try {
            CacheManager.getInstance().add(EventCollector.newEvent("start")
                    .put("packageName", context.getPackageName()));
        } catch (JSONException e) {
            e.getMessage();
        }
        // This runs even when building the event failed, so anything already cached is still sent.
        CacheManager.getInstance().flush();
    }
}
