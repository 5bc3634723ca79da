/*
 * Looks up "Key:" lines in a process status file for a given PID, using the content snapshot taken
 * at construction. The UID and GID helpers take the first whitespace-separated number on their
 * line and fall back to -1 on any failure.
 */
package com.solrorix.agent.processes.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.Locale;

public final class Status extends ProcFile {
    public static Status forPid(int pid) throws IOException {
        return new Status(String.format(Locale.ENGLISH, "/proc/%d/status", pid));
    }

    /**
     * Returns the trimmed text after the first line that starts with the key and a colon, or null
     * if no line matches. For example, the line "Uid:\t1000\t1001" with key Uid gives
     * "1000\t1001".
     */
    public String getValue(String key) {
        String[] lines = content.split("\n");
        for (String line : lines) {
            if (line.startsWith(key + ":")) {
                return line.split(key + ":")[1].trim();
            }
        }
        return null;
    }

    public int getUid() {
        try {
            // A missing key makes getValue return null. The exception this causes lands in the
            // catch, as a non-numeric value would, and gives -1.
            return Integer.parseInt(getValue("Uid").split("\\s+")[0]);
        } catch (Exception e) {
            return -1;
        }
    }

    public int getGid() {
        try {
            return Integer.parseInt(getValue("Gid").split("\\s+")[0]);
        } catch (Exception e) {
            return -1;
        }
    }

    private Status(String fname) throws IOException {
        super(fname);
    }

    public static final Parcelable.Creator<Status> CREATOR =
            new Parcelable.Creator<Status>() {
                public Status createFromParcel(Parcel in) {
                    return new Status(in);
                }

                public Status[] newArray(int size) {
                    return new Status[size];
                }
            };

    private Status(Parcel in) {
        super(in);
    }
}
