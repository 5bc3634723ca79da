package com.solrorix.agent.processes.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.Locale;

/**
 * Snapshot of /proc/<pid>/stat for one process. The text is read once when the object is built, so
 * every getter reports the state at that moment, not the current one; build a new Stat to see
 * changes. fields holds the line split on whitespace in kernel order: index 0 is the pid, index 1
 * the name in parentheses, index 2 the state letter, and so on. Nothing is converted up front.
 * Each getter parses its own token on every call, so a field the line does not contain throws
 * ArrayIndexOutOfBoundsException, and a non-numeric token throws NumberFormatException, only when
 * that getter is used. Values given in clock ticks need dividing by the tick rate to get seconds;
 * for example, 250 ticks at 100 ticks per second is 2.5 s.
 */
public final class Stat extends ProcFile {

    /**
     * Each subclass declares its own CREATOR because unparceling looks the field up on the
     * concrete class; without this one, a parcelled Stat would not come back as a Stat with its
     * fields array.
     */
    public static final Parcelable.Creator<Stat> CREATOR =
            new Parcelable.Creator<Stat>() {
                public Stat createFromParcel(Parcel in) {
                    return new Stat(in);
                }

                public Stat[] newArray(int size) {
                    return new Stat[size];
                }
            };

    /**
     * Reads the stat file of pid at once. Locale.ENGLISH keeps the number in ASCII digits whatever
     * the default locale is, so the path stays valid. Throws IOException when the process has
     * exited or its file cannot be read.
     */
    public static Stat forPid(int pid) throws IOException {
        return new Stat(String.format(Locale.ENGLISH, "/proc/%d/stat", pid));
    }

    /**
     * Tokens of content split on runs of whitespace, except inside the name in parentheses, which
     * may hold spaces; String.split drops trailing empty tokens, so the length equals the number
     * of fields the kernel printed.
     */
    private final String[] fields;

    /**
     * The process ID.
     */
    public int getPid() { return Integer.parseInt(fields[0]); }

    /**
     * The filename of the executable, in parentheses.
     * This is visible whether or not the executable is swapped out.
     */
    public String getComm() { return fields[1].replace("(", "").replace(")", ""); }

    /**
     * One character from the string "RSDZTW" where R is running,
     * S is sleeping in an interruptible wait, D is waiting in uninterruptible disk sleep,
     * Z is zombie, T is traced or stopped (on a signal), and W is paging.
     */
    public char getState() { return fields[2].charAt(0); }

    /**
     * The PID of the parent.
     */
    public int getPpid() { return Integer.parseInt(fields[3]); }

    /**
     * The process group ID of the process.
     */
    public int getPgrp() { return Integer.parseInt(fields[4]); }

    /**
     * The session ID of the process.
     */
    public int getSession() { return Integer.parseInt(fields[5]); }

    /**
     * The controlling terminal of the process.
     * (The minor device number is contained in the combination of bits 31 to 20 and 7 to 0;
     * the major device number is in bits 15 to 8.)
     */
    public int getTtyNr() { return Integer.parseInt(fields[6]); }

    /**
     * The ID of the foreground process group of the controlling terminal of the process.
     */
    public int getTpgid() { return Integer.parseInt(fields[7]); }

    /**
     * The kernel flags word of the process. For bit meanings, see the PF_* defines.
     * Details depend on the kernel version.
     */
    public int getFlags() { return Integer.parseInt(fields[8]); }

    /**
     * The number of minor faults the process has made which have not required
     * loading a memory page from disk.
     */
    public long getMinorFaults() { return Long.parseLong(fields[9]); }

    /**
     * The number of minor faults that the process's waited-for children have made.
     */
    public long getChildMinorFaults() { return Long.parseLong(fields[10]); }

    /**
     * The number of major faults the process has made which have required loading a memory
     * page from disk.
     */
    public long getMajorFaults() { return Long.parseLong(fields[11]); }

    /**
     * The number of major faults that the process's waited-for children have made.
     */
    public long getChildMajorFaults() { return Long.parseLong(fields[12]); }

