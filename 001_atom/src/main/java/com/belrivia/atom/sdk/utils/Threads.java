package com.belrivia.atom.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The SDK's threads: a background pool that grows as it is needed (cohort calculation blocks one
 * worker while its matchers run on others), the main looper, and a delay executor for timed work.
 */
public final class Threads {

    /**
     * Unbounded pool: a blocked worker never holds back other tasks.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "atom-background");
        // Daemon threads do not keep the process alive on their own.
        thread.setDaemon(true);
        return thread;
    });
    private static ScheduledExecutorService delayExecutor;

    private Threads() {
    }

    public static void runOnBackgroundThread(Runnable runnable) {
        background.execute(runnable);
    }

    /** Runs at once when already on the main thread, otherwise posts to it. */
    public static void runOnUi(Runnable runnable) {
        // Runs synchronously here, so the caller sees the effects before this returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            runOnUiAsync(runnable);
        }
    }

    /** Always posts to the main thread. */
    public static void runOnUiAsync(Runnable runnable) {
        // Even on the main thread the runnable runs later, after the current message.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The delay executor, made anew after {@link #shutdownAsync()}. */
    public static synchronized ScheduledExecutorService getDelayExecutor() {
        // Checks and replaces under the same lock as shutdownAsync, so it never hands out an
        // executor that was shut down in between.
        if (delayExecutor == null || delayExecutor.isShutdown()) {
            delayExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "atom-delay");
                // Daemon, like the background threads.
                thread.setDaemon(true);
                return thread;
            });
        }
        return delayExecutor;
    }

    /** Shuts the delay executor down; the background pool goes on. */
    public static synchronized void shutdownAsync() {
        // Before the first getDelayExecutor call there is nothing to shut down.
        if (delayExecutor != null) {
            // Tasks already queued are not interrupted, and the next getDelayExecutor call makes a
            // fresh executor.
            delayExecutor.shutdown();
        }
    }
}
