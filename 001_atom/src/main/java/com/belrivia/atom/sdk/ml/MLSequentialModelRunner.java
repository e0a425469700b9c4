package com.belrivia.atom.sdk.ml;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.rules.matchers.MlModelMatcher;
import com.belrivia.atom.sdk.utils.Threads;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * Runs ML model tasks one at a time, in the order they were added. A task runs on a background
 * thread, never on the caller's, and must call {@link #next(int)} once when it is done.
 */
public class MLSequentialModelRunner {

    private final Queue<Runnable> tasks = new ArrayDeque<>();
    /**
     * Guarded by this. True from a task's start until the delay of its next call has passed.
     */
    private boolean running;

    /** Queues the task for the model and starts it at once when no task is running. */
    public synchronized void add(MlModelMatcher mlModel, Runnable task) {
        AtomLogger.infoLog(MLSequentialModelRunner.class.getSimpleName(), "Queued ML model " + (mlModel != null ? mlModel.name() : null));
        tasks.add(task);
        if (!running) {
            startNext();
        }
    }

    /** Ends the current task and starts the next queued one after delayMs milliseconds. */
    public void next(int delayMs) {
        // The slot is freed only after the delay, so tasks never overlap and at least delayMs
        // separates them. A negative delay counts as 0. A second next call for one task frees the
        // slot early and lets two tasks run at once.
        Threads.getDelayExecutor().schedule(() -> {
            synchronized (this) {
                running = false;
                startNext();
            }
        }, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }

    /**
     * The caller holds the lock. With an empty queue, running stays false.
     */
    private void startNext() {
        Runnable task = tasks.poll();
        if (task != null) {
            running = true;
            Threads.runOnBackgroundThread(task);
        }
    }
}
