/*
 * Collects readings from one Android sensor into a locked buffer and passes them in batches to a
 * consumer; subclasses only choose the sensor type and turn each event into a model. start
 * registers the listener and arms a one-shot timer on the shared delay executor. onSensorChanged
 * appends each reading and flushes when the buffer reaches batchSize, while the timer task calls
 * flushBuffer, which flushes once maxBatchTimeMillis has passed and re-arms the timer. stop
 * unregisters, cancels the timer and force-flushes the rest. The buffer and lastFlushTime are
 * shared between the sensor callback thread and the executor thread.
 */
package com.belrivia.atom.sdk.models.config.signals.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.utils.Threads;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"FieldCanBeLocal","unused"})
public abstract class AbstractSensorManager<T> implements SensorEventListener {

    public final SensorManager sensorManager;
    public final Sensor sensor;
    public final AtomConsumer<List<T>> batchConsumer;
    public final int sensorDelay;
    public final int batchSize;
    public final long maxBatchTimeMillis;

    // Holds readings not yet passed to the consumer; it is only read or changed while holding
    // bufferLock.
    public final List<T> buffer = new ArrayList<>();
    public final Object bufferLock = new Object();
    // Wall-clock millis of the last flush or start; a timed flush fires only once now minus this
    // value reaches maxBatchTimeMillis.
    public long lastFlushTime = 0;
    public ScheduledFuture<?> timedFlushFuture;
    public final AtomicBoolean isRunning = new AtomicBoolean(false);

    public AbstractSensorManager(
            SensorManager sensorManager,
            int sensorType,
            AtomConsumer<List<T>> batchConsumer, // MUST be non-null
            int sensorDelay,
            int batchSize,
            long maxBatchTimeMillis
    ) {
        this.sensorManager = sensorManager;
        // getDefaultSensor returns null on devices without this sensor type; construction still
        // succeeds, and start then logs and stays stopped.
        this.sensor = sensorManager.getDefaultSensor(sensorType);
        this.batchConsumer = batchConsumer;
        this.sensorDelay = sensorDelay;
        // Clamps to at least one, so a batchSize of 0 or -5 becomes 1 and every accepted reading
        // is flushed at once.
        this.batchSize = Math.max(1, batchSize);
        this.maxBatchTimeMillis = maxBatchTimeMillis;

        if (this.batchConsumer == null) {
            throw new IllegalArgumentException("Batch Consumer cannot be null");
        }
    }

    public void start() {
        // compareAndSet makes a repeated or concurrent start a no-op; each failure path below sets
        // the flag back to false so start can be tried again.
        if (isRunning.compareAndSet(false, true)) {
            if (sensor == null) {
                AtomLogger.infoLog(this.getClass().getSimpleName(), "Sensor type " + getSensorType() + " not available.");
                isRunning.set(false);
                return;
            }
            // Each run starts from an empty buffer, so no earlier reading is mixed into the first
            // batch.
            synchronized (bufferLock) {
                buffer.clear();
            }
            if (sensorManager.registerListener(this, sensor, sensorDelay)) {
                AtomLogger.infoLog(this.getClass().getSimpleName(), "Started Listener with delay: " + sensorDelay);
                // The timer is measured from registration, so with maxBatchTimeMillis 2000 the
                // first timed check runs about 2000 ms after start.
                lastFlushTime = System.currentTimeMillis();
                scheduleTimedFlush(); // Schedule the first flush check
            } else {
                AtomLogger.errorLog(this.getClass().getSimpleName(), "Failed to register listener for sensor type: " + getSensorType());
                isRunning.set(false);
            }
        } else {
            AtomLogger.infoLog(this.getClass().getSimpleName(), "Manager already running or starting.");
        }
    }

