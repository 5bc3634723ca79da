/*
 * Sets up the agent and follows the activity lifecycle to detect page jumps and moves between
 * foreground and background. The constructor initialises the cache and the shared AgentConfig2
 * state. It then registers lifecycle and component callbacks, starts the event service and creates
 * the SensorCollector. Finally it queues a device profile and settings fetch on its own
 * single-thread executor. onActivityPaused, onActivityStarted and onActivityStopped track the
 * previous and current activity names and the initialized flag. From these they decide whether to
 * record a jump or notify ApplicationStateMonitor. onStateEntered and onStateExited use the
 * background flag to handle each transition once, recording boundary jumps with an empty activity
 * name. shutdown() undoes the setup.
 */
package com.solrorix.agent;

import android.app.Activity;
import android.content.Context;

import com.solrorix.agent.background.ApplicationStateEvent;
import com.solrorix.agent.background.ApplicationStateMonitor;
import com.solrorix.agent.config.AgentConfig;
import com.solrorix.agent.core.AgentConfig2;
import com.solrorix.agent.core.ServiceProxy;
import com.solrorix.agent.core.cache.CacheManager;
import com.solrorix.agent.collect.EventCollector;
import com.solrorix.agent.entity.AgentSettings;
import com.solrorix.agent.entity.DeviceProfile;
import com.solrorix.agent.listener.ActivityLifecycleBackgroundListener;
import com.solrorix.agent.listener.BaseAgentListener;
import com.solrorix.agent.listener.ListenerCallbacks;
import com.solrorix.agent.thread.NamedThreadFactory;
import com.solrorix.agent.upload.SensorCollector;
import com.solrorix.agent.util.AgentUtils;
import com.solrorix.agent.util.SpHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 控制采集触发机制及处理
 */
