/*
 * Static helpers for the agent: the INTERNET permission check, the host version, random ids,
 * today's date key, reading a stream to text, and foreground checks through ActivityManager.
 * getAppVersion takes its Context from SpHelper, so SpHelper.setContext must run first.
 */
package com.solrorix.agent.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Permission, version, id, date and foreground checks.
 */
public class AgentUtils {

    public static boolean isPermissionGranted(Context context) {
        // A null context counts as not granted rather than throwing.
        return context != null && context.checkCallingOrSelfPermission(Manifest.permission.INTERNET)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The host app's version name, or null when the package manager does not know it. The app key
     * is not used.
     */
    public static String getAppVersion(String appKey) {
        Context context = SpHelper.getInstance().getContext();
        try {
            // Looks up this app's own package, flags 0, which only fails if the package manager
            // does not know the package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String generateId() {
        // A random UUID without its four dashes, which leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Today as yyyyMMdd.
     */
    public static String getDateString() {
        // Locale.US keeps the digits ASCII whatever the device language, so preference keys built
        // from this stay stable.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * The whole stream as UTF-8 text; the caller closes it.
     */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4 KB chunks until read returns -1; only the n bytes actually read are copied
        // each time.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Whether this process is the foreground one, as ActivityManager reports its importance.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The process is matched by pid; when this pid is not listed, or no list is
                // returned, the app counts as not in front.
                if (process.pid == Process.myPid()) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * Whether the app is in front with activityName on top. Where ActivityManager lists no task,
     * the process importance alone decides.
     */
    public static boolean isForeground(Context context, String activityName) {
        if (!isAppInForeground(context)) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is requested, and its top activity decides.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            // An app in front with no task information counts as in front, so callers get true
            // rather than a false negative.
            return true;
        }
        return tasks.get(0).topActivity.getClassName().equals(activityName);
    }
}
