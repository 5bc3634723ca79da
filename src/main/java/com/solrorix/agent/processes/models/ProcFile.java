/*
 * Reads a whole text file once at construction and keeps it in content, so subclasses parse that
 * snapshot rather than the live file. Instances can cross an Android Parcel: the path is written
 * first and the content second, and the receiving side rebuilds from those two strings without
 * touching the file.
 */
package com.solrorix.agent.processes.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ProcFile extends File implements Parcelable {

    public static final Parcelable.Creator<ProcFile> CREATOR =
            new Parcelable.Creator<ProcFile>() {
                public ProcFile createFromParcel(Parcel in) {
                    return new ProcFile(in);
                }

                public ProcFile[] newArray(int size) {
                    return new ProcFile[size];
                }
            };
    public final String content;

    protected ProcFile(String path) throws IOException {
        super(path);
        content = readFile(path);
    }

    /**
     * Lines are joined with a single newline and no trailing one, so an empty file yields an empty
     * string and a one-line file yields just that line. Errors from close are swallowed so they
     * cannot hide the result or an earlier read error.
     */
    static String readFile(String fname) throws IOException {
        BufferedReader reader = null;
        try {
            StringBuilder text = new StringBuilder();
            reader = new BufferedReader(new FileReader(fname));
            String line = reader.readLine();
            String sep = "";
            while (line != null) {
                text.append(sep).append(line);
                sep = "\n";
                line = reader.readLine();
            }
            return text.toString();

        } finally {
            if (reader != null) try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reports the character count of the cached content, not the on-disk size the base File would
     * query.
     */
    public long length() {
        return content.length();
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(getAbsolutePath());
        parcel.writeString(content);
    }

    /**
     * Must read in the order writeToParcel wrote: path first, then content.
     */
    protected ProcFile(Parcel in) {
        super(in.readString());
        content = in.readString();
    }
}
