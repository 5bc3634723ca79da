/*
 * Writes debug lines to Logcat, only when the builder config exists and its logging switch is on.
 */
package com.solrorix.agent.log;

import android.content.Context;
import android.util.Log;

import com.solrorix.agent.config.AgentConfig;
import com.solrorix.agent.core.AgentConfig2;

/**
 * The agent's Logcat lines, tagged with the host package, written only while the builder's
 * logging switch is on.
 */
public class AgentLog {
    /**
     * Stays "Solrorix" until setContext adds the host package name.
     */
    private static String tag = "Solrorix";

    public static void setContext(Context context) {
        tag = "Solrorix/" + context.getPackageName();
    }

    public static void d(String message) {
        AgentConfig config = AgentConfig2.getInstance().getAgentConfig();
        // The null check lets logging run before the builder config is set; such lines are
        // dropped.
        if (config != null && config.isLoggingEnabled()) {
            Log.d(tag, message);
        }
    }
}
