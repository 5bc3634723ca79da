package com.solrorix.agent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's side in tests: the collector stand-in (stubs/CollectorStub.java) run as its own
 * process, and the Solrorix calls that a host app makes.
 */
public final class TestHost {
    private static Process collector;
    private static String address;
    /**
     * The child's stdout and stderr lines in arrival order, written only by the pump thread.
     */
    private static final List<String> lines = new ArrayList<String>();

    private TestHost() {
    }

    /**
     * The stand-in's address; it is started on a free loopback port at the first call.
     */
    public static synchronized String collector() throws Exception {
        if (collector == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // The relative path resolves against the working directory, so tests must run from the
            // project root.
            collector = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/CollectorStub.java", String.valueOf(port)).redirectErrorStream(true).start();
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(collector.getInputStream(), StandardCharsets.UTF_8));
            Thread pump = new Thread(() -> {
                try {
                    // readLine gives null once the child closes its output, which ends the pump; a
                    // read error ends it quietly too.
                    for (String line; (line = reader.readLine()) != null; ) {
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                } catch (IOException ignored) {
                }
            });
            pump.setDaemon(true);
            pump.start();
            Runtime.getRuntime().addShutdownHook(new Thread(collector::destroy));
            address = "http://127.0.0.1:" + port;
            awaitLine("collector stand-in listening");
        }
        return address;
    }

    /**
     * The first line the stand-in printed that starts with the prefix
     * and holds every part.
     */
    public static String awaitLine(String prefix, String... parts) throws Exception {
        return await(() -> {
            synchronized (lines) {
                for (String line : lines) {
                    // Every poll scans from the oldest line, so a line from an earlier test still
                    // matches unless clearCollectorLines ran; with no parts, containsAll is true
                    // and the prefix alone decides.
                    if (line.startsWith(prefix) && containsAll(line, parts)) {
                        return line;
                    }
                }
            }
            return null;
        });
    }

    private static boolean containsAll(String line, String... parts) {
        for (String part : parts) {
            if (!line.contains(part)) {
                return false;
            }
        }
        return true;
    }

    public static List<String> collectorLines() {
        synchronized (lines) {
            // A copy taken under the lock, so the caller can iterate while the pump keeps adding.
            return new ArrayList<String>(lines);
        }
    }

    public static void clearCollectorLines() {
        synchronized (lines) {
            lines.clear();
        }
    }

    /**
     * Polls until the call gives a non-null, non-false value, for at most 15 s. Robolectric's
     * sensor shadow keeps its listeners in a plain map that the agent's sensor thread changes, so
     * a read that meets such a change counts as not yet.
     */
    public static <T> T await(Callable<T> condition) throws Exception {
        // About 300 rounds of 50 ms; any exception other than ConcurrentModificationException
        // leaves at once.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            T value = null;
            try {
                value = condition.call();
            } catch (ConcurrentModificationException e) {
                // read again at the next poll
            }
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            // Runs tasks posted to Robolectric's main looper, which otherwise wait until the test
            // thread idles it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        fail("condition not met in time");
        return null;
    }

    /**
     * INTERNET granted, as the host's manifest would, and an ANDROID_ID, as a real device has.
     */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Written with the same value on every call, so every test sees one device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        return app;
    }

    /**
     * start() as a host calls it, with the stand-in as collector.
     */
    public static void start(String token, String channel, boolean logging) throws Exception {
        Solrorix.withApplicationToken(token).withCollectorAddress(collector()).withChannel(channel)
                .withLoggingEnabled(logging).start(app());
    }

    public static AgentManager manager() throws Exception {
        Field field = Solrorix.class.getDeclaredField("agentManager");
        field.setAccessible(true);
        return (AgentManager) field.get(null);
    }

    /**
     * The events that the cache file holds.
     */
    public static JSONArray cacheFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "solrorix_events.cache");
        // Files.readAllBytes throws NoSuchFileException when the file is absent, and JSONArray
        // throws JSONException unless the content is one JSON array.
        return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
