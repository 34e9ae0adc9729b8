package com.efs.sdk.perf;

/**
 * report 上报卡顿时长等追踪数据
 * reportText 上报卡顿时的线程堆栈信息
 */
public interface ReportCallback {

    /**
     * AnrTracer passes the measured beat gap in milliseconds, boxed as a Long.
     */
    void report(Object data);

    /**
     * Only texts longer than 200 characters are forwarded by TraceReporter.
     */
    void reportText(String text);
}
