package com.belrivia.atom.sdk.models.config.signals.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.belrivia.atom.sdk.models.GyroscopeDBModel;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.util.List;

/**
 * Manages gyroscope sensor readings.
 * Collects gyroscope values, buffers them, and flushes based on batch size or time.
 * Uses configurable batch size and max time for flushing.
 * Flushing passes batches to the provided AtomConsumer.
 */
@SuppressWarnings("unused")
public final class AtomGyroscopeManager extends AbstractSensorManager<GyroscopeDBModel> {

    /*
         Constructor matching the parent's signature.
         Passes the necessary parameters to the superclass.
         The provided AtomConsumer 'batchConsumer' receives flushed batches.
     */

    public AtomGyroscopeManager(
            SensorManager sensorManager,
            AtomConsumer<List<GyroscopeDBModel>> batchConsumer,
            int sensorDelay,
            int batchSize,
            long maxBatchTimeMillis
    ) {
        // Pass sensor type, consumer, delay, size, and time to the parent
        super(sensorManager, Sensor.TYPE_GYROSCOPE, batchConsumer, sensorDelay, batchSize, maxBatchTimeMillis);
    }

    /*
         Creates a GyroscopeDBModel from a SensorEvent.
         Does not add to buffer directly.
         @param event The SensorEvent containing gyroscope values.
         @return The created model or null if sensor values are all zero.
     */

    @Override
    public GyroscopeDBModel createModelFromEvent(SensorEvent event) {
        // Gyroscope events carry the rotation rate around the x, y and z axes, in that order.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Skip if sensor reports zero for all axes
        if (x == 0 && y == 0 && z == 0) {
            return null;
        }

        GyroscopeDBModel typicalValues = new GyroscopeDBModel();
        typicalValues.setXPos(x);
        typicalValues.setYPos(y);
        typicalValues.setZPos(z);
        // This uses wall-clock milliseconds so it can be compared with other stored records,
        // rather than the event's own timestamp.
        typicalValues.setTimeStamp(System.currentTimeMillis());
        return typicalValues;
    }

     /*
         Returns the sensor type managed by this class.
     */

    @Override
    public int getSensorType() {
        return Sensor.TYPE_GYROSCOPE;
    }

}
