/*
 * Public entry point for the agent. The static builder writes into one shared AgentConfig, start()
 * stores the context and builds AgentManager, and startTask() then builds AgentCollector from that
 * manager. The expected order is withApplicationToken, any with* calls, start(appContext), then
 * startTask(). logCustom and setEpData pass data to EventCollector on a new thread per call, and
 * openCollect posts to a Handler. Every piece of agent state is static, so one agent serves the
 * whole process.
 */
package com.solrorix.agent;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.solrorix.agent.config.AgentConfig;
import com.solrorix.agent.core.ServiceProxy;
import com.solrorix.agent.collect.EventCollector;
import com.solrorix.agent.log.AgentLog;
import com.solrorix.agent.util.AgentUtils;
import com.solrorix.agent.util.SpHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class Solrorix {
    private static final String TAG = Solrorix.class.getName();
    /**
     * Shared by every Solrorix instance, so each builder call changes the single configuration that
     * start() and startTask() read.
     */
    private static final AgentConfig agentConfig = new AgentConfig();
    private static AgentCollector agentCollector;
    private static AgentManager agentManager;
    protected static Context mContext;
    /**
     * Set to true by start() and back to false by stopSolrorix().
     */
    protected static boolean started = false;
    protected static AtomicBoolean atomicBoolean;
    /**
     * Kept per instance, but its value is copied into the shared config.
     */
    protected boolean useCustomDeviceID = false;

    protected Solrorix(String applicationToken) {
        // Each construction overwrites the shared token and resets the API version to "v5".
        agentConfig.setApplicationToken(applicationToken);
        agentConfig.setApiVerion("v5");
    }

    public static void logCustom(final String dataKey, final String dataValue) {
        // Uses the default priority of 1.
        logCustom(dataKey, dataValue, 1);
    }

    public static void logCustom(final String dataKey, final String dataValue, final int logPriority) {
        // Each call starts its own thread, so calls made close together are not ordered against
        // one another.
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventCollector.collectMapData(dataKey, dataValue, logPriority);
            }
        }).start();
    }

    public static void openCollect() {
        if (mContext != null) {
            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one, such as the main thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ServiceProxy.getInstance().getEventService().openCollect(mContext);
                }
            });
        }
    }

    public static void setEpData(final String epData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventCollector.dispatchWebData(epData);
            }
        }).start();
    }

    public static void startTask() {
        // Runs once until stopSolrorix clears the flag. A second call while the flag is true does
        // nothing.
        if (atomicBoolean == null || !atomicBoolean.get()) {
            // A fresh flag object is created each time the task starts.
            atomicBoolean = new AtomicBoolean(true);
            try {
                // Reads mContext and agentManager set by start(), so start() must run first. With a
                // null mContext the collector returns without scheduling anything.
                agentCollector = new AgentCollector(mContext, agentConfig, agentManager);
            } catch (Throwable e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    private static void stopSolrorix() {
        // Expects startTask() to have created the flag. The agentCollector check skips teardown
        // when no collector was built.
        if (atomicBoolean.get() && agentCollector != null) {
            try {
                // The flag is cleared before teardown, and started is reset in finally even if
                // teardown throws.
                atomicBoolean.getAndSet(false);
                // The manager is shut down before the collector stops, then both references are
                // dropped so startTask can build new ones.
                agentManager.shutdown();
                agentCollector.stop();
                agentManager = null;
                agentCollector = null;
            } finally {
                started = false;
            }
        }
    }

    public static Solrorix withApplicationToken(final String applicationToken) {
        return new Solrorix(applicationToken);
    }

    public Solrorix withCollectorAddress(final String collectorAddress) {
        agentConfig.setCollectorHost(collectorAddress);
        return this;
    }

    public Solrorix withLoggingEnabled(final boolean loggingEnabled) {
        agentConfig.setLoggingEnabled(loggingEnabled);
        return this;
    }

    public Solrorix withChannel(final String channel) {
        agentConfig.setChannel(channel);
        return this;
    }

    public Solrorix withCustomDeviceID(final boolean deviceID) {
        useCustomDeviceID = deviceID;
        agentConfig.setUseCustomDeviceID(useCustomDeviceID);
        return this;
    }

    public void start(Context appContext) {
        // The permission check comes first, so a denied permission returns silently even when the
        // context is null.
        if (!AgentUtils.isPermissionGranted(appContext)) {
            return;
        }
        // The token can only come from withApplicationToken.
        if (appContext == null || agentConfig.getApplicationToken() == null) {
            throw new IllegalStateException(" Solrorix mContext or apptoken is null");
        }
        try {
            mContext = appContext;
            // Must be set before AgentManager is constructed, because its constructor reads
            // SpHelper for the date rollover.
            SpHelper.setContext(mContext);
            AgentLog.setContext(mContext);
            started = true;
            // Must exist before startTask() so that AgentCollector can get its SensorCollector.
            agentManager = new AgentManager(appContext, agentConfig);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
