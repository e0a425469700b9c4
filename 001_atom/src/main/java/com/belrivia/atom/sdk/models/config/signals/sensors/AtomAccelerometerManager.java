package com.belrivia.atom.sdk.models.config.signals.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.belrivia.atom.sdk.models.AccelerometerDBModel;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.util.List;

/**
 * Manages accelerometer sensor readings.
 * Collects typical values, buffers them, and flushes based on batch size or time.
 * Uses configurable batch size and max time for flushing.
 * Flushing passes batches to the provided AtomConsumer.
 */
@SuppressWarnings("unused")
public final class AtomAccelerometerManager extends AbstractSensorManager<AccelerometerDBModel> {

    /*
         Constructor matching the parent's signature.
         Passes the necessary parameters to the superclass.
         The provided AtomConsumer 'batchConsumer' receives flushed batches.
     */

    public AtomAccelerometerManager(
            SensorManager sensorManager,
            AtomConsumer<List<AccelerometerDBModel>> batchConsumer,
            int sensorDelay,
            int batchSize,
            long maxBatchTimeMillis
    ) {
        // The type passed here must match getSensorType(), or onSensorChanged will filter out
        // every event.
        super(sensorManager, Sensor.TYPE_ACCELEROMETER, batchConsumer, sensorDelay, batchSize, maxBatchTimeMillis);

    }


    /*
         Creates an AccelerometerDBModel from a SensorEvent.
         Does not add to buffer directly.
         @param event The SensorEvent containing accelerometer values.
         @return The created model or null if sensor values are all zero.
     */

    @Override
    public AccelerometerDBModel createModelFromEvent(SensorEvent event) {
        // Accelerometer events carry at least three values, one per axis in x, y, z order.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Skip if sensor reports zero for all axes
        if (x == 0 && y == 0 && z == 0) {
            return null;
        }

        AccelerometerDBModel typicalValues = new AccelerometerDBModel() ;
        typicalValues.setXPos(x);
        typicalValues.setYPos(y);
        typicalValues.setZPos(z);
        // The timestamp is wall-clock time when the model is built, not event.timestamp, which
        // uses a different time base.
        typicalValues.setTimeStamp(System.currentTimeMillis());
        return typicalValues;
    }


    // Returns the sensor type managed by this class.

    @Override
    public int getSensorType() {
        return Sensor.TYPE_ACCELEROMETER;
    }

}
