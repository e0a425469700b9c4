/*
 * Turns each row of a database cursor into an Event built from its name and value columns. It
 * returns an empty list when the cursor is null or has no rows, and closes the cursor once rows
 * have been read.
 */
package com.belrivia.atom.sdk.database.querymanager;

import android.database.Cursor;

import com.belrivia.atom.sdk.events.Event;

import java.util.ArrayList;
import java.util.List;

public class EventQueryManager {
    public static List<Event> returnEventsList(Cursor cursor) {
        List<Event> events = new ArrayList<>();
        if (cursor == null || !cursor.moveToFirst()) return events;

        try {
            // A column absent from the query gives index -1, and each row then falls back to an
            // empty name or a value of 0 instead of throwing.
            int name = cursor.getColumnIndex("name");
            int value = cursor.getColumnIndex("value");
            do {
                String nameData = name != -1 ? cursor.getString(name) : "";
                // The value column is read with getInt and autoboxed to an Integer for the Object
                // parameter.
                Object valueData = value != -1 ? cursor.getInt(value) : 0;
                Event event = new Event(
                        nameData,
                        valueData
                );
                events.add(event); // Add to list
            } while (cursor.moveToNext());
        } finally {
            cursor.close(); // Always close the cursor
        }
        return events;
    }
}
