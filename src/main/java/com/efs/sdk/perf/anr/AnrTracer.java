/*
 * Detects a blocked main thread with a heartbeat that runs on its own worker thread. Each beatTask
 * run posts idleTask to the front of the main queue and checks whether the one posted before has
 * run. When beatRate runs in a row find it still pending, it dumps stack traces once through
 * reporter.reportText. A run that starts later than anrTimeout also reports its delay through
 * reporter.report. The loop begins only after a caller clears stopped and posts beatTask, and it
 * then re-posts itself every beatTime ms.
 */
package com.efs.sdk.perf.anr;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.efs.sdk.perf.ReportCallback;

import java.util.Map;
import java.util.Set;

/**
 * 卡顿监控，
 * 负责 ANR 相关探测
 */
public final class AnrTracer {

    final Thread mainThread;

    // 主线程 handler
    final Handler mainHandler;
    // 工作线程 thread & handler
    Handler workerHandler;
    private HandlerThread workerThread;

    // Anr 超时时间,心跳间隔超过 anrTimeout 时上报
    final long anrTimeout;

    // 心跳间隔时间
    long beatTime;

    // 心跳速率
    long beatRate = 4;

    // 上次心跳时间
    long lastBeatTime;

    // 主线程未响应的心跳次数
    long beatCount = 0;

    // 心跳是否停止
    boolean stopped = true;

    // 为 true 时仅 dump 主线程堆栈，否则 dump 所有线程
    boolean includeOtherThreads;

    // 主线程空闲
    volatile boolean idle = true;

    // 上报回调接口
    ReportCallback reporter;

    // 工作线程上执行的心跳任务
    final Runnable beatTask = new Runnable() {
        @Override
        public final void run() {

            // A queued run that finds stopped set ends the loop, because it returns before
            // re-posting itself.
            if (stopped) {
                return;
            }

            long curTime = SystemClock.uptimeMillis();
            long realBeatTime = curTime - lastBeatTime;

            // lastBeatTime is set just before the previous post, so this measures how late the
            // worker itself ran.
            if (realBeatTime > anrTimeout) {
                if (reporter != null) {
                    // The long delay is boxed to a Long and reaches TraceCallback.onTrace through
                    // TraceReporter.
                    reporter.report(realBeatTime);
                }
            }

            // If the last idleTask has run, the main thread is responsive, so the count resets and
            // a new probe is posted. With the 2000 ms default, beatTime is 400 and beatRate is 4,
            // so a probe still pending after four further runs, about 1600 ms, causes a dump.
            if (idle) {
                beatCount = 0;
                idle = false;
                mainHandler.postAtFrontOfQueue(idleTask);
            } else {
                beatCount++;
                if (!idle && beatCount >= beatRate) {
                    // Equality rather than >= gives one dump per stall: counts 5, 6 and so on are
                    // skipped until idleTask runs and the count resets.
                    if (beatCount == beatRate) {//避免各种Block重复上报Anr
                        StringBuilder sb = new StringBuilder();
                        // The two-argument constructor, which AnrPerfTracer uses for the main
                        // thread, sets this flag to true, so such tracers dump only the main
                        // thread.
                        if (includeOtherThreads) {
                            sb.append(dumpThread(mainThread));
                        } else {
                            // This path is taken only when no stack traces come back. beatCount
                            // already equals beatRate, so this stall is not dumped on a later run.
                            if (!appendAllThreads(sb)) {
                                lastBeatTime = SystemClock.uptimeMillis();
                                workerHandler.postDelayed(beatTask, beatTime);
                                return;
                            }
                        }
                        // An empty dump is not reported, and TraceReporter drops text of 200
                        // characters or fewer.
                        if (reporter != null && sb.length() > 0) {
                            reporter.reportText(sb.toString());
                        }
                    }
                }
            }

            lastBeatTime = SystemClock.uptimeMillis();
            workerHandler.postDelayed(beatTask, beatTime);
        }
    };

