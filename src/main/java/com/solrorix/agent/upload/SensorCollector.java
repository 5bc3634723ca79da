/*
 * Runs sensor collections on one background thread. The constructor restores today's collection
 * count from preferences before any collection is scheduled. Each scheduled run reads the current
 * sensor list from AgentConfig2, hands it to SolrorixSensor, starts a window and step sensing,
 * then bumps the event count. stop shuts the executor down for good, so a stopped collector cannot
 * be reused.
 */
package com.solrorix.agent.upload;

import android.content.Context;

import com.solrorix.agent.config.AgentConfig;
import com.solrorix.agent.core.AgentConfig2;
import com.solrorix.agent.entity.SensorInfo;
import com.solrorix.agent.sensor.SolrorixSensor;
import com.solrorix.agent.thread.NamedThreadFactory;
import com.solrorix.agent.util.AgentUtils;
import com.solrorix.agent.util.SpHelper;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Starts sensor windows and step counting on the sensors that the collector's settings list.
 */
public class SensorCollector {
    private static final String TAG = SensorCollector.class.getName();
    private final SolrorixSensor solrorixSensor;
    /**
     * With a single thread, scheduled collections run one after another and never overlap on
     * solrorixSensor.
     */
    private final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(TAG));

    /**
     * Reads today's window count, so that the daily limit holds across restarts, and stores
     * today's date when DATE_KEY is missing, so that the manager removes the count once the day is
     * over. The sensors come from AgentConfig2's settings; agentConfig is not read.
     */
    public SensorCollector(Context context, AgentConfig agentConfig) {
        this.solrorixSensor = new SolrorixSensor(context);
        String today = AgentUtils.getDateString();
        // The key ends with today's yyyyMMdd string, so each day has its own counter, and a
        // missing key reads as 0.
        AgentConfig2.getInstance().setSensorCount(
                SpHelper.getInstance().getInt("SOLRORIX_SENSOR_COLLECT_NUM_" + today));
        if (SpHelper.getInstance().getString("DATE_KEY") == null) {
            SpHelper.getInstance().putString("DATE_KEY", today);
        }
    }

    /**
     * After the delay, starts a window and the step sensor, and counts the collection. Nothing
     * starts while no sensors are listed, or once stop was called.
     */
    public void scheduleCollect(long delayMillis) {
        // ScheduledExecutorService.schedule throws RejectedExecutionException after shutdown; this
        // check makes a call made after stop do nothing.
        if (executor.isShutdown()) {
            return;
        }
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                // The list is read when the task runs, not when it is scheduled, so settings that
                // arrive during the delay are used.
                List<SensorInfo> sensors = AgentConfig2.getInstance().getCollectConfig();
                if (sensors.isEmpty()) {
                    return;
                }
                solrorixSensor.setCollectors(sensors);
                solrorixSensor.startSensorCollect();
                solrorixSensor.startStepSensor();
                AgentConfig2.getInstance().incrementEventCount();
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Drops collections not yet started, ends an open window and stops step counting.
     */
    public void stop() {
        // shutdownNow also interrupts a collection that is running, before the sensors are
        // stopped.
        executor.shutdownNow();
        solrorixSensor.stopAllSensors();
        solrorixSensor.stopStepCounting();
    }
}
