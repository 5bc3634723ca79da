package com.solrorix.agent.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;

import com.solrorix.agent.Solrorix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Collections;
import java.util.ConcurrentModificationException;

/**
 * The start: a host app under Robolectric that uses the agent against the collector stand-in
 * (java stubs/CollectorStub.java 8765). It asserts nothing; the stand-in's lines are its output.
 * Run it with mvn -q test -Dtest=ExampleApp; the README lists its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Empty activities, enough for a move from one screen to another.
     */
    public static class ActivityA extends Activity {
    }

    public static class ActivityB extends Activity {
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What the device and the manifest give a real app: a device id, the sensors and INTERNET.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        // Only the accelerometer is kept, because the walking samples below go to it; the other
        // two sensors exist only to be found.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);

        Solrorix.withApplicationToken(System.getProperty("solrorix.token", "example-app"))
                .withCollectorAddress(System.getProperty("solrorix.collector", "http://127.0.0.1:8765"))
                .withChannel(System.getProperty("solrorix.channel", "store"))
                .withLoggingEnabled(true)
                .start(app);
        Solrorix.startTask();
        Solrorix.openCollect();
        // Runs what start and the two calls posted to the main looper before the first activity
        // appears.
        shadowOf(Looper.getMainLooper()).idle();

        // setup() creates, starts and resumes; pausing A before B appears and stopping it after
        // follows the order Android uses when one activity opens another.
        ActivityController<ActivityA> a = Robolectric.buildActivity(ActivityA.class).setup();
        a.pause();
        ActivityController<ActivityB> b = Robolectric.buildActivity(ActivityB.class).setup();
        a.stop();
        // Down at 0 ms and up at 80 ms on the same point, 120,340: an 80 ms tap, passed through
        // the window callback as a real touch is.
        b.get().getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120f, 340f, 0));
        b.get().getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 120f, 340f, 0));
        for (String pair : System.getProperty("solrorix.custom", "cart=3 items").split(",")) {
            // Limit 2 keeps an '=' inside the value; "cart=3 items,coupon" logs ("cart", "3
            // items") and ("coupon", "").
            String[] keyAndValue = pair.split("=", 2);
            Solrorix.logCustom(keyAndValue[0], keyAndValue.length > 1 ? keyAndValue[1] : "");
        }
        Solrorix.setEpData(System.getProperty("solrorix.epData", "{\"campaign\":\"spring\"}"));
        Thread.sleep(500);

        // Leaving the front uploads what was collected and opens a sensor window.
        setInFront(false);
        b.pause().stop();
        // Returns after 30 s even if fewer flushes were logged, so a slow collector shows as
        // missing lines, not a failure.
        awaitStoredFlushes(2);
        Thread.sleep(500);
        // Six seconds of walking, two steps a second, sampled at 50 Hz.
        for (int i = 0; i < 300; i++) {
            // 3·sin²(πi/25) repeats every 25 samples, 500 ms at 20 ms apiece, so y swings between
            // 8.8 and 11.8 twice a second.
            float bounce = (float) (3 * Math.sin(Math.PI * i / 25.0) * Math.sin(Math.PI * i / 25.0));
            // On a ConcurrentModificationException the index steps back, so the same sample is
            // sent again and the series stays whole.
            try {
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setValues(new float[]{0.4f, 8.8f + bounce, 0.9f})
                        .setTimestamp(i * 20000000L).build(), accelerometer);
            } catch (ConcurrentModificationException e) {
                // the shadow's listener map changed as the window closed; nothing was delivered
                i--;
            }
            Thread.sleep(20);
        }

        // Back in front and away again: the sensor window goes up with the next upload.
        setInFront(true);
        // restart() runs onRestart and onStart; resume() brings B to the front again.
        b.restart().resume();
        setInFront(false);
        b.pause().stop();
        // The count is cumulative because ShadowLog keeps every entry since the test began, so 3
        // means one more than before.
        awaitStoredFlushes(3);
    }

    private static void setInFront(boolean inFront) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // This single entry replaces the whole process list, so its importance is the only one
        // reported.
        process.pid = Process.myPid();
        process.importance = inFront ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /**
     * Waits, at most 30 s, until the agent's log shows that many batches stored by the collector.
     */
    private static void awaitStoredFlushes(int count) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            int stored = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                // All logs are rescanned each pass; 300 passes of 100 ms bound the wait.
                if (item.msg.startsWith("flush of") && item.msg.endsWith("stored")) {
                    stored++;
                }
            }
            if (stored >= count) {
                return;
            }
            Thread.sleep(100);
        }
    }
}
