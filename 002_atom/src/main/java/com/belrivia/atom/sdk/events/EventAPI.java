/*
 * Validates an event's value type, records the event in the local database and then asks Atom to
 * recompute cohorts, keeping the caller's match delegate only through a weak reference.
 */
package com.belrivia.atom.sdk.events;

import android.content.Context;

import com.belrivia.atom.sdk.Atom;
import com.belrivia.atom.sdk.database.AtomDB;

import java.lang.ref.WeakReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class EventAPI {
    private static final Logger LOGGER = Logger.getLogger(EventAPI.class.getName());
    private static WeakReference<ATOMEventMatchDelegate> delegate = null;

    public interface ATOMEventMatchDelegate {
        void matchedEvent(String event, Object newValue);
    }

    public static void fire(Event event, ATOMEventMatchDelegate delegate, Context context)  throws EventError {
        // Only Boolean, Float, Double, Integer and String values pass; a Long or a null value
        // fails every instanceof test and raises EventError before anything is stored.
        if (!(event.getValue() instanceof Boolean) &&
                !(event.getValue() instanceof Float) &&
                !(event.getValue() instanceof Double) &&
                !(event.getValue() instanceof Integer) &&
                !(event.getValue() instanceof String)) {
            throw new EventError(EventError.UNSUPPORTED_VALUE_TYPE);
        }
        // The weak reference lets the delegate be garbage-collected once the caller drops it; each
        // fire replaces the previous one.
        EventAPI.delegate = new WeakReference<>(delegate);
        // Cohorts are recomputed only after the insert succeeds; an exception from either step is
        // logged and swallowed, so the caller sees none.
        try {
            AtomDB.insertEvent(event);
            Atom.updateCalculatedCohorts(true, context);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not fire event. Error: ", e);
        }
    }

    private EventAPI() {}

    public static ATOMEventMatchDelegate getDelegate() {
        return null;
    }
}