public class AgentManager implements ListenerCallbacks.ActivityStateCallback,
        ListenerCallbacks.ApplicationStateCallback {

    private static final String logTag = "com.solrorix.agent.b";
    private Context context;
    /**
     * Starts empty, so the very first onActivityStarted fails the name test and notifies the
     * foreground instead of recording a jump.
     */
    private String previousActivityName = "";
    private String currentActivityName = "";
    private ScheduledExecutorService executor = null;
    /**
     * Starts true, so the first onStateExited records an entry jump and flips it. onStateEntered
     * does nothing until that has happened.
     */
    private boolean background = true;
    private SensorCollector sensorCollector;
    private AgentConfig agentConfig;
    private BaseAgentListener baseAgentListener;

    public AgentManager(Context context, AgentConfig agentConfig) {
        if (context == null) {
            return;
        }
        try {
            this.context = context;
            // Must run before any CacheManager.getInstance() call in onStateEntered or shutdown.
            CacheManager.init(context);
            this.agentConfig = agentConfig;
            // Publishes the config through the AgentConfig2 singleton, which the collector side
            // also reads.
            AgentConfig2.getInstance().setAgentConfig(agentConfig);
            executor = Executors.newSingleThreadScheduledExecutor(
                    new NamedThreadFactory(logTag));
            // Set before lifecycle callbacks are registered, so the first onActivityStarted with a
            // known activity name records a page jump instead of notifying the return to the
            // front.
            AgentConfig2.getInstance().setInitialized(true);
            // Activity lifecycle callbacks exist only from API 14. On older devices only the plain
            // listener's component callbacks are registered, and the activity methods here are not
            // driven by it.
            if (android.os.Build.VERSION.SDK_INT
                    >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                baseAgentListener = new ActivityLifecycleBackgroundListener(context);
                ((android.app.Application) context.getApplicationContext())
                        .registerActivityLifecycleCallbacks(
                                (android.app.Application.ActivityLifecycleCallbacks) baseAgentListener);
            } else {
                baseAgentListener = new BaseAgentListener();
            }
            context.registerComponentCallbacks(baseAgentListener);
            // initCollect comes before startCollect. shutdown reverses this with stopCollect,
            // releaseCollect and destroyCollect.
            ServiceProxy.getInstance().getEventService().initCollect(context);
            ServiceProxy.getInstance().getEventService().startCollect(context);
            ApplicationStateMonitor.getInstance().addLifecycleListener(this);
            ApplicationStateMonitor.getInstance().addActivityListener(this);

            AgentConfig2.getInstance().setAppVersion(
                    AgentUtils.getAppVersion(agentConfig.getApplicationToken()));
            EventCollector.loadEpData();
            // A stored count of 0 becomes 1. Because onStateEntered collects only while the count
            // is below 4, a fresh count allows collection.
            if (AgentConfig2.getInstance().getEventCount() == 0) {
                AgentConfig2.getInstance().incrementEventCount();
            }
            AgentConfig2.getInstance().setAppKey(agentConfig.getApplicationToken());
            // Both ids are freshly generated on every construction. deviceId is generated again on
            // each return from the background.
            AgentConfig2.getInstance().setDeviceId(AgentUtils.generateId());
            AgentConfig2.getInstance().setToken(AgentUtils.generateId());
            String dateKey = SpHelper.getInstance().getString("DATE_KEY");
            // Daily rollover. If DATE_KEY holds an earlier date D, the count stored under
            // "SOLRORIX_SENSOR_COLLECT_NUM_" + D is removed and DATE_KEY becomes today. When
            // DATE_KEY is absent, nothing is removed or written here.
            if (dateKey != null && !dateKey.equals(AgentUtils.getDateString())) {
                SpHelper.getInstance().remove("SOLRORIX_SENSOR_COLLECT_NUM_" + dateKey);
                SpHelper.getInstance().putString("DATE_KEY", AgentUtils.getDateString());
            }
            // Created here and handed out through getSensorCollector, so AgentCollector must be
            // built after this constructor.
            sensorCollector = new SensorCollector(context, agentConfig);
            // Queued on the executor, so the profile and settings arrive after the constructor
            // returns.
            initSessionInfo();
        } catch (Throwable t) {
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Remembered as the "from" side of the next page jump recorded in onActivityStarted.
        previousActivityName = activity.getComponentName().getClassName();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivityName = activity.getComponentName().getClassName();
        // Records a jump only when initialised and a paused activity name is known. Otherwise
        // the return to the front is notified. initialized is then set true, so only the first
        // start after onActivityStopped cleared it takes the notify path.
        if (AgentConfig2.getInstance().isInitialized()
                && previousActivityName != null
                && !previousActivityName.equals("")) {
            if (AgentConfig2.getInstance().isCollectEnabled()) {
                EventCollector.collectPageJump(previousActivityName, currentActivityName);
            }
        } else {
            ApplicationStateMonitor.getInstance().notifyForeground(currentActivityName);
        }
        AgentConfig2.getInstance().setInitialized(true);
    }

    /**
     * Stops sensor collection before releasing the cache and tearing down the event service.
     * Listeners are removed next, then the app's callbacks, and the executor ends once its queued
     * work is done.
     */
    public void shutdown() {
        if (sensorCollector != null) {
            sensorCollector.stop();
        }
        CacheManager.getInstance().release();
        ServiceProxy.getInstance().getEventService().stopCollect();
        ServiceProxy.getInstance().getEventService().releaseCollect(context);
        ServiceProxy.getInstance().getEventService().destroyCollect(context);
        ApplicationStateMonitor.getInstance().removeActivityListener(this);
        ApplicationStateMonitor.getInstance().removeLifecycleListener(this);
        if (baseAgentListener instanceof ActivityLifecycleBackgroundListener) {
            ((android.app.Application) context.getApplicationContext())
                    .unregisterActivityLifecycleCallbacks((ActivityLifecycleBackgroundListener) baseAgentListener);
        }
        context.unregisterComponentCallbacks(baseAgentListener);
        executor.shutdown();
    }

    /**
     * Returns null if the constructor returned early on a null context or threw before the
     * collector was created.
     */
    public SensorCollector getSensorCollector() {
        return sensorCollector;
    }

    @Override
    public void onStateEntered(ApplicationStateEvent event, String activityName) {
        // The guard makes repeated background notifications record the exit jump and flush only
        // once per transition.
        if (!background) {
            background = true;
            try {
                if (AgentConfig2.getInstance().isCollectEnabled()) {
                    // The empty target marks leaving the app. onStateExited uses an empty source
                    // for entering it.
                    EventCollector.collectPageJump(activityName, "");
                }
                // Collects at once only after AgentCollector has marked the agent running and
                // while the event count is below 4. For example, a count of 3 collects and a count
                // of 4 skips.
                if (AgentConfig2.getInstance().isRunning()
                        && AgentConfig2.getInstance().getEventCount() < 4) {
                    sensorCollector.scheduleCollect(0L);
                }
                // Flush and count persistence run on the executor, off the caller's thread. The
                // count is stored under today's date, which the constructor's rollover deletes
                // once the date changes.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        CacheManager.getInstance().flush();
                        // save collect sensor count
                        SpHelper.getInstance().putInt("SOLRORIX_SENSOR_COLLECT_NUM_"
                                + AgentUtils.getDateString(), AgentConfig2.getInstance().getSensorCount());
                    }
                };
                executor.execute(runnable);
            } catch (Throwable t) {
            }
        }
    }

    @Override
    public void onStateExited(ApplicationStateEvent event, String activityName) {
        if (background) {
            background = false;
            // A new device id is generated at the start of each foreground stretch.
            AgentConfig2.getInstance().setDeviceId(AgentUtils.generateId());
            if (AgentConfig2.getInstance().isCollectEnabled()) {
                EventCollector.collectPageJump("", activityName);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The stopped activity also becomes the "from" side of the next jump.
        previousActivityName = activity.getComponentName().getClassName();
        // When the app is no longer in the foreground, initialized is cleared, so the next
        // onActivityStarted notifies the return to the front.
        if (!AgentUtils.isAppInForeground(activity)) {
            AgentConfig2.getInstance().setInitialized(false);
            ApplicationStateMonitor.getInstance().notifyBackground(previousActivityName);
        }
    }

    private void initSessionInfo() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Fetched in order on the executor. The settings request uses the configured
                // channel.
                DeviceProfile deviceProfile = ServiceProxy.getInstance().getSensorService()
                        .getDeviceProfile(context);
                AgentConfig2.getInstance().setDeviceProfile(deviceProfile);
                AgentSettings agentSettings = ServiceProxy.getInstance().getSensorService()
                        .getAgentSettings(context, agentConfig.getChannel());
                AgentConfig2.getInstance().setAgentSettings(agentSettings);
            }
        };
        executor.execute(runnable);
    }
}
