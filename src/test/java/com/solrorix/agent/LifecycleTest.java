/*
 * Robolectric tests of the agent's activity tracking: page jumps between activities, touch events,
 * trim-memory notices, the collection switch and shutdown. Each test starts the agent through
 * TestHost, moves Robolectric activities through their lifecycle, and then checks either the
 * upload lines the test collector received or the events that release writes to the cache file.
 * setInFront fakes the process importance that AgentUtils.isAppInForeground reads, which decides
 * whether leaving an activity counts as leaving the app. The @After method shuts the manager down,
 * so every test starts from a fresh agent.
 */
package com.solrorix.agent;

import static com.solrorix.agent.TestHost.app;
import static com.solrorix.agent.TestHost.await;
import static com.solrorix.agent.TestHost.awaitLine;
import static com.solrorix.agent.TestHost.cacheFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;

import com.solrorix.agent.background.ApplicationStateEvent;
import com.solrorix.agent.background.ApplicationStateMonitor;
import com.solrorix.agent.collect.EventCollector;
import com.solrorix.agent.core.AgentConfig2;
import com.solrorix.agent.core.cache.CacheManager;
import com.solrorix.agent.listener.ListenerCallbacks;
import com.solrorix.agent.util.AgentUtils;
import com.solrorix.agent.util.SpHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private static final String A = ActivityA.class.getName();
    private static final String B = ActivityB.class.getName();

    public static class ActivityA extends Activity {
    }

    public static class ActivityB extends Activity {
        int touches;

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            touches++;
            return super.dispatchTouchEvent(event);
        }
    }

    @After
    public void shutdown() throws Exception {
        TestHost.manager().shutdown();
    }

    private static void startAndOpen() throws Exception {
        TestHost.start("app-1", "store", false);
        Solrorix.openCollect();
        // openCollect may post work to the main looper, and idling runs it before any activity is
        // built.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the JSON fragment for a jump; jump("", A) gives "from":"","to":"<A's class name>",
     * where an empty name stands for outside the app.
     */
    private static String jump(String from, String to) {
        return "\"from\":\"" + from + "\",\"to\":\"" + to + "\"";
    }

    private static void setInFront(boolean inFront) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        // Any importance other than IMPORTANCE_FOREGROUND makes isAppInForeground return false.
        process.importance = inFront ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    /**
     * The pending events of the given type, as the cache file holds them after release.
     */
    private static List<JSONObject> pending(String type) throws Exception {
        // release writes the pending events to the cache file, and reading that file shows what
        // has not been uploaded yet.
        CacheManager.getInstance().release();
        JSONArray events = cacheFile();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("type").equals(type)) {
                found.add(events.getJSONObject(i));
            }
        }
        return found;
    }

    @Test
    public void pageJumpsFollowTheActivitiesAndLeavingTheFrontUploads() throws Exception {
        startAndOpen();
        AtomicInteger returns = new AtomicInteger();
        ApplicationStateMonitor.getInstance().addTaskListener(returns::incrementAndGet);
        ActivityController<ActivityA> a = Robolectric.buildActivity(ActivityA.class).setup();
        // Bringing up the first activity counts as one return of the task to the front.
        assertEquals(1, returns.get());
        a.pause();
        ActivityController<ActivityB> b = Robolectric.buildActivity(ActivityB.class).setup();
        a.stop();
        // This count is expected to be written under today's preference key when the app leaves
        // the front, which the await below checks.
        AgentConfig2.getInstance().setSensorCount(3);
        setInFront(false);
        // With the process marked as not in front, stopping B uploads all three jumps, ending in
        // the jump from B to "".
        b.pause().stop();
        awaitLine("events ", jump("", A), jump(A, B), jump(B, ""));
        await(() -> SpHelper.getInstance().getInt("SOLRORIX_SENSOR_COLLECT_NUM_" + AgentUtils.getDateString()) == 3);

        String deviceId = AgentConfig2.getInstance().getDeviceId();
        setInFront(true);
        b.restart();
        // Coming back to the front gives a new device id and a second task return.
        assertNotEquals(deviceId, AgentConfig2.getInstance().getDeviceId());
        assertEquals(2, returns.get());
        List<JSONObject> jumps = pending("jump");
        // Only the return to B is pending, because the earlier jumps were already uploaded.
        assertEquals(1, jumps.size());
        assertEquals("", jumps.get(0).getString("from"));
        assertEquals(B, jumps.get(0).getString("to"));
    }

    @Test
    public void withoutOpenCollectNoJumpsNorTouches() throws Exception {
        TestHost.start("app-1", "store", false);
        ActivityController<ActivityA> a = Robolectric.buildActivity(ActivityA.class).setup();
        a.pause();
        ActivityController<ActivityB> b = Robolectric.buildActivity(ActivityB.class).setup();
        // The touch goes through the window callback as it would on a device, but with collection
        // never opened nothing should be recorded.
        b.get().getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 2f, 0));
        assertTrue(pending("jump").isEmpty());
        assertTrue(pending("touch").isEmpty());
    }

    @Test
    public void touchesOnTheResumedWindowBecomeEventsAndStillReachTheActivity() throws Exception {
        startAndOpen();
        ActivityController<ActivityB> b = Robolectric.buildActivity(ActivityB.class).setup();
        // Pausing and resuming makes B the resumed activity whose window touches are tracked.
        b.pause().resume();
        long time = System.currentTimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            b.get().getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 20f, 0));
        }
        // Every event still reaches the activity's own dispatchTouchEvent, so tracking does not
        // swallow touches.
        assertEquals(3, b.get().touches);
        List<JSONObject> touches = pending("touch");
        // The MOVE event is sent but not recorded; only down and up become events, in that order.
        assertEquals(2, touches.size());
        assertEquals(B, touches.get(0).getString("activity"));
        assertEquals("down", touches.get(0).getString("action"));
        assertEquals(10.0, touches.get(0).getDouble("x"), 0.0);
        assertEquals(20.0, touches.get(0).getDouble("y"), 0.0);
        // The event time is wall-clock milliseconds taken no earlier than the moment before
        // dispatch.
        assertTrue(touches.get(0).getLong("time") >= time);
        assertEquals("up", touches.get(1).getString("action"));
    }

    @Test
    public void trimMemoryUiHiddenReachesTheLifecycleListeners() throws Exception {
        TestHost.start("app-1", "store", false);
        Robolectric.buildActivity(ActivityA.class).setup();
        List<String> entered = Collections.synchronizedList(new ArrayList<String>());
        ApplicationStateMonitor.getInstance().addLifecycleListener(new ListenerCallbacks.ApplicationStateCallback() {
            @Override
            public void onStateEntered(ApplicationStateEvent appState, String activityName) {
                entered.add(appState + " " + activityName);
            }

            @Override
            public void onStateExited(ApplicationStateEvent appState, String activityName) {
            }
        });
        // UI_HIDDEN is expected to be reported as BACKGROUND, together with the activity that was
        // last on top.
        app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        await(() -> !entered.isEmpty());
        assertEquals("BACKGROUND " + A, entered.get(0));
    }

    @Test
    public void openCollectHoldsAfterANewStart() throws Exception {
        startAndOpen();
        TestHost.manager().shutdown();
        TestHost.start("app-1", "store", false);
        // The open-collection state outlasts a shutdown and a new start.
        assertTrue(AgentConfig2.getInstance().isCollectEnabled());
    }

    @Test
    public void shutdownStopsCollectionAndLeavesPendingEventsForTheNextInit() throws Exception {
        startAndOpen();
        ActivityController<ActivityA> a = Robolectric.buildActivity(ActivityA.class).setup();
        EventCollector.collectMapData("marker", "pending", 1);
        TestHost.manager().shutdown();
        String cached = cacheFile().toString();
        // Shutdown writes the event that was still pending into the cache file.
        assertTrue(cached.contains("\"marker\""));

        a.pause();
        ActivityController<ActivityB> b = Robolectric.buildActivity(ActivityB.class).setup();
        b.get().getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 2f, 0));
        CacheManager.getInstance().release();
        // After shutdown neither the jump to B nor the touch changes the cache file.
        assertEquals(cached, cacheFile().toString());

        CacheManager.init(app());
        // Initialising again and flushing uploads the event left over from before the shutdown.
        CacheManager.getInstance().flush();
        awaitLine("events ", "\"key\":\"marker\"");
        // The jump to B happened while the agent was down, so it never appears.
        assertFalse(pending("jump").toString().contains(B));
    }
}