    final Runnable idleTask = new Runnable() {
        @Override
        public final void run() {
            // Runs on the main thread. Because idle is volatile, the worker sees the change on its
            // next run.
            idle = true;
        }
    };

    // Dump 所有 Thread，主线程放在最前
    static boolean appendAllThreads(StringBuilder sb) {
        // Threads are appended in map order, but the main thread's block is inserted at index 0,
        // wherever it falls in the iteration.
        final Set<Map.Entry<Thread, StackTraceElement[]>> entries = Thread.getAllStackTraces().entrySet();
        if (0 == entries.size()) {
            return false;
        }
        boolean success = false;
        for (Map.Entry<Thread, StackTraceElement[]> entry : entries) {
            Thread t = entry.getKey();
            StackTraceElement[] stackTrace = entry.getValue();
            if (t.getId() == Looper.getMainLooper().getThread().getId()) {
                StringBuilder sb1 = new StringBuilder();
                sb1.append(t.getName()).append(" ").append(t.getPriority()).append(" ").append(t.getState()).append("\n");
                for (StackTraceElement element : stackTrace) {
                    final String stackStr = element.toString();
                    sb1.append("  at  ").append(stackStr).append('\n');
                }
                sb.insert(0, sb1.append("\n"));
                success = true;
            } else {
                sb.append(t.getName()).append(" ").append(t.getPriority()).append(" ").append(t.getState()).append("\n");
                for (StackTraceElement element : stackTrace) {
                    final String stackStr = element.toString();
                    sb.append("  at  ").append(stackStr).append('\n');
                }
                sb.append("\n");
            }
        }
        // If the main thread is missing from the map, it is dumped directly and put first, so the
        // method returns false only for an empty map.
        if (!success) {
            StringBuilder sb1 = new StringBuilder();
            sb1.append(dumpThread(Looper.getMainLooper().getThread()));
            sb.insert(0, sb1);
            success = true;
        }
        return success;
    }

    /**
     * Writes the same format as appendAllThreads: a name, priority and state line, one "  at  "
     * line per frame, then a blank line.
     */
    static String dumpThread(Thread t) {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stackTrace = t.getStackTrace();
        sb.append(t.getName()).append(" ").append(t.getPriority()).append(" ").append(t.getState()).append("\n");
        for (StackTraceElement element : stackTrace) {
            final String stackStr = element.toString();
            sb.append("  at  ").append(stackStr).append('\n');
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Anr Tracer，指定 ANR 触发时间
     */
    public AnrTracer(Application application, long toMillis) {
        this(application, toMillis, true);
    }

    /**
     * Anr Tracer，指定 ANR 触发时间
     */
    public AnrTracer(Application application, long toMillis, boolean includeOtherThreads) {
        // 初始化 Anr 超时时间
        anrTimeout = toMillis;
        // 设置 dump 范围开关
        this.includeOtherThreads = includeOtherThreads;
        // 设置心跳时间（最小 100ms）
        beatTime = (long) (0.8f * toMillis) / beatRate;
        // The float product is truncated before the long division by beatRate. For example, 2000
        // ms gives 1600 / 4 = 400. For 200 ms, 160 / 4 = 40 is raised to 100, and beatRate becomes
        // 200 / 100 = 2.
        if (beatTime < 100) {
            beatTime = 100;
            beatRate = toMillis / beatTime;

        }
        Log.i("Matrix.AnrTracer", "anrTrace, final mAnrBeatTime:" + beatTime + ", mAnrBeatRate:" + beatRate);
        // 设置主线程
        mainThread = Looper.getMainLooper().getThread();
        mainHandler = new Handler(Looper.getMainLooper());
        // 设置工作 Thread
        workerThread = new HandlerThread("ANR HANDLER THREAD");
        workerThread.start();
        // The thread is started first because getLooper needs a running HandlerThread. No beat is
        // posted here, so the heartbeat waits for start().
        workerHandler = new Handler(workerThread.getLooper());
    }
}
