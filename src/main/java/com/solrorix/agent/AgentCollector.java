/*
 * Starts the agent's background work. On construction it queues three tasks on one named
 * single-thread scheduler: the start task, a fetch of the config object, and a device-token check
 * one second later. Because the thread is single, these run one after another in that order. It
 * also registers as a task listener with ApplicationStateMonitor, and its execute() asks the
 * SensorCollector owned by AgentManager to schedule a collection. AgentManager must therefore
 * exist before this is built.
 */
package com.solrorix.agent;

import android.content.Context;

import com.solrorix.agent.background.ApplicationStateMonitor;
import com.solrorix.agent.config.AgentConfig;
import com.solrorix.agent.core.AgentConfig2;
import com.solrorix.agent.core.ServiceProxy;
import com.solrorix.agent.listener.Task;
import com.solrorix.agent.task.StartTask;
import com.solrorix.agent.thread.NamedThreadFactory;
import com.solrorix.agent.upload.SensorCollector;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AgentCollector implements Task {
    private static final String logTag = "com.solrorix.agent.a";
    private Context context;
    private ScheduledExecutorService executor = null;
    private SensorCollector sensorCollector;
    /**
     * Counts device-token retries. It is read and changed only inside tasks on the single executor
     * thread, so the checks never overlap.
     */
    private int retryCount = 0;
    /**
     * Latch that lets execute() schedule at most one collection per instance. Nothing here resets
     * it.
     */
    private boolean collectScheduled = false;
    private AgentConfig agentConfig;
    private AgentManager agentManager;

    public AgentCollector(Context context, AgentConfig agentConfig, AgentManager agentManager) {
        if (context == null) {
            return;
        }
        try {
            this.context = context;
            this.agentConfig = agentConfig;
            this.agentManager = agentManager;
            // One thread, so queued tasks run strictly in submission order and never concurrently.
            executor = Executors.newSingleThreadScheduledExecutor(
                    new NamedThreadFactory(logTag));
            ApplicationStateMonitor.getInstance().addTaskListener(this);
            // agentManager is dereferenced here, so it must be non-null for any of the tasks below
            // to be queued.
            sensorCollector = agentManager.getSensorCollector();
            // Marking the agent running lets AgentManager.onStateEntered schedule an immediate
            // collection when the app goes to the background.
            AgentConfig2.getInstance().setRunning(true);
            startCollectTask();
            uploadDeviceInfo();
            // The first token check runs one second after construction. Any retries follow from
            // inside that task.
            scheduleDeviceCheck(1000L);
        } catch (Throwable t) {
        }
    }

    public void stop() {
        // Removes the listener and cancels the tasks still queued on the executor, device-token
        // retries included.
        ApplicationStateMonitor.getInstance().removeTaskListener(this);
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private void uploadDeviceInfo() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread, after StartTask has finished, rather than on the
                // caller's thread.
                JSONObject jsonObject = ServiceProxy.getInstance().getSensorService().getConfigObject(context);
                AgentConfig2.getInstance().setConfigObject(jsonObject);
            }
        };
        executor.execute(runnable);
    }

    private void startCollectTask() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                new StartTask(context).start();
            }
        };
        executor.execute(runnable);
    }

    @Override
    public void execute() {
        if (!collectScheduled) {
            collectScheduled = true;
            // Collection starts 40 seconds after the first execute() call. Later calls are ignored
            // because of the latch.
            sensorCollector.scheduleCollect(40000L);
        }
    }

    /**
     * Requests the device token, retrying up to three times 20 seconds apart while it is empty.
     */
    private void scheduleDeviceCheck(long delayMillis) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String deviceToken = ServiceProxy.getInstance().getSensorService().getDeviceToken(context, agentConfig.isUseCustomDeviceID());
                // Trace: the first check runs at about 1 s. If it gets an empty or null token,
                // retries run at about 21, 41 and 61 s. Once retryCount reaches 3, no further
                // check is scheduled.
                if (deviceToken == null || deviceToken.equals("")) {
                    if (retryCount < 3) {
                        retryCount++;
                        scheduleDeviceCheck(20000L);
                    }
                }
            }
        };
        executor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }
}
