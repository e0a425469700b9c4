package com.belrivia.atom.sdk.viewmodel;

import com.belrivia.atom.sdk.models.LogEntry;
import com.belrivia.atom.sdk.utils.Threads;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * AtomLoggerViewModel is responsible for managing and observing log entries.
 * It provides a thread-safe way to add and remove observers and to replace the log entries,
 * as well as notify observers when the log entries change.
 */
public class AtomLoggerViewModel {

    // List to store log entries
    public final List<LogEntry> logEntries = new ArrayList<>();

    // List to store observers using WeakReferences to avoid memory leaks
    public final List<WeakReference<LogObserver>> observers = new ArrayList<>();

    /**
     * Adds an observer to the list.
     * The observer will be notified when the log entries change.
     *
     * @param observer The observer to add.
     */
    public void addObserver(LogObserver observer) {
        // Identity (==) rather than equals() is used, so two distinct but equal observers are both
        // kept. Cleared references are skipped here but not pruned.
        synchronized (observers) {
            boolean alreadyAdded = false;
            for (WeakReference<LogObserver> weakRef : observers) {
                LogObserver existingObserver = weakRef.get();
                if (existingObserver != null && existingObserver == observer) {
                    alreadyAdded = true;
                    break;
                }
            }
            if (!alreadyAdded) {
                // The notification is queued while the observers lock is held; the copy it hands
                // on is taken now, under the logEntries lock, as notifyObservers takes its own.
                observers.add(new WeakReference<>(observer));
                List<LogEntry> entriesCopy;
                synchronized (logEntries) {
                    entriesCopy = new ArrayList<>(logEntries);
                }
                // Immediately notify the new observer with the current list of log entries
                Threads.runOnUi(() -> observer.onLogEntriesChanged(entriesCopy));
            }
        }
    }

    /**
     * Removes an observer from the list.
     * The observer will no longer be notified of log entry changes.
     *
     * @param observer The observer to remove.
     */
    public void removeObserver(LogObserver observer) {
        // Cleared references are pruned on every removal, whether or not the given observer is
        // found. Every reference to that same instance is dropped.
        synchronized (observers) {
            Iterator<WeakReference<LogObserver>> iterator = observers.iterator();
            while (iterator.hasNext()) {
                LogObserver existingObserver = iterator.next().get();
                if (existingObserver == null || existingObserver == observer) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Replaces the current list of log entries with a new list.
     * This method is thread-safe and notifies all observers after updating the list.
     *
     * @param entries The new list of log entries.
     */
    public void setLogEntries(List<LogEntry> entries) {
        // Clear and addAll run under one lock, so a snapshot in notifyObservers never sees a
        // half-replaced list. A null entries argument throws after the clear, leaving the list
        // empty.
        synchronized (logEntries) {
            logEntries.clear();
            logEntries.addAll(entries);
        }
        notifyObservers();
    }

    /**
     * Notifies all observers about changes in the list of log entries.
     * This method takes a snapshot of both the observers and the log entries to ensure
     * no modifications occur during notification and runs the UI updates on the main thread.
     */
    public final void notifyObservers() {
        // Observers are copied out so callbacks run without holding the observers lock. An
        // observer added or removed after this point is unaffected by this round.
        List<LogObserver> observersCopy = new ArrayList<>();
        synchronized (observers) {
            Iterator<WeakReference<LogObserver>> iterator = observers.iterator();
            while (iterator.hasNext()) {
                WeakReference<LogObserver> weakRef = iterator.next();
                LogObserver observer = weakRef.get();
                if (observer != null) {
                    observersCopy.add(observer);
                } else {
                    // Clean up garbage-collected observers
                    iterator.remove();
                }
            }
        }

        // Take a snapshot of the current list of log entries to ensure thread safety
        List<LogEntry> entriesCopy;
        synchronized (logEntries) {
            entriesCopy = new ArrayList<>(logEntries);
        }

        // Notify observers on the main thread using Threads.runOnUiAsync()
        Threads.runOnUiAsync(() -> {
            for (LogObserver observer : observersCopy) {
                observer.onLogEntriesChanged(entriesCopy);
            }
        });
    }
}
