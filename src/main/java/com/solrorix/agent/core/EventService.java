/*
 * Switches collection on and off at two levels: the collect-enabled flag in AgentConfig2, which is
 * persisted through SpHelper, and TouchTracker's tracking flag for this run. initCollect restores
 * the stored flag, openCollect sets and stores it, and releaseCollect clears it only in memory.
 * Touches are recorded only while both flags are on.
 */
package com.solrorix.agent.core;

import android.content.Context;

import com.solrorix.agent.util.SpHelper;

/**
 * Opens and closes collection. The open switch is stored, so collection stays open across
 * restarts once openCollect was called.
 */
public class EventService {
    private static final String COLLECT_OPEN_KEY = "SOLRORIX_COLLECT_OPEN";

    public void initCollect(Context context) {
        // Copies the stored switch into runtime state; call it before anything reads
        // isCollectEnabled.
        AgentConfig2.getInstance().setCollectEnabled(SpHelper.getInstance().getBoolean(COLLECT_OPEN_KEY));
    }

    public void startCollect(Context context) {
        // Turns on touch tracking only; touches are still dropped until collection is enabled.
        TouchTracker.setTracking(true);
    }

    public void openCollect(Context context) {
        AgentConfig2.getInstance().setCollectEnabled(true);
        // Stored as well, so the next initCollect starts with collection already enabled.
        SpHelper.getInstance().putBoolean(COLLECT_OPEN_KEY, true);
    }

    public void stopCollect() {
        // Leaves the collect-enabled flag untouched; only touch tracking stops.
        TouchTracker.setTracking(false);
    }

    /**
     * Closes collection for this run; the stored switch stays for the next start.
     */
    public void releaseCollect(Context context) {
        AgentConfig2.getInstance().setCollectEnabled(false);
    }

    /**
     * Undoes the initialisation that the manager's start set.
     */
    public void destroyCollect(Context context) {
        AgentConfig2.getInstance().setInitialized(false);
    }
}
