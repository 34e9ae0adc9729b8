package com.efs.sdk.perf.anr;

import android.util.Printer;

/**
 * 主线程 Looper 的消息日志 printer
 */
final class LooperPrinter implements Printer {
    /**
     * start installs this as the looper's message logger; every line is ignored.
     */
    @Override
    public void println(String x) {
    }
}
