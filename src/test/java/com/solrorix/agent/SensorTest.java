/*
 * Robolectric tests of sensor windows and step counting through the real collector. Before each
 * test, fake accelerometer, magnetic-field and gyroscope sensors are added to the shadow
 * SensorManager, so the agent finds them when it registers listeners. Tests start the agent, wait
 * for its settings to list the sensors, schedule a collection with no delay, then push events to
 * the registered listeners and check the event and sensor counts, the step count, or the uploaded
 * JSON. Shadow delivery is synchronous, so counts that depend only on delivery can be asserted
 * right after sending.
 */
package com.solrorix.agent;

import static com.solrorix.agent.TestHost.app;
import static com.solrorix.agent.TestHost.await;
import static com.solrorix.agent.TestHost.awaitLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.solrorix.agent.core.AgentConfig2;
import com.solrorix.agent.core.cache.CacheManager;
import com.solrorix.agent.util.AgentUtils;
import com.solrorix.agent.util.SpHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    private SensorManager sensorManager;
    private ShadowSensorManager shadowSensorManager;
    private Sensor accelerometer;
    private Sensor gyroscope;

    @Before
    public void addSensors() {
        sensorManager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowSensorManager = shadowOf(sensorManager);
        accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        gyroscope = addSensor(Sensor.TYPE_GYROSCOPE);
    }

    @After
    public void shutdown() throws Exception {
        TestHost.manager().shutdown();
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowSensorManager.addSensor(sensor);
        return sensor;
    }

    /**
     * Starts the agent with settings listing accelerometer, magnetic field and gyroscope, then a
     * collection at once. Gives the event count from before the collection.
     */
    private int startCollection() throws Exception {
        TestHost.start("app-1", "store", false);
        // The "store" settings list three sensors, and collecting before they arrive would find an
        // empty list and do nothing.
        await(() -> AgentConfig2.getInstance().getCollectConfig().size() == 3);
        int events = AgentConfig2.getInstance().getEventCount();
        TestHost.manager().getSensorCollector().scheduleCollect(0L);
        return events;
    }

    private boolean listened(Sensor sensor) {
        // A sensor counts as listened to when any registered listener is attached to it.
        for (SensorEventListener listener : shadowSensorManager.getListeners()) {
            if (shadowSensorManager.hasListener(listener, sensor)) {
                return true;
            }
        }
        return false;
    }

    private void send(Sensor sensor, long timestamp, float... values) {
        shadowSensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(timestamp).build(), sensor);
    }

    @Test
    public void windowSendsTheListedSensorsSamplesAsJson() throws Exception {
        int events = startCollection();
        await(() -> listened(gyroscope) && listened(accelerometer));
        StringBuilder accelX = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            // 40 samples with timestamps 1000 to 1039 and x values 0 to 39, which the window turns
            // into one series per axis.
            send(accelerometer, 1000 + i, i, 9.8f, -1f);
            accelX.append(i == 0 ? "" : ",").append((float) i);
        }
        for (int i = 0; i < 3; i++) {
            send(gyroscope, 2000 + i, 0.5f, 0.25f, i);
        }
        // The window ending shows up as today's count reaching 1 and, just after, the gyroscope
        // listener being removed.
        await(() -> AgentConfig2.getInstance().getSensorCount() == 1);
        assertFalse(listened(gyroscope));
        assertEquals(events + 1, AgentConfig2.getInstance().getEventCount());

        CacheManager.getInstance().flush();
        String line = awaitLine("events ", "\"type\":\"sensor\"");
        JSONObject sensorEvent = new JSONObject(line.substring("events ".length())).getJSONArray("events").getJSONObject(0);
        JSONObject accel = sensorEvent.getJSONObject("accelerometer");
        assertEquals(40, accel.getJSONArray("x").length());
        // "x" holds the timestamps as strings, and "info" holds one comma-joined string per axis,
        // so info[0] is the x values.
        assertEquals("1000", accel.getJSONArray("x").getString(0));
        JSONArray info = accel.getJSONArray("info");
        assertEquals(accelX.toString(), info.getString(0));
        assertTrue(info.getString(1).startsWith("9.8,9.8,"));
        JSONObject gyro = sensorEvent.getJSONObject("gyroscope");
        assertEquals(new JSONArray("[\"2000\",\"2001\",\"2002\"]").toString(), gyro.getJSONArray("x").toString());
        // info[2] is the gyroscope's z axis, which carried 0, 1 and 2.
        assertEquals("0.0,1.0,2.0", gyro.getJSONArray("info").getString(2));
        // The magnetic-field sensor was listed but sent no samples, so it has no entry.
        assertTrue(sensorEvent.isNull("magneticField"));
    }

    @Test
    public void aListedSensorWithOneValueLeavesTheWindowReported() throws Exception {
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        // The "light" settings list two sensors, one of them a light sensor that sends only one
        // value per sample.
        TestHost.start("app-1", "light", false);
        await(() -> AgentConfig2.getInstance().getCollectConfig().size() == 2);
        TestHost.manager().getSensorCollector().scheduleCollect(0L);
        await(() -> listened(light) && listened(accelerometer));
        send(light, 1000, 300f);
        for (int i = 0; i < 40; i++) {
            send(accelerometer, 1000 + i, 0f, 9.8f, 0f);
        }
        // A window whose sensor sends one value still completes and is counted.
        await(() -> AgentConfig2.getInstance().getSensorCount() == 1);
    }

    @Test
    public void noWindowStartsOnceTodaysCountIsFifteen() throws Exception {
        SpHelper.setContext(app());
        // With the day's count already at 15, the constructor loads it and the test expects no
        // window to start.
        SpHelper.getInstance().putInt("SOLRORIX_SENSOR_COLLECT_NUM_" + AgentUtils.getDateString(), 15);
        startCollection();
        await(() -> listened(accelerometer));
        // Gives a window time to register the gyroscope if one were going to start; the
        // accelerometer is still listened to for steps.
        Thread.sleep(300);
        assertFalse(listened(gyroscope));
    }

    @Test
    public void stepCounterValueBecomesTheStepFigureOfTheUploads() throws Exception {
        Sensor stepCounter = addSensor(Sensor.TYPE_STEP_COUNTER);
        startCollection();
        // the counter is registered on the sensor thread after the window's sensors
        await(() -> listened(stepCounter));
        send(stepCounter, 1, 1234f);
        // The step figure takes the counter's reported total of 1234.
        await(() -> AgentConfig2.getInstance().getStepCount() == 1234);

        Solrorix.logCustom("walk", "done");
        // Flushing repeats until the custom event has been uploaded, because it may reach the
        // cache only after logCustom returns.
        await(() -> {
            CacheManager.getInstance().flush();
            return TestHost.collectorLines().toString().contains("\"key\":\"walk\"");
        });
        awaitLine("events ", "\"key\":\"walk\"", "\"steps\":1234");
    }

    @Test
    public void withoutStepSensorsStepsAreDetectedOnTheAccelerometer() throws Exception {
        startCollection();
        await(() -> listened(accelerometer));
        // the step detection starts on the sensor thread right after the window
        Thread.sleep(500);
        long second = 1000000000L;
        for (int step = 0; step < 12; step++) {
            // Each half second sends a rest sample of 9.8, then 250 ms later (3, 12, 3), about
            // 12.73, which is above the peak. The first peak at 250 ms is at least 200 ms after
            // the initial 0, and each later one is 500 ms on, so all 12 count.
            send(accelerometer, step * second / 2, 0f, 9.8f, 0f);
            send(accelerometer, step * second / 2 + second / 4, 3f, 12f, 3f);
        }
        assertEquals(12, AgentConfig2.getInstance().getStepCount());
    }
}
