/*
 * Wraps the agent's single private SharedPreferences file behind a process-wide instance.
 * setContext builds the instance, and getInstance returns it, or null before setContext has been
 * called. Reads fall back to null, 0 or false for missing keys, and writes use apply, so they are
 * not written to disk before the method returns.
 */
package com.solrorix.agent.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The agent's one SharedPreferences file. setContext must come first.
 */
public class SpHelper {
    private static final String FILE_NAME = "solrorix_agent";
    private static SpHelper instance;
    private final Context context;
    private final SharedPreferences preferences;

    private SpHelper(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void setContext(Context context) {
        // Each call replaces the instance. The application context is stored so that no Activity
        // is held for the life of the process.
        instance = new SpHelper(context.getApplicationContext());
    }

    public static synchronized SpHelper getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Null when the key is absent.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getString right after this sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        // A missing key reads as 0, which is how the daily collection counter starts each day.
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
