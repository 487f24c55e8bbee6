/*
 * Holds three executors, for HTTP, IO and image loading, which are created when the class loads
 * and shared through static getters. Each one has a bounded queue and the discard-oldest policy.
 * When the queue is full and no thread can be added, the task that has waited longest is dropped
 * silently to make room for the new one. Threads are named by QThreadFactory as a prefix plus a
 * per-factory counter, and uncaught exceptions on them are swallowed.
 */
package com.velbeno.gifshow.util;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

public class ThreadPoolUtil {
    ////////////////////////////////////////
    ///////// HTTP THREAD POOL /////////////
    ////////////////////////////////////////
    private static final ExecutorService HTTP_THREAD_POOL = new ThreadPoolExecutor(
            6, 6, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(40),
            new QThreadFactory("http-thread-"),
            new ThreadPoolExecutor.DiscardOldestPolicy()) {/* NOTHING */};

    /**
     * Six fixed threads and a 40-entry queue: with six tasks running and 40 queued, the 47th
     * submission evicts the oldest queued task.
     */
    public static ExecutorService getHttpThreadPool() {
        return HTTP_THREAD_POOL;
    }

    ////////////////////////////////////////
    ///////// IO THREAD POOL ///////////////
    ////////////////////////////////////////
    private static final ExecutorService IO_THREAD_POOL = new ThreadPoolExecutor(
            3, 6, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(10),
            new QThreadFactory("io-thread-"),
            new ThreadPoolExecutor.DiscardOldestPolicy()) {/* NOTHING */};

    /**
     * ThreadPoolExecutor adds threads past the core count only when the queue refuses a task, so
     * this pool grows from three to six only after its 10 slots are full. A keep-alive of 0 lets
     * those extra threads end as soon as they are idle.
     */
    public static ExecutorService getIoThreadPool() {
        return IO_THREAD_POOL;
    }

    ////////////////////////////////////////
    ////////// PICASSO POOL ////////////////
    ////////////////////////////////////////
    private static final ExecutorService PICASSO_THREAD_POOL = new ThreadPoolExecutor(
            12,
            12,
            0L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(40),
            new QThreadFactory("picasso-thread-") {
                // Same naming and exception handling as the base factory, but each thread lowers
                // its own priority when it starts and is non-daemon.
                @Override
                public Thread newThread(@NonNull Runnable runnable) {
                    Thread result = new Thread(runnable, prefix
                            + COUNTER_UPDATER.incrementAndGet(this)) {
                        @Override
                        public void run() {
                            // Process.setThreadPriority acts on the calling thread, so it runs
                            // here inside run on the new thread rather than in newThread, which
                            // runs on the submitting thread.
                            android.os.Process
                                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            super.run();
                        }
                    };
                    // Non-daemon, unlike QThreadFactory's threads, so a live worker here keeps the
                    // VM from exiting.
                    result.setDaemon(false);
                    result.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread thread, Throwable ex) {
                            // uncaught exceptions are ignored
                        }
                    });
                    return result;
                }
            }, new ThreadPoolExecutor.DiscardOldestPolicy()){/* NOTHING */};

    /**
     * Twelve fixed threads share a 40-entry queue and discard the oldest task on overflow.
     */
    public static ExecutorService getPicassoThreadPool() {
        return PICASSO_THREAD_POOL;
    }

    public static class QThreadFactory implements ThreadFactory {

        /**
         * Increments counter atomically by field name, so concurrent newThread calls get distinct
         * numbers. The field must stay a volatile long named counter, or newUpdater throws.
         */
        static final AtomicLongFieldUpdater<QThreadFactory> COUNTER_UPDATER = AtomicLongFieldUpdater
                .newUpdater(QThreadFactory.class, "counter");

        volatile long counter = 0;
        final String prefix;

        public QThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            // The first thread is named prefix plus 1, because incrementAndGet returns the value
            // after adding one.
            Thread result = new Thread(runnable, prefix
                    + COUNTER_UPDATER.incrementAndGet(this));
            // Daemon threads do not keep the VM alive once only daemons remain.
            result.setDaemon(true);
            result.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    // uncaught exceptions are ignored
                }
            });
            return result;
        }
    }
}
