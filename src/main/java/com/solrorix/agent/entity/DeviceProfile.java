/*
 * Snapshots the build, screen metrics, package name and app version into one JSON object when
 * constructed.
 */
package com.solrorix.agent.entity;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the device says of itself: its build, its screen and the host package.
 */
public class DeviceProfile {
    /**
     * Filled once in the constructor; toJson hands out this same object, so a caller's edits
     * change the profile.
     */
    private final JSONObject json = new JSONObject();

    public DeviceProfile(Context context, String appVersion) throws JSONException {
        // Screen size in pixels from the current display metrics, so orientation at construction
        // time decides width versus height.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        json.put("manufacturer", Build.MANUFACTURER);
        json.put("model", Build.MODEL);
        json.put("osVersion", Build.VERSION.RELEASE);
        json.put("sdkInt", Build.VERSION.SDK_INT);
        json.put("screenWidth", metrics.widthPixels);
        json.put("screenHeight", metrics.heightPixels);
        // densityDpi is the screen's dots-per-inch bucket, as an int.
        json.put("density", metrics.densityDpi);
        json.put("packageName", context.getPackageName());
        json.put("appVersion", appVersion);
    }

    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
