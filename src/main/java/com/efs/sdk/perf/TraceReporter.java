/*
 * Passes tracer events to the monitor's callback and log sender. The constructor sends a patracepv
 * record only when the monitor's config is enabled, and reports that state through onStatus.
 * Measured delays go to onTrace. Stack dumps longer than 200 characters are sent as patrace, after
 * which trigger() fires.
 */
package com.efs.sdk.perf;

/**
 * Report for Performance Trace
 */
public final class TraceReporter implements ReportCallback {

    private TraceCallback callback;
    private PerfMonitor monitor;

    public TraceReporter(PerfMonitor monitor) {
        this.monitor = monitor;
        this.callback = monitor.getCallback();
        // 状态上报
        boolean enabled = monitor.getConfig().isEnabled();
        if (enabled) {
            TraceLogSender.send(monitor, "patracepv", null);
        }
        if (callback != null) {
            callback.onStatus(enabled);
        }
    }

    @Override
    public final void report(Object data) {
        if (callback != null) {
            callback.onTrace(data);
        }
    }


    @Override
    public final void reportText(String text) {
        // 过短的内容不上报
        if (text != null && text.length() > 200) {
            // 外层上报
            TraceLogSender.send(monitor, "patrace", text);
            // trigger
            if (callback != null) {
                callback.trigger();
            }
        }
    }

}