    /**
     * Amount of time that this process has been scheduled in user mode, measured in clock ticks
     * (divide by sysconf(_SC_CLK_TCK)). This includes guest time, guest_time
     * (time spent running a virtual CPU, see below), so that applications that are not aware
     * of the guest time field do not lose that time from their calculations.
     */
    public long getUserTime() { return Long.parseLong(fields[13]); }

    /**
     * Amount of time that this process has been scheduled in kernel mode, measured in clock ticks
     * (divide by sysconf(_SC_CLK_TCK)).
     */
    public long getSystemTime() { return Long.parseLong(fields[14]); }

    /**
     * Amount of time that this process's waited-for children have been scheduled in user mode,
     * measured in clock ticks
     * (divide by sysconf(_SC_CLK_TCK)). (See also times(2).)
     * This includes guest time, cguest_time (time spent running a virtual CPU, see below).
     */
    public long getChildUserTime() { return Long.parseLong(fields[15]); }

    /**
     * Amount of time that this process's waited-for children have been scheduled in kernel mode,
     * measured in clock ticks
     * (divide by sysconf(_SC_CLK_TCK)).
     */
    public long getChildSystemTime() { return Long.parseLong(fields[16]); }

    /**
     * For processes running a real-time scheduling policy
     * (policy below; see sched_setscheduler(2)), this is the negated scheduling priority,
     * minus one;
     * that is, a number in the range -2 to -100, corresponding to real-time priorities 1
     * to 99. For processes running under a non-real-time scheduling policy, this is the raw
     * nice value (setpriority(2)) as represented in the kernel.
     * The kernel stores nice values as numbers in the range 0 (high) to 39 (low),
     * corresponding to the user-visible nice range of -20 to 19.
     */
    public long getPriority() { return Long.parseLong(fields[17]); }

    /**
     * The nice value (see setpriority(2)), a value in the range 19 (low priority) to -20 (high priority).
     */
    public int getNice() { return Integer.parseInt(fields[18]); }

    /**
     * Number of threads in this process.
     */
    public long getNumThreads() { return Long.parseLong(fields[19]); }

    /**
     * The time in jiffies before the next SIGALRM is sent to the process due to an interval
     * timer.
     */
    public long getItRealValue() { return Long.parseLong(fields[20]); }

    /**
     * The time the process started after system boot, expressed in clock ticks
     * (divide by sysconf(_SC_CLK_TCK)).
     */
    public long getStartTime() { return Long.parseLong(fields[21]); }

    /**
     * Virtual memory size in bytes.
     */
    public long getVirtualSize() { return Long.parseLong(fields[22]); }

    /**
     * Resident Set Size: number of pages the process has in real memory.
     * This is just the pages which count toward text, data, or stack space.
     * This does not include pages which have not been demand-loaded in,
     * or which are swapped out.
     */
    public long getRss() { return Long.parseLong(fields[23]); }

    /**
     * Current limit in bytes on the rss of the process,
     * see getrlimit(2) RLIMIT_RSS. The kernel prints it unsigned, so no limit (2^64 - 1) comes
     * back as -1.
     */
    public long getRssLimit() { return Long.parseUnsignedLong(fields[24]); }

    /**
     * The address above which program text can run.
     */
    public long getStartCode() { return Long.parseLong(fields[25]); }

    /**
     * The address below which program text can run.
     */
    public long getEndCode() { return Long.parseLong(fields[26]); }

    /**
     * The address of the start (i.e., bottom) of the stack.
     */
    public long getStartStack() { return Long.parseLong(fields[27]); }

    /**
     * The current value of ESP (stack pointer), as found in the kernel stack page for the
     * process.
     */
    public long getKernelStackEsp() { return Long.parseLong(fields[28]); }

    /**
     * The current EIP (instruction pointer).
     */
    public long getKernelStackEip() { return Long.parseLong(fields[29]); }

    /**
     * The bitmap of pending signals, displayed as a decimal number.
     * Obsolete, because it does not provide information on real-time signals;
     * use /proc/[pid]/status instead.
     */
    public long getSignal() { return Long.parseLong(fields[30]); }

    /**
     * The bitmap of blocked signals, displayed as a decimal number. Obsolete, because it
     * does not provide information on real-time signals; use /proc/[pid]/status instead.
     */
    public long getBlocked() { return Long.parseLong(fields[31]); }

