package com.belrivia.atom.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belrivia.atom.sdk.database.AtomDB;

import java.util.Calendar;
import java.util.Date;

public class AtomRuntime {
    public enum State {
        INITIALISING,
        RUNNING,
        STOPPED
    }
    public static Date startTime; // Date for writing out the active session to DB
    public static Date writeUsageTime; // Date for working raw data usage write out on timer
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static Runnable timerRunnable;
    public static final Object updaterLock = new Object();
    public static int usageWriteInterval = Constants.USAGE_WRITE_INTERVAL_DEFAULT;
    public static State state = State.STOPPED;
    public static Context appContext;

    public static void initialise() {
        AtomRuntime.state = AtomRuntime.State.INITIALISING;
    }

    public static void startAtom(Context appContext) {
        // startAtom does nothing unless initialise() ran first, so a second start while RUNNING
        // does not restart the timer.
        if (!AtomRuntime.state.equals(AtomRuntime.State.INITIALISING)) {
            return; // Only start from INITIALISING; otherwise leave the state unchanged.
        }
        AtomRuntime.state = AtomRuntime.State.RUNNING;
        // Both dates start equal; the timer treats equal dates as the first, unknown session
        // write.
        AtomRuntime.startTime = AtomRuntime.writeUsageTime = Calendar.getInstance().getTime();
        AtomRuntime.appContext = appContext;
        startUserSessionUpdatingTimer();
    }

    /**
     * Stops ATOM runtime.
     *
     * @param stopListener the Atom Stop Listener to handle success or failure
     */
    public static void stopAtom(Atom.AtomStopListener stopListener) {
        if (state == AtomRuntime.State.STOPPED) {
            if (stopListener != null) {
                stopListener.onStopped(true);
            }
            return;
        }
        // State is set before cleanup, so a repeat call during or after cleanup reports success at
        // once.
        AtomRuntime.state = AtomRuntime.State.STOPPED;
        try {
            if (timerRunnable != null) { handler.removeCallbacks(timerRunnable); }
            // startTime is cleared before the database close, under the timer's lock, so the
            // timer's null check skips any further session writes.
            Date sessionStartTime;
            synchronized (updaterLock) {
                sessionStartTime = AtomRuntime.startTime;
                AtomRuntime.startTime = null;
            }
            if (sessionStartTime != null) {
                AtomDB.close(sessionStartTime, stopListener);
            } else if (stopListener != null) {
                stopListener.onStopped(true);
            }
        } catch (Exception e) {
            AtomLogger.infoLog(AtomRuntime.class.getSimpleName(), "Error stopping ATOM Runtime: " + e);
            if (stopListener != null) {
                stopListener.onStopped(false);
            }
        }
    }

    public static void startUserSessionUpdatingTimer() {
        handler.post(() -> {
            // The runnable is built and first posted on the main looper, so it runs on the same
            // thread as the handler that reschedules it.
            timerRunnable = () -> {
                synchronized (updaterLock) {
                    AtomLogger.infoLog(AtomRuntime.class.getSimpleName(), "writeUserSession timerRunnable called");
                    if (AtomRuntime.writeUsageTime != null && AtomRuntime.startTime != null) {
                        // True only on the first tick after start, while writeUsageTime still
                        // equals startTime.
                        boolean isUnknownUserSession = AtomRuntime.startTime.equals(AtomRuntime.writeUsageTime);
                        // Cohorts are updated when an updated user session was written out
                        AtomDB.writeUserSession(AtomRuntime.writeUsageTime, isUnknownUserSession, updatedUserSession -> {
                            if (updatedUserSession) {
                                Atom.updateCalculatedCohorts(false, appContext);
                            }
                        });
                    }
                    // Updated after every tick, so each later write covers one interval and the
                    // equality check above becomes false.
                    AtomRuntime.writeUsageTime = Calendar.getInstance().getTime();
                    // Once stopAtom has run, the next tick is not posted.
                    if (timerRunnable != null && AtomRuntime.state == AtomRuntime.State.RUNNING) {
                        handler.postDelayed(timerRunnable, AtomRuntime.usageWriteInterval);
                    }
                }
            };
            if (timerRunnable != null && AtomRuntime.state == AtomRuntime.State.RUNNING) {
                handler.post(timerRunnable);
            }
        });
    }

    public static void setUsageWriteInterval(int intervalMs) {
        AtomRuntime.usageWriteInterval = intervalMs;
    }

    public static int getUsageWriteInterval() {
        return AtomRuntime.usageWriteInterval;
    }

    public static boolean isStopped() {
        return AtomRuntime.state.equals(AtomRuntime.State.STOPPED);
    }

    public static State getState() {
        return AtomRuntime.state;
    }
}
