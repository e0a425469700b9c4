package com.belrivia.atom.sdk;

import android.util.Log;

import com.belrivia.atom.sdk.models.LogEntry;
import com.belrivia.atom.sdk.viewmodel.AtomLoggerViewModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Static helpers to log to console and then log elsewhere as needed. Uses Android Log. */
public class AtomLogger {

    public static AtomLoggerViewModel viewModel;
    /**
     * Synchronized so adds from several threads do not corrupt the list; iterating it still needs
     * the list's own lock or a copy.
     */
    public static final List<LogEntry> logEntries = Collections.synchronizedList(new ArrayList<>());

    public static void setViewModel(AtomLoggerViewModel viewModel) {
        AtomLogger.viewModel = viewModel;
    }

    public static void log(LogEntry entry) {
        logEntries.add(entry);
        if (viewModel != null) {
            // The view model gets a snapshot copy, so later adds or clears do not change what it
            // already holds.
            List<LogEntry> entries = new ArrayList<>(logEntries);
            viewModel.setLogEntries(entries);
        }
    }

    /**
     * Only the in-memory list is cleared; the view model keeps the last list it was given until
     * the next log call.
     */
    public static void clearLogs() {
        logEntries.clear();
    }
    /** Log an error message */
    public static void error(String message) {
        Log.e("ATOM SDK Error", Objects.requireNonNullElse(message, "null message"));
    }

    public static void exception(String className, String message) {
        Log.e("ATOM_EXCEPTION "+className, Objects.requireNonNullElse(message, "null message"));
    }
    /** Log an informational message */
    public static void infoLog(String className, String message) {
        Log.i("ATOM_SDK "+className, Objects.requireNonNullElse(message, "null message"));
    }
    /** Log a debugging message */
    public static void debug(String message) {
        Log.d("ATOM SDK Debug", Objects.requireNonNullElse(message, "null message"));
    }

    /** Log an error message and also record it, with a timestamp, as a LogEntry for the viewModel */
    public static void errorLog(String className, String message) {
        message = Objects.requireNonNullElse(message, "null message");
        Log.e(className, message);
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; the
        // pattern gives e.g. "Mar 05, 2024 02:07:09 PM" in the default locale.
        String timestamp = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.getDefault()).format(new Date());
        log(new LogEntry(className, message, timestamp));
    }

}
