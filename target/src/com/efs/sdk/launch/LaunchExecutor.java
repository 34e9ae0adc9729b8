package com.efs.sdk.launch;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class LaunchExecutor {

    /**
     * Volatile so the double-checked lock in getExecutor never hands out a partly built executor.
     */
    private static volatile ScheduledThreadPoolExecutor executor;

    private static ThreadFactory threadFactory = new ThreadFactory() {
        private AtomicInteger counter = new AtomicInteger(0);

        @Override
        public final Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            // Numbering starts at 1.
            thread.setName("LaunchThreadPoolExecutor" + counter.addAndGet(1));
            return thread;
        }
    };

    private static ScheduledThreadPoolExecutor getExecutor() {
        if (executor == null) {
            synchronized (LaunchExecutor.class) {
                if (executor == null) {
                    // Four core threads. Further tasks wait in the executor's unbounded queue and
                    // do not add threads.
                    executor = new ScheduledThreadPoolExecutor(4, threadFactory);
                }
            }
        }
        return executor;
    }

    public static void execute(Runnable r) {
        // Failures such as rejection are printed and never reach the caller.
        try {
            getExecutor().execute(r);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