    public void stop() {
        if (isRunning.compareAndSet(true, false)) {
            sensorManager.unregisterListener(this, sensor);
            cancelTimedFlush();
            AtomLogger.infoLog(this.getClass().getSimpleName(), "Stopped Listener.");
            // Runs after the flag is false and the timer is cancelled, so the last partial batch
            // goes to the consumer on the caller's thread and flushBuffer does not re-arm the
            // timer.
            flushBuffer(true); // Force flush remaining items
        } else {
            AtomLogger.infoLog(this.getClass().getSimpleName(), "Manager already stopped or stopping.");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events that arrive between stop clearing the flag and unregistration are dropped rather
        // than buffered after the final flush.
        if (!isRunning.get()) return;
        if (event.sensor.getType() != getSensorType()) return;

        // Calls the abstract method implemented by subclasses
        T model = createModelFromEvent(event);
        // A null model from the subclass, such as an all-zero reading, is skipped and does not
        // count toward batchSize.
        if (model == null) return;

        List<T> batchToWrite = null;

        synchronized (bufferLock) {
            buffer.add(model);

            // Copying and clearing under the lock lets the consumer run outside it, so neither
            // thread is blocked while a batch is written. With batchSize 50, the 50th reading
            // copies all 50 and leaves the buffer empty.
            if (buffer.size() >= batchSize) {
                batchToWrite = new ArrayList<>(buffer);
                buffer.clear(); // Clear the main buffer
            }
        }

        if (batchToWrite != null) {
            AtomLogger.debug(this.getClass().getSimpleName() + "Flushing batch due to size limit.");
            triggerBackgroundWrite(batchToWrite);
            // Resetting the time and rescheduling means a timed flush happens at the earliest
            // maxBatchTimeMillis after this size-based flush. Both run under bufferLock, as in
            // flushBuffer, so a timed flush on the delay thread cannot interleave with them.
            synchronized (bufferLock) {
                lastFlushTime = System.currentTimeMillis();
                // Reschedule timed flush AFTER a size-based flush
                scheduleTimedFlush();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (!isRunning.get()) return;
        AtomLogger.infoLog(this.getClass().getSimpleName(), "Accuracy changed for sensor " + sensor.getName() + ": " + accuracy);
    }

    public abstract T createModelFromEvent(SensorEvent event);

    public abstract int getSensorType();


    // cancel(false) does not interrupt a timed flush that is already running; that task re-arms
    // itself through flushBuffer.
    public final void cancelTimedFlush() {
        if (timedFlushFuture != null) {
            timedFlushFuture.cancel(false);
            timedFlushFuture = null;
        }
    }

    public final void scheduleTimedFlush() {
        cancelTimedFlush();

        // A zero or negative maxBatchTimeMillis turns timed flushing off, so batches leave only by
        // size or by the forced flush in stop.
        if (!isRunning.get() || maxBatchTimeMillis <= 0) {
            return;
        }

        // Check if Threads executor is valid before scheduling
        final ScheduledExecutorService executor = Threads.getDelayExecutor();
        // A shut-down executor would reject the task; this check and the catch below both leave
        // the manager running with only size-based and forced flushes.
        if (executor.isShutdown() || executor.isTerminated()) {
            AtomLogger.errorLog(this.getClass().getSimpleName(), "Cannot schedule timed flush: Delay executor is shutdown or terminated.");
            return;
        }

        try {
            timedFlushFuture = executor.schedule(() -> {
                // Double-check running state before flushing
                if(isRunning.get()){
                    AtomLogger.infoLog(this.getClass().getSimpleName(), "Timed flush task running.");
                    flushBuffer(false); // Flush based on time
                } else {
                    AtomLogger.infoLog(this.getClass().getSimpleName(), "Timed flush task skipped, manager stopped.");
                }
            }, maxBatchTimeMillis, TimeUnit.MILLISECONDS);
            AtomLogger.infoLog(this.getClass().getSimpleName(), "Scheduled timed flush in " + maxBatchTimeMillis + "ms");
        } catch (RejectedExecutionException e) { // Catch specific error
            AtomLogger.errorLog(this.getClass().getSimpleName(), "Error scheduling timed flush (RejectedExecutionException): " + e.getMessage() + " Executor state: " + executor.toString());
        }
        catch (Exception e) { // Catch other potential exceptions
            AtomLogger.errorLog(this.getClass().getSimpleName(), "Error scheduling timed flush: " + e.getMessage());
        }
    }

    /**
     * Checks buffer and triggers flush if conditions met.
     * @param force If true, flush regardless of size or time.
     */
    public final void flushBuffer(boolean force) {
        List<T> batchToWrite = null;
        boolean shouldFlush = false;

        synchronized (bufferLock) {
            // With maxBatchTimeMillis 2000 and lastFlushTime 10000, a check at 12000 gives 2000 ms
            // elapsed, which counts as expired.
            boolean timeExpired = maxBatchTimeMillis > 0 && (System.currentTimeMillis() - lastFlushTime >= maxBatchTimeMillis);

            // An empty buffer never flushes, even when forced, so the consumer is not called with
            // an empty list.
            if (!buffer.isEmpty() && (force || timeExpired)) {
                AtomLogger.infoLog(this.getClass().getSimpleName(), "Preparing to flush buffer. Forced: " + force + ", TimeElapsed: " + timeExpired + ", Size: " + buffer.size());

                shouldFlush = true;
                batchToWrite = new ArrayList<>(buffer);
                buffer.clear(); // Clear buffer
                lastFlushTime = System.currentTimeMillis(); // Reset timer

                // Reschedule timer after a time-based flush (not forced)
                if (!force) {
                    scheduleTimedFlush();
                }
            } else {
                AtomLogger.infoLog(this.getClass().getSimpleName(), "Flush check complete, conditions not met or buffer empty.");
                // Keeps the timer chain alive: each timer task either flushes and re-arms above or
                // re-arms here, so a quiet sensor is still checked every maxBatchTimeMillis.
                if (!force && isRunning.get()) { // If not forced and running, ensure timer is active
                    scheduleTimedFlush();
                }
            }
        }

        if (shouldFlush) {
            AtomLogger.infoLog(this.getClass().getSimpleName(), "Triggering background write for flushed batch."); // Log before calling
            triggerBackgroundWrite(batchToWrite);
        }
    }

    /**
     * Passes the batch to the batch consumer on the calling thread.
     * @param batch The batch of data to process.
     */
    public final void triggerBackgroundWrite(List<T> batch) {
        // Checks the batch again so that direct callers cannot pass an empty list to the consumer.
        if (batchConsumer == null || batch.isEmpty()) {
            AtomLogger.infoLog(this.getClass().getSimpleName(), "Skipping background write. Consumer null or batch empty.");
            return;
        }

        try {
            AtomLogger.infoLog(this.getClass().getSimpleName(), "Calling batch consumer (which calls AtomDb). Size: " + batch.size());
            // Runs on the calling thread: the sensor callback thread for size flushes, the delay
            // executor for timed flushes, and the caller of stop for forced ones. An exception is
            // logged, and the batch, already removed from the buffer, is not retried.
            batchConsumer.accept(batch);
        } catch (Exception e) {
            AtomLogger.errorLog(this.getClass().getSimpleName(), "Error invoking batch consumer: " + e.getMessage());
        }
    }
}
