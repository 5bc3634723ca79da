/*
 * Constants describing this library build: package name, a release build with debugging off, and
 * version 1, "1.0".
 */
package com.solrorix.agent;

/**
 * Build Info
 */
public final class BuildInfo {

    public static final String packageName = "com.solrorix.agent";

    public static final String buildType = "release";

    public static final boolean debugEnabled = false;

    public static final int versionCode = 1;

    public static final String versionName = "1.0";
}
