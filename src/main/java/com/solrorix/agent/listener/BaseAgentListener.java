/*
 * Implements ComponentCallbacks2 with empty bodies, so subclasses override only what they use.
 */
package com.solrorix.agent.listener;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

/**
 * The component callbacks that AgentManager registers; subclasses act on the ones they need.
 */
public class BaseAgentListener implements ComponentCallbacks2 {

    /**
     * Does nothing; memory trims pass through unless a subclass acts on them.
     */
    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
