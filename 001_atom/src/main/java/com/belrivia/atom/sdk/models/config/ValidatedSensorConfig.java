package com.belrivia.atom.sdk.models.config;

/**
 * Sensor collection settings after validation: record limit, batch size, batch time limit and the
 * batch size actually used.
 */
public class ValidatedSensorConfig {

    private final int maxDbRecords;
    private final int batchSize;
    private final long maxBatchTimeMillis;
    private final int effectiveBatchSize;

    /**
     * Stores the values as given and checks no range or relation between them. effectiveBatchSize
     * is kept apart from batchSize, so the two may differ.
     */
    public ValidatedSensorConfig(int maxDbRecords, int batchSize, long maxBatchTimeMillis, int effectiveBatchSize) {
        this.maxDbRecords = maxDbRecords;
        this.batchSize = batchSize;
        this.maxBatchTimeMillis = maxBatchTimeMillis;
        this.effectiveBatchSize = effectiveBatchSize;
    }

    public int getMaxDbRecords() {
        return maxDbRecords;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public long getMaxBatchTimeMillis() {
        return maxBatchTimeMillis;
    }

    public int getEffectiveBatchSize() {
        return effectiveBatchSize;
    }
}
