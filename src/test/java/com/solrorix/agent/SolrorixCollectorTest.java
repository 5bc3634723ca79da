/*
 * Robolectric tests of the agent against a local test collector: settings, device and token
 * requests, event batches, extra data, permission and token checks, failed uploads and request
 * logging. TestHost.start points the agent at the collector, and awaitLine waits until a received
 * line with the given prefix contains every given fragment. Lines are cleared before each test, so
 * a test only sees its own requests.
 */
package com.solrorix.agent;

import static com.solrorix.agent.TestHost.app;
import static com.solrorix.agent.TestHost.await;
import static com.solrorix.agent.TestHost.awaitLine;
import static com.solrorix.agent.TestHost.collector;
import static com.solrorix.agent.TestHost.collectorLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.util.Log;

import com.solrorix.agent.collect.EventCollector;
import com.solrorix.agent.core.AgentConfig2;
import com.solrorix.agent.core.SensorService;
import com.solrorix.agent.core.ServiceProxy;
import com.solrorix.agent.core.cache.CacheManager;
import com.solrorix.agent.entity.SensorInfo;
import com.solrorix.agent.util.SpHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SolrorixCollectorTest {

    @Before
    public void clearCollectorLines() {
        TestHost.clearCollectorLines();
    }

    @Test
    public void startAndStartTaskFetchSettingsUploadDeviceAndKeepToken() throws Exception {
        TestHost.start("app-1", "store", true);
        Solrorix.startTask();

        awaitLine("settings ", "\"channel\":\"store\"", "\"appKey\":\"app-1\"");
        awaitLine("device ", "\"deviceId\":\"android-id-1\"", "\"profile\":{");
        awaitLine("token ", "\"deviceId\":\"android-id-1\"");
        awaitLine("events ", "\"type\":\"start\"", "\"appKey\":\"app-1\"", "\"channel\":\"store\"");
        List<Integer> types = new ArrayList<Integer>();
        for (SensorInfo info : await(() -> AgentConfig2.getInstance().getSettings()).getSensors()) {
            types.add(info.getType());
        }
        // These are the Android sensor types for the accelerometer (1), magnetic field (2) and
        // gyroscope (4).
        assertEquals(List.of(1, 2, 4), types);
        String token = await(() -> SpHelper.getInstance().getString(SensorService.DEVICE_TOKEN_KEY));
        // The device token is stored in preferences under SensorService.DEVICE_TOKEN_KEY and is
        // expected to be 32 characters long.
        assertEquals(32, token.length());
        assertEquals("android-id-1", await(() -> AgentConfig2.getInstance().getConfigObject()).getString("deviceId"));
    }

    @Test
    public void customDataAndEpDataGoInTheNextBatchAndEpDataIsLoadedAtStart() throws Exception {
        TestHost.start("app-1", "store", false);
        Solrorix.logCustom("cart", "3 items");
        Solrorix.logCustom("color", "red", 2);
        Solrorix.setEpData("{\"campaign\":\"spring\"}");
        // Waits until the extra data has been stored; the sleep then gives the custom events time
        // to reach the cache before the flush.
        await(() -> SpHelper.getInstance().getString("SOLRORIX_EP_DATA"));
        Thread.sleep(300);
        CacheManager.getInstance().flush();
        awaitLine("events ", "\"key\":\"cart\",\"value\":\"3 items\",\"priority\":1",
                "\"key\":\"color\",\"value\":\"red\",\"priority\":2", "\"epData\":\"{\\\"campaign\\\":\\\"spring\\\"}\"");

        SpHelper.getInstance().putString("SOLRORIX_EP_DATA", "stored");
        TestHost.start("app-1", "store", false);
        // A new start loads the extra data from preferences, replacing the value set earlier.
        assertEquals("stored", EventCollector.getEpData());
    }

    @Test
    public void nullTokenThrowsAndNoPermissionLeavesCollectorSilent() throws Exception {
        try {
            // A null application token is expected to throw IllegalStateException from start.
            Solrorix.withApplicationToken(null).start(app());
            fail("start with a null token must throw");
        } catch (IllegalStateException expected) {
        }

        Application app = app();
        // Without INTERNET, isPermissionGranted is false, and the test expects no request carrying
        // the "silent" channel and no stored context.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        Solrorix.withApplicationToken("app-1").withCollectorAddress(collector()).withChannel("silent").start(app);
        Thread.sleep(1000);
        for (String line : collectorLines()) {
            assertFalse(line, line.contains("silent"));
        }
        assertNotSame(app, Solrorix.mContext);
    }

    @Test
    public void collectorDownKeepsEventsForTheNextFlushAndStoredTokenIsReused() throws Exception {
        int closedPort;
        // The port is bound and then closed at once, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TestHost.start("app-1", "store", false);
        Solrorix.withApplicationToken("app-1").withCollectorAddress("http://127.0.0.1:" + closedPort);
        EventCollector.collectMapData("kept", "yes", 1);
        // The upload to the closed port fails, and the event is expected to stay cached for the
        // next flush.
        CacheManager.getInstance().flush();
        SpHelper.getInstance().putString(SensorService.DEVICE_TOKEN_KEY, "stored-token");
        // With a token already stored, getDeviceToken is expected to return it without asking the
        // collector.
        assertEquals("stored-token", ServiceProxy.getInstance().getSensorService().getDeviceToken(app(), false));

        Solrorix.withApplicationToken("app-1").withCollectorAddress(collector());
        CacheManager.getInstance().flush();
        awaitLine("events ", "\"key\":\"kept\"", "\"deviceToken\":\"stored-token\"");
        for (String line : collectorLines()) {
            // The stored token is reused, so no token request reaches the collector.
            assertFalse(line, line.startsWith("token "));
        }
    }

    @Test
    public void loggingWritesRequestsToLogcatOnlyWhenEnabled() throws Exception {
        TestHost.start("app-1", "store", false);
        ServiceProxy.getInstance().getSensorService().getAgentSettings(app(), "store");
        String tag = "Solrorix/" + app().getPackageName();
        // The settings request logs nothing under this tag until logging is enabled.
        assertTrue(ShadowLog.getLogsForTag(tag).isEmpty());

        Solrorix.withApplicationToken("app-1").withLoggingEnabled(true);
        ServiceProxy.getInstance().getSensorService().getAgentSettings(app(), "store");
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag(tag).get(0).type);
        assertTrue(ShadowLog.getLogsForTag(tag).get(0).msg.contains("settings"));
    }
}
