package com.belrivia.atom.sdk.models.config.signals.sensors;

import android.content.Context;
import android.hardware.SensorManager;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.models.AccelerometerDBModel;
import com.belrivia.atom.sdk.models.GyroscopeDBModel;
import com.belrivia.atom.sdk.utils.Threads;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.util.List;

/**
 * Central manager for enabling/disabling sensor tracking based on configuration.
 * Acts as the main interface for starting and stopping sensor data collection
 * using configurable batching parameters.
 */
@SuppressWarnings({"unused"})
public final class AtomSignalTrackManager {

    // This static state is shared by the whole process. applicationContext being null is the "not
    // initialized" marker that start() checks.
    public static Context applicationContext;
    public static AbstractSensorManager<AccelerometerDBModel> accelerometerManager;
    public static AbstractSensorManager<GyroscopeDBModel> gyroscopeManager;

    /*
         Initializes the signal track manager with application context, batch consumers,
         and default batching parameters. Must be called once before starting sensors.
         @param context Application context (used to get SensorManager).
         @param accelerometerConsumer Consumer for accelerometer batches. Must be non-null.
         @param gyroscopeConsumer Consumer for gyroscope batches. Must be non-null.
         @param defaultSensorDelay Default sensor delay (e.g., SensorManager.SENSOR_DELAY_GAME).
         @param defaultBatchSize Default max number of events per batch.
         @param defaultMaxBatchTimeMillis Default max time in milliseconds before flushing a non-empty batch.
         Use 0 to disable time-based flushing.
     */

    public static void initialize(
            Context context,
            AtomConsumer<List<AccelerometerDBModel>> accelerometerConsumer,
            AtomConsumer<List<GyroscopeDBModel>> gyroscopeConsumer,
            int defaultSensorDelay,
            int defaultBatchSize,
            long defaultMaxBatchTimeMillis
    ) {
        // The application context is stored rather than the caller's context, so an Activity is
        // never kept alive through this static field.
        applicationContext = context.getApplicationContext();

        // The cast assumes the service exists. If it came back null, the managers' constructors
        // would fail on getDefaultSensor.
        SensorManager sensorManager = (SensorManager) applicationContext.getSystemService(Context.SENSOR_SERVICE);

        // Stop existing managers if re-initializing
        stop(); // Ensures listeners are unregistered and timers are cancelled

        // Both managers are rebuilt every time, so re-initializing discards the old instances.
        // They were stopped and flushed just above.
        accelerometerManager = new AtomAccelerometerManager(
                sensorManager,
                accelerometerConsumer,
                defaultSensorDelay,
                defaultBatchSize,
                defaultMaxBatchTimeMillis
        );

        gyroscopeManager = new AtomGyroscopeManager(
                sensorManager,
                gyroscopeConsumer,
                defaultSensorDelay,
                defaultBatchSize,
                defaultMaxBatchTimeMillis
        );

        AtomLogger.infoLog(AtomSignalTrackManager.class.getSimpleName(),"Initialized with BatchSize=" + defaultBatchSize + ", BatchTime=" + defaultMaxBatchTimeMillis + "ms, SensorDelay=" + defaultSensorDelay );
    }

    /*
         Starts tracking for accelerometer and/or gyroscope based on provided flags.
         Call initialize(...) first.
         @param accelerometerEnabled True to enable accelerometer tracking.
         @param gyroscopeEnabled True to enable gyroscope tracking.
         @param sensorDelay Currently unused.
         @param batchSize Currently unused.
     */

    public static void start(boolean accelerometerEnabled, boolean gyroscopeEnabled,
                             int sensorDelay, int batchSize) {
        // Check if initialize has been called successfully
        if (applicationContext == null) {
            // Without initialize(), both managers are null and nothing could start.
            AtomLogger.errorLog(AtomSignalTrackManager.class.getSimpleName(),"AtomSignalTrackManager must be initialized first.");
            return;
        }

        // Accelerometer: Start or Stop based on flag
        if (accelerometerEnabled && accelerometerManager != null) {
            // Pass parameters if needed, currently ignored by AbstractSensorManager.start()
            accelerometerManager.start();
        } else if (accelerometerManager != null) {
            // A flag that is false stops the tracker, so each call sets both sensors to the
            // requested state. Passing false for both acts like stop().
            accelerometerManager.stop(); // Stop if disabled
        }

        // Gyroscope: Start or Stop based on flag
        if (gyroscopeEnabled && gyroscopeManager != null) {
            // Pass parameters if needed, currently ignored by AbstractSensorManager.start()
            gyroscopeManager.start();
        } else if (gyroscopeManager != null) {
            gyroscopeManager.stop(); // Stop if disabled
        }
        AtomLogger.infoLog(AtomSignalTrackManager.class.getSimpleName(), "Start command processed. AccelEnabled: " + accelerometerEnabled + ", GyroEnabled: " + gyroscopeEnabled);
    }

    /*
         Stops all active sensor trackers regardless of their initial state.
         Unregisters listeners and flushes any remaining buffered data.
     */


    public static void stop() {
        // Null checks let stop() run before initialize() or after release() without error.
        if (accelerometerManager != null) {
            accelerometerManager.stop();
        }
        if (gyroscopeManager != null) {
            gyroscopeManager.stop();
        }
        AtomLogger.infoLog(AtomSignalTrackManager.class.getSimpleName(),"All sensor managers stopped.");
    }

    /*
         Stops all managers and clears their references, freeing resources.
         Should be called when sensor tracking is no longer needed (e.g., app closure, user logout).
         Also shuts down the shared Threads executor service.
     */

    public static void release() {
        // stop() runs before the references are cleared, so buffered data is flushed while the
        // managers are still reachable.
        stop(); // Stop all managers first
        // Clear references to allow garbage collection
        accelerometerManager = null;
        gyroscopeManager = null;
        // After this, start() refuses to run until initialize() is called again.
        applicationContext = null; // Release context reference
        // Shutdown the shared executor service used by the sensor managers
        AtomLogger.infoLog(AtomSignalTrackManager.class.getSimpleName(),"Released resources.");

        // This shuts down the shared delay executor. Any manager created after this will not get
        // timed flushes unless Threads provides a working executor again.
        Threads.shutdownAsync();
    }

}
