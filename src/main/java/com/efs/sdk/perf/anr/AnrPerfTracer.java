/*
 * Fits AnrTracer to the PerfTracer interface. attach creates at most one AnrTracer, aimed at the
 * main thread, and on later calls only replaces its report callback. The AnrTracer's worker thread
 * starts as soon as it is built. start resumes the heartbeat only when this tracer is enabled and
 * the heartbeat is stopped.
 */
package com.efs.sdk.perf.anr;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.efs.sdk.perf.PerfTracer;
import com.efs.sdk.perf.ReportCallback;

/**
 * Anr Tracer for Performance
 */
public final class AnrPerfTracer implements PerfTracer {

    private boolean enabled;
    private AnrTracer tracer;
    // 当前线程 looper
    private Looper looper;
    private LooperPrinter printer;

    public AnrPerfTracer(boolean enabled) {
        this.looper = Looper.myLooper();
        new StateHolder();
        new MapHolder();
        this.enabled = enabled;
    }

    @Override
    public final void attach(Context context, ReportCallback callback, long timeoutMs) {
        // 绑定主线程
        this.attachToThread(context, callback, timeoutMs, Looper.getMainLooper().getThread());
    }

    @Override
    public final void start() {
        // enabled
        if (!enabled) {
            // When disabled, attach has still created the worker thread, but no heartbeat is ever
            // posted to it.
            return;
        }
        // 开启打印
        if (printer != null) {
            looper.setMessageLogging(this.printer);
        }
        // 启动心跳
        if (tracer != null && tracer.stopped) {
            // Only a stopped heartbeat is restarted, so repeated start() calls never queue two
            // beat loops. lastBeatTime is reset before the post so that the first run does not
            // count the idle gap as a delay.
            tracer.stopped = false;
            tracer.lastBeatTime = SystemClock.uptimeMillis();
            tracer.workerHandler.post(tracer.beatTask);
        }
    }

    public final void attachToThread(Context context, ReportCallback callback, long timeoutMs, Thread target) {
        if (tracer == null) {
            if (target != null) {
                tracer = new AnrTracer((Application) context.getApplicationContext(), timeoutMs);
            } else {
                tracer = new AnrTracer((Application) context.getApplicationContext(), timeoutMs, false);
            }
        }
        // 上报者绑定
        tracer.reporter = callback;
    }
}
