/*
 * Tracks the SDK lifecycle as the states STOPPED, INITIALISING and RUNNING. While running, it
 * writes a user session to the database every usage interval on the main looper. Atom calls
 * initialise before fetching the configuration, startAtom after a successful fetch, and stopAtom
 * on failure or on request. Each successful session write triggers a cohort recalculation in Atom.
 */
package com.belrivia.atom.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belrivia.atom.sdk.database.AtomDB;

import java.util.Calendar;
import java.util.Date;

public class AtomRuntime {
    enum State {
        INITIALISING,
        RUNNING,
        STOPPED
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable timerRunnable;
    /**
     * With the 5-second default this is 5000 ms. It is computed once at class load, so later
     * changes to the mutable Constants field have no effect.
     */
    private static final int USAGE_WRITE_INTERVAL_MS = Constants.usageWriteIntervalInSeconds * 1000;
    /**
     * Starts as STOPPED, which lets the first startAtom call in Atom get past its guard.
     */
    private static State state = State.STOPPED;

    // Context used when recalculating cohorts after a user session update
    private static Context appContext;

    /**
     * Set when RUNNING begins. A non-null value makes stopAtom close the database session, and the
     * timer compares it with writeUsageTime.
     */
    private static Date startTime;

    private static Date writeUsageTime;

    public static void initialise() {
        state = State.INITIALISING;
    }

    /**
     * Ignored unless the state is INITIALISING, so a second call cannot restart the timer.
     */
    public static void startAtom(Context context) {
        if (!state.equals(State.INITIALISING)) {return;}
        state = State.RUNNING;
        startTime = Calendar.getInstance().getTime();
        writeUsageTime = startTime;
        appContext = context;
        startUserSessionUpdatingTimer();
    }

    /**
     * Works from INITIALISING as well as RUNNING. The state is set to STOPPED before the cleanup,
     * so it stays STOPPED even when the catch reports false.
     */
    public static void stopAtom(Atom.AtomStopListener listener) {
        if (state == State.STOPPED) {
            if (listener != null) {
                listener.onStopped(true);
            }
            return;
        }

        state = State.STOPPED;
        try {
            // Also drops the setup posted by startUserSessionUpdatingTimer when it has not run yet.
            handler.removeCallbacksAndMessages(null);

            // A null value means RUNNING was never reached, so there is no session to close and
            // success is reported directly.
            Date startTimeCopied = startTime;
            startTime = null;

            if (startTimeCopied != null) {
                AtomDB.close(startTimeCopied, listener);
            } else {
                if (listener != null) {
                    listener.onStopped(true);
                }
            }
        } catch (Exception e) {
            AtomLogger.infoLog(AtomRuntime.class.getSimpleName(), "Error stopping ATOM Runtime: "+e);
            if (listener != null) {
                listener.onStopped(false);
            }
        }
    }

    private static void startUserSessionUpdatingTimer() {

        AtomRuntime.handler.post(() -> {
            AtomRuntime.timerRunnable = () -> {
                synchronized (AtomRuntime.timerRunnable) {
                    AtomLogger.infoLog(AtomRuntime.class.getSimpleName(), "writeUserSession timerRunnable called");
                    boolean isNewSession = startTime.equals(AtomRuntime.writeUsageTime);

                    AtomDB.writeUserSession(AtomRuntime.writeUsageTime, isNewSession, (isUserSessionUpdated) -> {
                        if(isUserSessionUpdated) {
                            Atom.updateCalculatedCohorts(false, AtomRuntime.appContext);
                        }
                    });
                    AtomRuntime.writeUsageTime = Calendar.getInstance().getTime();
                    // The runnable re-posts itself, which makes it repeat every interval until
                    // removeCallbacksAndMessages is called in stopAtom.
                    AtomRuntime.handler.postDelayed(AtomRuntime.timerRunnable, USAGE_WRITE_INTERVAL_MS);
                }
            };
            AtomRuntime.handler.postDelayed(AtomRuntime.timerRunnable, USAGE_WRITE_INTERVAL_MS);
        });
    }

    public static boolean isStopped() {
        return state.equals(State.STOPPED);
    }
}
