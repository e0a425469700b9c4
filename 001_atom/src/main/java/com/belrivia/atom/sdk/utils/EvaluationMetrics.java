package com.belrivia.atom.sdk.utils;

/** What an evaluation started with: its engine, the SDK level, the time and the heap size. */
public class EvaluationMetrics {
    /**
     * Nanosecond clock reading; only differences against another System.nanoTime() reading mean
     * anything.
     */
    public final String engineName;
    public final int sdkInt;
    public final long startTime;
    public final long startMemory;

    public EvaluationMetrics(String engineName, int sdkInt) {
        this.engineName = engineName;
        this.sdkInt = sdkInt;
        this.startTime = System.nanoTime();
        // Heap size, not heap in use, so a later difference against it can be zero or negative.
        this.startMemory = Runtime.getRuntime().totalMemory();
    }
}