    /**
     * The bitmap of ignored signals, displayed as a decimal number. Obsolete, because it
     * does not provide information on real-time signals; use /proc/[pid]/status instead.
     */
    public long getSigIgnore() { return Long.parseLong(fields[32]); }

    /**
     * The bitmap of caught signals, displayed as a decimal number. Obsolete, because it
     * does not provide information on real-time signals; use /proc/[pid]/status instead.
     */
    public long getSigCatch() { return Long.parseLong(fields[33]); }

    /**
     * This is the "channel" in which the process is waiting. It is the address of a location
     * in the kernel where the process is sleeping.
     * The corresponding symbolic name can be found in /proc/[pid]/wchan.
     */
    public long getWchan() { return Long.parseLong(fields[34]); }

    /**
     * Number of pages swapped
     * (not maintained).
     */
    public long getNSwap() { return Long.parseLong(fields[35]); }

    /**
     * Cumulative nswap for child processes (not maintained).
     */
    public long getChildNSwap() { return Long.parseLong(fields[36]); }

    /**
     * Signal to be sent to parent when we die.
     */
    public int getExitSignal() { return Integer.parseInt(fields[37]); }

    /**
     * CPU number last executed on.
     */
    public int getProcessor() { return Integer.parseInt(fields[38]); }

    /**
     * Real-time scheduling priority, a number in the range 1 to 99 for processes scheduled
     * under a
     * real-time policy, or 0, for non-real-time processes (see sched_setscheduler(2)).
     */
    public int getRtPriority() { return Integer.parseInt(fields[39]); }

    /**
     * Scheduling policy (see sched_setscheduler(2)). Decode using the SCHED_ * constants
     * in linux/sched.h.
     */
    public int getPolicy() { return Integer.parseInt(fields[40]); }

    /**
     * Aggregated block I/O delays, measured in clock ticks (centiseconds).
     */
    public long getBlkioTicks() { return Long.parseLong(fields[41]); }

    /**
     * Guest time of the process (time spent running a virtual CPU for a guest operating system),
     * measured in clock ticks
     * (divide by sysconf(_SC_CLK_TCK)).
     */
    public long getGuestTime() { return Long.parseLong(fields[42]); }

    /**
     * Guest time of the process's children, measured in clock ticks
     * (divide by sysconf(_SC_CLK_TCK)).
     */
    public long getChildGuestTime() { return Long.parseLong(fields[43]); }

    /**
     * Address above which program initialized and uninitialized (BSS) data are placed.
     */
    public long getStartData() { return Long.parseLong(fields[44]); }

    /**
     * Address below which program initialized and uninitialized (BSS) data are placed.
     */
    public long getEndData() { return Long.parseLong(fields[45]); }

    /**
     * Address above which program heap can be expanded with brk(2).
     */
    public long getStartBrk() { return Long.parseLong(fields[46]); }

    /**
     * Address above which program command-line arguments (argv) are placed.
     */
    public long getArgStart() { return Long.parseLong(fields[47]); }

    /**
     * Address below program command-line arguments (argv) are placed.
     */
    public long getArgEnd() { return Long.parseLong(fields[48]); }

    /**
     * Address above which program environment is placed.
     */
    public long getEnvStart() { return Long.parseLong(fields[49]); }

    /**
     * Address below which program environment is placed.
     */
    public long getEnvEnd() { return Long.parseLong(fields[50]); }

    /**
     * The thread's exit status in the form reported by waitpid(2).
     */
    public int getExitCode() { return Integer.parseInt(fields[51]); }

    /**
     * Only reachable through forPid and the Parcel constructor. The split happens once here, so
     * the getters only index the array.
     */
    private Stat(String fname) throws IOException {
        super(fname);
        fields = content.split("\\s+(?![^(]*\\))");
    }

    /**
     * Appends fields after the path and content that ProcFile writes. The Parcel constructor reads
     * them back in this same order, so any new value must be added to both at the same position.
     */
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeStringArray(fields);
    }

    /**
     * Mirror of writeToParcel: super reads the path and then the content, and the array is
     * restored as written rather than split again.
     */
    private Stat(Parcel in) {
        super(in);
        fields = in.createStringArray();
    }
}
