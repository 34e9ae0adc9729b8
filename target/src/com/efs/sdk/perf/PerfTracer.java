package com.efs.sdk.perf;

import android.content.Context;

/**
 * Performance Tracer
 */
public interface PerfTracer {

    /**
     * attach to main thread
     */
    void attach(Context context, ReportCallback reporter, long timeoutMs);

    /**
     * start to  trace
     */
    void start();
}
