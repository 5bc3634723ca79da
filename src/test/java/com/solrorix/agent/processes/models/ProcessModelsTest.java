/*
 * Reads this JVM's own kernel process records through Stat.forPid and Status.forPid, checks parsed
 * fields against what the JVM knows of itself, then round-trips each through a Parcel; it needs a
 * Linux host whose JVM runs as java.
 */
package com.solrorix.agent.processes.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sun.security.auth.module.UnixSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ProcessModelsTest {
    /**
     * The host operating system's pid of this JVM.
     */
    private static final int PID = (int) ProcessHandle.current().pid();

    @Test
    public void statReadsOwnProcessAndSurvivesParcel() throws IOException {
        Stat stat = Stat.forPid(PID);
        assertEquals(PID, stat.getPid());
        assertEquals("java", stat.getComm());
        // Any of these letters passes, since the state depends on the moment of reading.
        assertTrue("RSDZTW".indexOf(stat.getState()) >= 0);
        // the kernel prints an unlimited RSS limit, the usual one, as 2^64 - 1
        assertEquals(stat.content.split(" ")[24], Long.toUnsignedString(stat.getRssLimit()));

        Parcel parcel = Parcel.obtain();
        stat.writeToParcel(parcel, 0);
        // Rewinds so reading starts where writing began.
        parcel.setDataPosition(0);
        Stat copy = Stat.CREATOR.createFromParcel(parcel);
        assertEquals(stat.getAbsolutePath(), copy.getAbsolutePath());
        assertEquals(stat.content, copy.content);
        assertEquals(PID, copy.getPid());
        assertEquals(stat.getStartTime(), copy.getStartTime());
    }

    @Test
    public void statusReadsNameAndUidAndSurvivesParcel() throws IOException {
        Status status = Status.forPid(PID);
        assertEquals("java", status.getValue("Name"));
        // UnixSystem gives the real uid of this process to compare with.
        assertEquals(new UnixSystem().getUid(), status.getUid());
        assertEquals(null, status.getValue("NoSuchKey"));

        Parcel parcel = Parcel.obtain();
        status.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Status copy = Status.CREATOR.createFromParcel(parcel);
        assertEquals(status.content, copy.content);
        assertEquals(status.getUid(), copy.getUid());
        assertEquals(status.getGid(), copy.getGid());
    }
}
