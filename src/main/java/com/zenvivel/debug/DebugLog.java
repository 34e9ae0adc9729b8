/*
 * Formats log lines with a tag and a running sequence number and sends them to Android's logcat at
 * info, debug or error level. While file logging is on, each line is also queued for a file.
 * setFileLogging opens a log file named after the process on external storage, writes a header and
 * starts flushTask, which drains the queue into the file every 15 seconds through TaskRunner and
 * turns file logging off when a write fails. The static writer and pendingLines fields are shared
 * between calling threads and these background tasks; a non-null pendingLines is what makes
 * writeLine queue. A periodic task deletes selected .log files from the log directory.
 */
package com.zenvivel.debug;

import android.os.Environment;
import android.util.Log;

import com.zenvivel.thread.TaskRunner;
import com.zenvivel.utils.AppInfo;
import com.zenvivel.utils.ProcessInfo;
import com.zenvivel.utils.StoragePaths;
import com.zenvivel.utils.SystemInfo;
import com.zenvivel.utils.TimeUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class DebugLog {
    public static String logTag;
    /**
     * logInfo writes only at levels -1 and 0, and logError at -1 through 2, so the default of 2
     * lets only errors through.
     */
    public static int logLevel = 2;

    /**
     * Open log file while file logging is on, null otherwise; replaced by the enabler and cleared
     * by the disabler.
     */
    private static PrintWriter writer;
    /**
     * Lines waiting for flushTask; null whenever file logging is off, so writeLine skips queueing.
     */
    private static LinkedList<String> pendingLines;
    /**
     * Read and incremented only under the DebugLog class lock, so each formatted line gets a
     * distinct number.
     */
    private static int sequence;
    /**
     * Per-thread reusable buffer, so formatting does not allocate a new builder for every line.
     */
    static ThreadLocal<StringBuffer> threadBuffer = new ThreadLocal<>();


    /**
     * Returns an empty string for null or when any exception in the cause chain is an
     * UnknownHostException; otherwise returns the full printStackTrace text including causes.
     */
    public static String stackTraceToString(Throwable e) {
        if (e == null) {
            return "";
        }
        // Network lookup failures are not worth a stack trace
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if ((cause instanceof UnknownHostException)) {
                return "";
            }
        }
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    /**
     * Builds "[tag.seq][N/A.N/A] line"; for example, tag "app", sequence 7 and line "x" give
     * "[app.7][N/A.N/A] x". Level 0 goes to info, 1 to debug and 2 to error; any other level
     * reaches no logcat output but is still queued for the file.
     */
    private static void writeLine(int level, String line) {
        StringBuffer b = threadBuffer.get();
        if (b == null) {
            b = new StringBuffer();
            threadBuffer.set(b);
        }
        String text;
        // The class lock makes reading and incrementing sequence atomic across threads; the buffer
        // itself is thread-local.
        synchronized (DebugLog.class)
        {
            b.setLength(0);
            b.append("[");
            b.append(DebugLog.logTag);
            b.append(".");
            b.append(sequence);
            b.append("][");
            b.append("N/A");
            b.append(".");
            b.append("N/A");
            b.append("] ");
            b.append(line);
            text = b.toString();
            sequence += 1;
        }
        switch (level)
        {
            case 0:
                Log.i("N/A", text);
                break;
            case 1:
                Log.d("N/A", text);
                break;
            case 2:
                Log.e("N/A", text);
                break;
        }
        // Queue the line for the file log, if it is enabled
        LinkedList<String> queue = DebugLog.pendingLines;
        if (queue != null) {
            try
            {
                String queued;
                // The queued copy gets an extra "[N/A]" prefix ahead of the logcat text.
                synchronized (b)
                {
                    b.setLength(0);
                    b.append("[");
                    b.append("N/A");
                    b.append("]");
                    b.append(text);
                    queued = b.toString();
                }
                // Same lock flushTask holds while draining, so adds and removals never interleave.
                synchronized (queue)
                {
                    queue.addLast(queued);
                }
            }
            catch (Exception ignored) {}
        }
    }

    public static void logInfo(String line)
    {
        if ((logLevel == -1) || (logLevel == 0)) {
            writeLine(0, line);
        }
    }

    public static void logError(String line, Throwable e)
    {
        // Levels outside -1 to 2 return at once; the empty cases fall through to the write below.
        switch (logLevel)
        {
            default: 
                return;
            case -1:
            case 0:
            case 1:
            case 2:
        }
        writeLine(2, line + "\n" + stackTraceToString(e));
    }

    /**
     * Turned off once a scan finds nothing to delete, so later scheduled runs return immediately.
     */
    static boolean cleanupEnabled = true;
    /**
     * Keeps the periodic cleanup from being scheduled more than once per process.
     */
    static boolean cleanupScheduled;

    // Deletes up to 20 stale log files; stops running once nothing is left to delete
    static void cleanOldLogs()
    {

        if (!cleanupEnabled) {
            return;
        }

        TimingStats stats = new TimingStats(1);
        stats.start(0);

        File storageDir = StoragePaths.getLogDir();
        // The filter accepts at most 20 names ending in ".log". A name qualifies if it is a
        // regular file modified more than one second after the scan began, or if it was last
        // modified more than 86400000 ms (24 hours) before then. A file modified 25 hours earlier
        // is 90000000 ms old and is accepted.
        String[] fileNames = storageDir.list(new FilenameFilter()
        {
            final long startTime = System.currentTimeMillis();
            int remaining = 20;

            @Override
            public boolean accept(File dir, String fileName)
            {
                if (this.remaining <= 0) {
                    return false;
                }
                if (!fileName.endsWith(".log")) {
                    return false;
                }
                File file = new File(dir, fileName);
                long time = file.lastModified();
                if (((file.isFile()) && (time > this.startTime + 1000L)) || (this.startTime - time > 86400000L))
                {
                    this.remaining -= 1;
                    return true;
                }
                return false;
            }
        });
        // A directory that cannot be listed returns null, which is treated the same as finding no
        // matches.
        if ((fileNames == null) || (fileNames.length == 0))
        {
            cleanupEnabled = false;
            return;
        }
        int i = fileNames.length;
        for (int j = 0; j < i; j++)
        {
            String fileName = fileNames[j];
            File file = new File(storageDir, fileName);
            if (file.isFile()) {
                try
                {
                    file.delete();
                }
                catch (Exception ignored) {}
            }
        }
        stats.stop(0);
        // With one sample, the average is just the elapsed milliseconds of this pass.
        logInfo("clear: " + stats.getAverage(0));
    }

    // Writes queued lines to the log file and reschedules itself every 15 seconds
    static Runnable flushTask = new Runnable()
    {
        // Reads writer once; when it is null, the run returns without rescheduling, which ends the
        // 15-second cycle after a disable.
        public void run()
        {
            PrintWriter pw = DebugLog.writer;
            if (pw == null) {
                return;
            }
            boolean good = false;
            try
            {
                LinkedList<String> queue = DebugLog.pendingLines;
                if (queue != null) {
                    synchronized (queue)
                    {
                        while (!queue.isEmpty()) {
                            String line = queue.getFirst();
                            queue.removeFirst();
                            pw.println(line);
                        }
                    }
                }
                pw.flush();
                // checkError also reports errors from earlier writes; that, or any exception,
                // leaves good false and turns file logging off asynchronously.
                good = !pw.checkError();
            }
            catch (Exception e) {}
            if (good) {
                TaskRunner.runDelayed(DebugLog.flushTask, 15000);
            } else {
                Log.e("LOG", "Unable to flush file log to disk, now disable it");
                setFileLogging(false, false);
            }
        }
    };


    /**
     * Enables or disables on a TaskRunner thread rather than the caller's.
     */
    public static void setFileLogging(boolean value) {
        setFileLogging(value, false);
    }

    /**
     * Enabling needs mounted external storage; otherwise the request is handled as a disable. sync
     * makes the enabler or disabler run on the calling thread.
     */
    public static void setFileLogging(boolean value, boolean sync) {

        String externalStorageState = Environment.getExternalStorageState();
        if (value && !Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            value = false;
            Log.e("LOG", "ERROR: sdcard not available, could not create log file -- disable it");
        }
        if (value) {
            Log.e("LOG", " ");
            Log.e("LOG", "#######################################################################################");
            Log.e("LOG", "#  WARNING! WARNING! enabling file based log - this would degrade app performance!!!  #");
            Log.e("LOG", "#######################################################################################");
            Log.e("LOG", " ");
            final boolean forceSync = sync;
            Runnable enabler = new Runnable() {
                @Override
                public void run() {
                    String packageName = AppInfo.getPackageName();
                    String processName = ProcessInfo.getProcessTag();
                    String shortName = ProcessInfo.getProcessName();
                    int pid = android.os.Process.myPid();
                    int uid = android.os.Process.myUid();
                    String timeStamp = TimeUtils.formatNow();
                    String compileDate = AppInfo.getCompileTime();
                    // For example, timestamp T, uid 10050, pid 1234 and process tag "main" give
                    // "T_u-10050_p-1234_main.log".
                    String fileName = timeStamp + "_u-" + uid + "_p-" + pid + "_" + processName + ".log";
                    File logFile = new File(StoragePaths.getLogDir(), fileName);
                    try {
                        // Closes any earlier file before replacing it; lines still queued in the
                        // old list are dropped with it.
                        if (writer != null) writer.close();
                        writer = new PrintWriter(logFile);
                        pendingLines = new LinkedList<>();
                        writer.println("+++ LOG start @ " + timeStamp);
                        writer.println("+++ packageName: " + packageName);
                        writer.println("+++ processName: " + shortName);
                        writer.println("+++ processID: " + pid);
                        writer.println("+++ userID: " + uid);
                        writer.println("+++ logFileName: " + logFile.getPath());
                        writer.println("+++ compile at: " + compileDate);
                        writer.println();

                        writer.println(SystemInfo.describe());

                        writer.println();
                        // Starts the flush cycle only after the header is written and pendingLines
                        // exists.
                        TaskRunner.runDelayed(flushTask, 15000);
                        Log.e("LOG", "enable file log success @ " + logFile.getCanonicalPath());
                        Log.e("LOG", " ");
                    }
                    catch (Exception e) {
                        if (writer != null) writer.close();
                        writer = null;
                        pendingLines = null;
                        // On failure the writer is closed and both fields are cleared first, then
                        // the regular disable path runs.
                        setFileLogging(false);
                        Log.e("LOG", "Unable to create file log @ " + fileName, e);
                    }
                }
            };
            // Cleanup first runs 300 seconds after the first enabling, then every 600 seconds;
            // later enablings add no second task.
            if (!cleanupScheduled) {
                cleanupScheduled = true;
                TaskRunner.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        cleanOldLogs();
                    }
                }, 300L, 600L, TimeUnit.SECONDS);
            }
            if (forceSync) {
                enabler.run();
            } else {
                TaskRunner.execute(enabler);
            }
        }
        else {

            // Flushes remaining lines first, then clears pendingLines so writeLine stops queueing,
            // then writes a footer and closes the file. A follow-up flush scheduled by that final
            // flush finds writer null and stops.
            Runnable disabler = new Runnable() {
                @Override
                public void run() {
                    try {
                        flushTask.run();
                    }
                    catch (Exception ignored) { }
                    pendingLines = null;
                    PrintWriter pw;
                    try {
                        pw = DebugLog.writer;
                        // Cleared before the footer is written, so a flushTask run that starts now
                        // returns without touching the file.
                        writer = null;
                        if (pw != null) {
                            String packageName = AppInfo.getPackageName();
                            String processName = ProcessInfo.getProcessName();

                            int pid = android.os.Process.myPid();
                            int uid = android.os.Process.myUid();
                            pw.println("--- LOG stop @ " + TimeUtils.formatNow());
                            pw.println("--- packageName: " + packageName);
                            pw.println("--- processName: " + processName);
                            pw.println("--- processID: " + pid);
                            pw.println("--- userID: " + uid);
                            pw.println();
                            pw.flush();
                            pw.close();
                        }
                    } catch (Exception e) {} finally {
                        // Both fields are cleared even if writing the footer or closing throws.
                        DebugLog.writer = null;
                        DebugLog.pendingLines = null;
                    }
                }
            };
            if (sync) {
                disabler.run();
            } else {
                TaskRunner.execute(disabler);
            }
        }
    }
}
