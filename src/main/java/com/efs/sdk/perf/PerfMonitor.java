/*
 * Holds the settings for one performance monitor and hands out tracers for each thread. Builder
 * checks the required context, reporter provider and config, then calls the private constructor,
 * which wraps config, provider and the enabled flag in a TraceConfigManager. getTracer builds an
 * AnrPerfTracer on first use in each thread and attaches it with a new TraceReporter bound to this
 * monitor, which reads the callback and config back through the getters. The returned tracer is
 * not started, so callers must call start() on it.
 */
package com.efs.sdk.perf;

import android.content.Context;

import com.efs.sdk.perf.anr.AnrPerfTracer;

import java.util.HashMap;

/**
 * 性能监控器
 * 负责当前的性能监控参数
 */
public class PerfMonitor {

    // 当前线程的 tracer
    static final ThreadLocal<PerfTracer> tracerHolder = new ThreadLocal<PerfTracer>();
    private com.efs.sdk.pa.config.TraceConfigManager monitorConfig;
    private com.efs.sdk.pa.config.ReporterProvider reporterProvider;
    private String pageName;
    private HashMap<String, String> params;
    private String tag;
    private Context context;
    // 专属上报接口
    private com.efs.sdk.base.EfsReporter reporter;
    // 追踪事件回调
    private TraceCallback callback;
    // 监控的时长
    private long timeoutMs;

    private PerfMonitor(Context context, com.efs.sdk.pa.config.TraceConfig config, com.efs.sdk.pa.config.ReporterProvider reporter,
                        boolean enabled, String pageName, HashMap<String, String> params, String tag, long timeoutMs, TraceCallback callback) {
        this.reporterProvider = reporter;
        this.pageName = pageName;
        this.params = params;
        this.tag = tag;
        this.context = context;
        this.callback = callback;
        this.timeoutMs = timeoutMs;
        this.monitorConfig = new com.efs.sdk.pa.config.TraceConfigManager(context, config, reporter, enabled);
    }

    public com.efs.sdk.pa.config.TraceConfigManager getConfig() {
        return monitorConfig;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public com.efs.sdk.base.EfsReporter getReporter() {
        // The provider is asked only while no reporter is cached, so a null result is retried on
        // the next call. Through Builder the provider is never null, because the Builder
        // constructor rejects it.
        if (reporter == null) {
            reporter = reporterProvider != null ? reporterProvider.getReporter() : null;
        }
        return reporter;
    }

    /**
     * The tracer is kept in a static ThreadLocal, so each calling thread builds one tracer, and
     * that tracer is shared by every monitor used on that thread. Building it also constructs a
     * TraceReporter, which sends the status record and calls onStatus once per thread.
     */
    public synchronized PerfTracer getTracer() {
        PerfTracer performanceTracer = tracerHolder.get();
        if (performanceTracer == null) {
            performanceTracer = new AnrPerfTracer(monitorConfig.isEnabled());
            performanceTracer.attach(context, new TraceReporter(this), timeoutMs);
            tracerHolder.set(performanceTracer);
        }
        return performanceTracer;
    }

    public String getPageName() {
        return pageName;
    }

    public String getTag() {
        return tag;
    }

    public TraceCallback getCallback() {
        return callback;
    }

    public static class Builder {
        private com.efs.sdk.pa.config.ReporterProvider reporter;
        private Context context;
        private com.efs.sdk.pa.config.TraceConfig config;
        private String pageName;
        private HashMap<String, String> params;
        private boolean enabled;
        private String tag;
        private TraceCallback callback;
        // 默认2000ms
        private long timeoutMs = 2000;

        /**
         * 上下文(Context)和上报接口是必须要提供的，监控配置通过 setConfig 设置
         */
        public Builder(Context context, com.efs.sdk.pa.config.ReporterProvider reporter) {
            if (context == null) {
                throw new RuntimeException("context Should Not null");
            }
            if (reporter == null) {
                throw new RuntimeException("reporter Should Not Empty");
            }
            this.reporter = reporter;
            this.context = context;
        }

        // 上报配置文件
        public Builder setConfig(com.efs.sdk.pa.config.TraceConfig config) {
            this.config = config;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setPageName(String pageName) {
            this.pageName = pageName;
            return this;
        }

        public Builder setParams(HashMap<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setCallback(TraceCallback callback) {
            this.callback = callback;
            return this;
        }

        public PerfMonitor build() {
            final String type = "";
            // setConfig must be called before build, or build throws a RuntimeException; page
            // name, params, tag and callback may stay null.
            if (this.config == null) {
                throw new RuntimeException(String.format("%s Should Not Null", type));
            }
            // Builder has no setter for timeoutMs, so every monitor built here gets 2000 ms.
            return new PerfMonitor(context, config, reporter, enabled, pageName, params, tag, timeoutMs, callback);
        }
    }
}
