package com.belrivia.atom.sdk.viewmodel;

import com.belrivia.atom.sdk.models.LogEntry;

import java.util.List;

/**
 * Interface to observe changes in the log entries list.
 * Any class that wants to receive updates about changes in the log entries
 * should implement this interface.
 */
public interface LogObserver {

    /**
     * Callback method that is triggered when the log entries list is updated.
     *
     * @param entries The updated list of log entries.
     */
    void onLogEntriesChanged(List<LogEntry> entries);
}
