package com.belrivia.atom.sdk.utils;

import com.belrivia.atom.sdk.AtomLogger;

/** Reports how long cohort and JS evaluations take, through AtomLogger. */
public final class PerformanceEvaluationManager {

    /**
     * Log tag used for every report from this class.
     */
    private static final String TAG = PerformanceEvaluationManager.class.getSimpleName();

    public enum EvaluationType {
        COHORT_EVALUATION,
        JS_EVALUATION
    }

    private PerformanceEvaluationManager() {
    }

    public static void notifyEvaluationStarted(String engineName, int sdkInt, EvaluationType type) {
        AtomLogger.infoLog(TAG, type + " started with " + engineName + " on SDK " + sdkInt);
    }

    public static void notifyEvaluationCompleted(String engineName, long timeMs, long memoryBytes, EvaluationType type) {
        AtomLogger.infoLog(TAG, type + " completed with " + engineName + ". Time: " + timeMs + "ms | Memory: " + memoryBytes + " bytes");
    }

    public static void notifyEvaluationFailed(String engineName, String error) {
        AtomLogger.errorLog(TAG, "Evaluation with " + engineName + " failed: " + error);
    }

    /** Completes the evaluation whose metrics the calling thread holds. */
    public static void performEvaluation(ThreadLocal<EvaluationMetrics> metricsHolder, String engineName, EvaluationType type) {
        // Each thread holds its own metrics, so this reads the metrics of the thread that started
        // the evaluation.
        EvaluationMetrics metrics = metricsHolder.get();
        // When this thread never stored metrics, the call is reported as a failure and nothing is
        // measured.
        if (metrics == null) {
            notifyEvaluationFailed(engineName, "no metrics on this thread");
            return;
        }
        // Whole milliseconds, rounded down. For example, 2 500 000 ns gives 2 ms.
        long timeMs = (System.nanoTime() - metrics.startTime) / 1_000_000;
        // Change in heap size, not bytes the evaluation allocated. It is negative when the heap
        // shrank in between.
        long memoryBytes = Runtime.getRuntime().totalMemory() - metrics.startMemory;
        notifyEvaluationCompleted(engineName, timeMs, memoryBytes, type);
    }
}
