/*
 * Collects short bursts of accelerometer, magnetic field and gyroscope samples, plus step counts,
 * and hands the buffered samples to EventCollector as JSON. Start and stop requests are posted to
 * one single-thread scheduled executor, so registration and the collecting and stepStarted flags
 * change on that thread. Sensor callbacks append to each SensorInfo's buffers under the object
 * lock, which flushData shares. A session registers every configured sensor, then a check runs
 * after 600 ms and every 1.5 s until the session ends. At that point listeners are removed and
 * flushData builds and sends the payloads.
 */
package com.solrorix.agent.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;

import com.solrorix.agent.core.AgentConfig2;
import com.solrorix.agent.collect.EventCollector;
import com.solrorix.agent.entity.SensorInfo;
import com.solrorix.agent.thread.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolrorixSensor implements SensorEventListener, SensorEventHandler, SensorCallback {
    private static final String TAG = SolrorixSensor.class.getName();
    /**
     * The single worker thread serializes all registration work without locks.
     */
    private final ScheduledExecutorService executor;
    private Context context;
    private SensorManager sensorManager;
    private SensorHelper sensorHelper;
    /**
     * Snapshot of every device sensor, refreshed at each session start. findSensor resolves types
     * against it.
     */
    private List<Sensor> sensors = new ArrayList<Sensor>();
    /**
     * Configured sensors with their per-session sample buffers. It is null until setCollectors
     * runs, and startSensorCollect does nothing while it is null or empty.
     */
    private List<SensorInfo> collectors = null;
    private boolean collecting = false;
    private boolean stepStarted = false;
    /**
     * storeJson replaces these per-type payloads with built JSON, and clearJson sets them to null
     * when a type gathered no samples. startSensorCollect resets all three to empty objects.
     */
    private JSONObject accelJson = new JSONObject();
    private JSONObject magnetJson = new JSONObject();
    private JSONObject gyroJson = new JSONObject();
    /**
     * elapsedRealtime of the session's first event. Zero means no event yet, and flushData resets
     * it to zero.
     */
    private long firstEventTime = 0L;
    /**
     * Accelerometer samples this session, copied from that collector's sampleCount.
     */
    private int accelCount = 0;
    /**
     * Set false by every event and true when the scheduled check ends the session.
     */
    private boolean idle = true;

    public SolrorixSensor(Context context) {
        this.context = context;
        this.executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(TAG));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        this.onSensorEvent(event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private SensorInfo findCollector(int type) {
        SensorInfo info = null;
        Iterator<SensorInfo> iterator = this.collectors.iterator();

        while (iterator.hasNext()) {
            info = iterator.next();
            if (info.getType() == type) {
                return info;
            }
        }

        return null;
    }

    /**
     * Lazily gets the system SensorManager and the helper, then registers each configured type at
     * its gears rate. A type the device lacks is skipped by registerSensor without error.
     */
    private void registerSensors() {
        if (this.sensorManager == null) {
            this.sensorManager = (SensorManager) this.context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        }

        if (this.sensorHelper == null) {
            this.sensorHelper = new SensorHelper();
        }

        // findSensor searches this cached list, so it must be refreshed
        // before any registerSensor call.
        this.sensors = this.sensorManager.getSensorList(Sensor.TYPE_ALL);
        Iterator<SensorInfo> iterator = this.collectors.iterator();

        while (iterator.hasNext()) {
            SensorInfo info = iterator.next();
            this.registerSensor(info.getType(), info.getGears());
        }

        // The first session check runs at 600 ms. Later checks reschedule themselves every 1.5 s.
        this.scheduleCheck(600L);
    }

    /**
     * Removes the step listener from the same source registerStepCounter would choose: step
     * counter, else step detector, else the helper's own detection. It then clears stepStarted so
     * startStepSensor can register again. It does nothing before a SensorManager exists.
     */
    public void stopStepCounting() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (SolrorixSensor.this.sensorManager != null) {
                    Sensor stepCounterSensor = SolrorixSensor.this.sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                    Sensor stepDetectorSensor = SolrorixSensor.this.sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
                    if (stepCounterSensor != null) {
                        SolrorixSensor.this.sensorManager.unregisterListener(SolrorixSensor.this.sensorHelper, stepCounterSensor);
                    } else if (stepDetectorSensor != null) {
                        SolrorixSensor.this.sensorManager.unregisterListener(SolrorixSensor.this.sensorHelper, stepDetectorSensor);
                    } else {
                        SolrorixSensor.this.sensorHelper.stopStepDetection(SolrorixSensor.this.sensorManager);
                    }

                    SolrorixSensor.this.stepStarted = false;
                }

            }
        };
        this.executor.execute(task);
    }

    public void startSensorCollect() {
        try {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // The request is dropped unless collectors are set and non-empty, no session
                    // is running, and the AgentConfig2 sensor count is below 15. The payloads are
                    // reset so a slot set to null by the last flush starts as an empty object
                    // again.
                    if (SolrorixSensor.this.collectors != null && SolrorixSensor.this.collectors.size() > 0 && !SolrorixSensor.this.collecting && AgentConfig2.getInstance().getSensorCount() < 15) {
                        SolrorixSensor.this.collecting = true;
                        SolrorixSensor.this.accelJson = new JSONObject();
                        SolrorixSensor.this.magnetJson = new JSONObject();
                        SolrorixSensor.this.gyroJson = new JSONObject();
                        SolrorixSensor.this.registerSensors();
                    }

                }
            };
            this.executor.execute(task);
        } catch (Exception e) {
        }

    }

    public void startStepSensor() {
        try {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // The stepStarted guard makes repeated calls register only once. This object
                    // is passed as the callback that receives step counts in onStepCount.
                    if (!SolrorixSensor.this.stepStarted) {
                        SolrorixSensor.this.stepStarted = true;
                        SolrorixSensor.this.registerStepSensor(SolrorixSensor.this);
                    }

                }
            };
            this.executor.submit(task);
        } catch (Exception e) {
        }

    }

    private void stopSensor(int type) {
        Sensor s = this.findSensor(type);
        if (s != null && this.sensorManager != null) {
            if (type != Sensor.TYPE_ACCELEROMETER) {
                this.sensorManager.unregisterListener(this, s);
            } else {
                this.sensorHelper.unregisterAccelerometer(this.sensorManager);
            }
        }

    }

    /**
     * Turns each collector's buffers into its type's payload, sends all three payloads, and resets
     * buffers and counters for the next session. It shares the object lock with onSensorEvent, so
     * no sample is appended while buffers are read and replaced.
     */
    private synchronized void flushData() {
        try {
            this.firstEventTime = 0L;
            this.accelCount = 0;
            Iterator<SensorInfo> iterator = this.collectors.iterator();

            while (iterator.hasNext()) {
                SensorInfo info = iterator.next();
                if (info.xBuffer.length() > 0) {
                    // drop the trailing separators
                    info.xBuffer.deleteCharAt(info.xBuffer.length() - 1);
                    // y and z stay empty for a sensor that reports fewer values
                    if (info.yBuffer.length() > 0) {
                        info.yBuffer.deleteCharAt(info.yBuffer.length() - 1);
                    }
                    if (info.zBuffer.length() > 0) {
                        info.zBuffer.deleteCharAt(info.zBuffer.length() - 1);
                    }
                    String xValues = info.xBuffer.toString();
                    String yValues = info.yBuffer.toString();
                    String zValues = info.zBuffer.toString();
                    // Every sample appends a timestamp as well as an x value, so this buffer is
                    // non-empty whenever xBuffer is.
                    info.timestampBuffer.deleteCharAt(info.timestampBuffer.length() - 1);
                    this.storeJson(info.getType(), xValues, yValues, zValues, info.timestampBuffer.toString());
                } else {
                    // A type with no samples this session sends null in its slot.
                    this.clearJson(info.getType());
                }

                info.sampleCount = 0;
                info.xBuffer = new StringBuffer();
                info.yBuffer = new StringBuffer();
                info.zBuffer = new StringBuffer();
                info.timestampBuffer = new StringBuffer();
            }

            // A slot whose type is not among the collectors still holds the empty object set at
            // session start.
            EventCollector.collectSensor(this.accelJson, this.magnetJson, this.gyroJson);
        } catch (Exception e) {
        }

    }

    /**
     * Ends an active session before the flush. The accelerometer is removed through the helper
     * that registered it, and every other listener on this object is removed in one call. Clearing
     * collecting first lets a later startSensorCollect begin a new session.
     */
    public void stopSensorCollect() {
        if (this.collecting && this.sensorManager != null) {
            this.collecting = false;
            if (this.sensorHelper != null) {
                this.sensorHelper.unregisterAccelerometer(this.sensorManager);
            }

            this.sensorManager.unregisterListener(this);
            this.flushData();
        }

    }

    /**
     * Must be set before startSensorCollect. The list is kept by reference.
     */
    public void setCollectors(List<SensorInfo> sensorInfoList) {
        this.collectors = sensorInfoList;
    }

    /**
     * On KitKat and later, hardware step sensors are tried first; older versions use the helper's
     * detection directly. In both cases the callback is set on the helper.
     */
    private void registerStepSensor(SensorCallback callback) {
        if (this.sensorManager == null) {
            this.sensorManager = (SensorManager) this.context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        }

        if (this.sensorHelper == null) {
            this.sensorHelper = new SensorHelper();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.registerStepCounter();
        } else {
            this.sensorHelper.startStepDetection(this.sensorManager);
        }

        this.sensorHelper.setCallback(callback);
    }

    private void clearJson(int type) {
        try {
            if (type == Sensor.TYPE_ACCELEROMETER) {
                this.accelJson = null;
            } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                this.magnetJson = null;
            } else if (type == Sensor.TYPE_GYROSCOPE) {
                this.gyroJson = null;
            }
        } catch (Throwable e) {
        }

    }

    /**
     * A full stop that also ends step counting, and it acts only during an active session.
     * stopStepCounting posts a further task to the same executor, so that step work runs after
     * this task and its final flush complete.
     */
    public void stopAllSensors() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (SolrorixSensor.this.collecting && SolrorixSensor.this.sensorManager != null) {
                    SolrorixSensor.this.sensorManager.unregisterListener(SolrorixSensor.this);
                    SolrorixSensor.this.stopStepCounting();
                    SolrorixSensor.this.sensorHelper.unregisterAccelerometer(SolrorixSensor.this.sensorManager);
                    SolrorixSensor.this.collecting = false;
                    SolrorixSensor.this.stepStarted = false;
                    SolrorixSensor.this.flushData();
                }

            }
        };
        this.executor.execute(task);
    }

    /**
     * Returns the first cached sensor of the given type, or null when the cache is empty or holds
     * none of that type.
     */
    private Sensor findSensor(int type) {
        if (this.sensors != null && this.sensors.size() > 0) {
            Iterator<Sensor> iterator = this.sensors.iterator();

            Sensor sensor;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                sensor = iterator.next();
            } while (sensor.getType() != type);

            return sensor;
        } else {
            return null;
        }
    }

    private void scheduleCheck(long delay) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The session stops once more than 35 accelerometer samples have arrived while
                // events are still coming, or once 2 s have passed since the first event;
                // otherwise it checks again in 1.5 s. With no event yet, firstEventTime is zero,
                // so the difference is time since boot and the session ends at that check.
                if (SolrorixSensor.this.accelCount > 35 && !SolrorixSensor.this.idle) {
                    SolrorixSensor.this.idle = true;
                    SolrorixSensor.this.stopSensorCollect();
                } else if (SystemClock.elapsedRealtime() - SolrorixSensor.this.firstEventTime >= 2000L) {
                    SolrorixSensor.this.idle = true;
                    SolrorixSensor.this.stopSensorCollect();
                } else {
                    SolrorixSensor.this.scheduleCheck(1500L);
                }

            }
        };
        this.executor.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * gears is passed as the sampling rate. The accelerometer goes through the helper with this
     * object as its handler, while other types register this listener directly.
     */
    private void registerSensor(int type, int gears) {
        Sensor s = this.findSensor(type);
        if (s != null && this.sensorManager != null) {
            if (type != Sensor.TYPE_ACCELEROMETER) {
                this.sensorManager.registerListener(this, s, gears);
            } else {
                if (this.sensorHelper == null) {
                    this.sensorHelper = new SensorHelper();
                }

                this.sensorHelper.registerAccelerometer(this.sensorManager, gears, this);
            }
        }

    }

    /**
     * Registers only one source. It prefers the cumulative step counter, then the step detector,
     * then the helper's software detection.
     */
    private void registerStepCounter() {
        Sensor stepCounterSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        Sensor stepDetectorSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        if (stepCounterSensor != null) {
            this.sensorManager.registerListener(this.sensorHelper, stepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (stepDetectorSensor != null) {
            this.sensorManager.registerListener(this.sensorHelper, stepDetectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            this.sensorHelper.startStepDetection(this.sensorManager);
        }

    }

    /**
     * Appends one sample to each collector of the event's type. x is always appended, y and z only
     * when the event carries them, and each value is followed by a comma that flushData strips.
     * Any exception, including from a null collectors list, is swallowed, so the callback never
     * throws.
     */
    @Override
    public void onSensorEvent(SensorEvent event) {
        synchronized (this) {
            try {
                int type = event.sensor.getType();
                if (firstEventTime == 0L) {
                    firstEventTime = SystemClock.elapsedRealtime();
                }

                idle = false;
                Iterator<SensorInfo> iterator = collectors.iterator();

                while (iterator.hasNext()) {
                    SensorInfo info = iterator.next();
                    if (type == info.getType()) {
                        info.sampleCount++;
                        info.xBuffer.append(event.values[0]).append(",");
                        if (event.values.length > 1) {
                            info.yBuffer.append(event.values[1]).append(",");
                        }

                        if (event.values.length > 2) {
                            info.zBuffer.append(event.values[2]).append(",");
                        }

                        info.timestampBuffer.append(event.timestamp).append(",");
                        if (info.getType() == Sensor.TYPE_ACCELEROMETER) {
                            // Mirrored here so the scheduled check can read the accelerometer
                            // count without scanning collectors.
                            accelCount = info.sampleCount;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private void storeJson(int type, String xValues, String yValues, String zValues, String timestamps) {
        try {
            if (type == Sensor.TYPE_ACCELEROMETER) {
                this.accelJson = this.buildJson(timestamps, xValues, yValues, zValues);
            } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                this.magnetJson = this.buildJson(timestamps, xValues, yValues, zValues);
            } else if (type == Sensor.TYPE_GYROSCOPE) {
                this.gyroJson = this.buildJson(timestamps, xValues, yValues, zValues);
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Payload shape: "x" holds the timestamps as separate strings, "y" and "z" share one empty
     * array, and "info" holds the three comma-joined value strings. For example, timestamps
     * "10,20" give x ["10","20"]. Any failure gives null for that slot.
     */
    private JSONObject buildJson(String timestamps, String xValues, String yValues, String zValues) {
        JSONObject json;
        try {
            JSONArray info = new JSONArray();
            info.put(xValues);
            info.put(yValues);
            info.put(zValues);
            JSONArray timestampArray = new JSONArray();
            String[] parts = timestamps.split(",");

            for (String part : parts) {
                timestampArray.put(part);
            }

            JSONArray empty = new JSONArray();
            json = new JSONObject();
            json.putOpt("x", timestampArray);
            json.putOpt("y", empty);
            json.putOpt("z", empty);
            json.putOpt("info", info);
        } catch (Throwable e) {
            json = null;
        }

        return json;
    }

    /**
     * The step figure becomes the AgentConfig2 step count.
     */
    @Override
    public void onStepCount(int steps) {
        AgentConfig2.getInstance().setStepCount(steps);
    }
}
