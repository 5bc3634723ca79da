/*
 * Records touch downs and ups as events in the CacheManager. Recording happens only while tracking
 * is on and collection is enabled in AgentConfig2. EventService is the only caller that switches
 * tracking.
 */
package com.solrorix.agent.core;

import android.app.Activity;
import android.view.MotionEvent;

import com.solrorix.agent.collect.EventCollector;
import com.solrorix.agent.core.cache.CacheManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns touch downs and ups on a tracked window into events, while tracking runs and collection is
 * open.
 */
public class TouchTracker {
    /**
     * Volatile because EventService may switch it from a thread other than the one delivering
     * touches.
     */
    private static volatile boolean tracking;

    /**
     * Package-private, so only code in this package can start or stop tracking.
     */
    static void setTracking(boolean on) {
        tracking = on;
    }

    public static void dispatchTouch(Activity activity, MotionEvent event) {
        int action = event.getActionMasked();
        // All three must hold: tracking on, collection enabled, and a down or up action. Moves,
        // cancels and extra-pointer downs or ups are ignored.
        if (!tracking || !AgentConfig2.getInstance().isCollectEnabled()
                || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP)) {
            return;
        }
        try {
            JSONObject touch = EventCollector.newEvent("touch");
            touch.put("activity", activity.getComponentName().getClassName());
            touch.put("action", action == MotionEvent.ACTION_DOWN ? "down" : "up");
            // Coordinates of the first pointer as the MotionEvent reports them.
            touch.put("x", event.getX());
            touch.put("y", event.getY());
            CacheManager.getInstance().add(touch);
        } catch (JSONException e) {
            e.getMessage();
        }
    }
}
