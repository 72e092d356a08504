package com.cyvifen.android.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** The app's shared background executor (cached pool of daemon threads) for short tasks off the main thread. */
public class AppExecutors {
    private static final AtomicInteger threadCount = new AtomicInteger();
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AppExecutors-" + threadCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    public static ExecutorService getExecutor() {
        return executor;
    }
}
