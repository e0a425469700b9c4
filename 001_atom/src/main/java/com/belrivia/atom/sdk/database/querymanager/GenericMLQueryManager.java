/*
 * Turns the rows of a database cursor into GenericMLQueryModel records, reading only the columns
 * named by the given ConfigKey list. Each key's declared type picks the typed cursor getter. Every
 * row yields one record, and the cursor is closed once the rows have been read.
 */
package com.belrivia.atom.sdk.database.querymanager;

import android.database.Cursor;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.models.cohorts.mlmodel.ConfigKey;
import com.belrivia.atom.sdk.models.cohorts.mlmodel.GenericMLQueryModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GenericMLQueryManager {

    /**
     * A null or empty cursor gives an empty list, and in that case the cursor is left open,
     * because only the try block below closes it.
     */
    public static List<GenericMLQueryModel> getRecords(final Cursor cursor, List<ConfigKey> configKeys) {
        List<GenericMLQueryModel> recordList = new ArrayList<>();

        if (cursor != null && cursor.getCount() > 0) {
            // Try-with-resources closes the caller's cursor, so the caller must not use it after
            // this call returns.
            try (final Cursor managedCursor = cursor) {
                // moveToNext starts from the cursor's current position, so rows the caller has
                // already moved past are skipped.
                while (managedCursor.moveToNext()) {
                    GenericMLQueryModel mlQueryRecord = new GenericMLQueryModel();
                    for (ConfigKey configKey : configKeys) {
                        String columnName = configKey.key();
                        String columnType = configKey.type();
                        int columnIndex = managedCursor.getColumnIndex(columnName);
                        // A configured column that is absent from the result set is skipped
                        // silently, and the record has no entry for that key.
                        if (columnIndex != -1) {
                            // The type match ignores case, so "int" and "Int" both reach getInt.
                            // Locale.ROOT keeps a locale-specific mapping, such as the Turkish
                            // dotted capital I, from breaking the match.
                            switch (columnType.toUpperCase(Locale.ROOT)) {
                                case "STRING":
                                    mlQueryRecord.setData(columnName, managedCursor.getString(columnIndex));
                                    break;
                                case "INT":
                                    mlQueryRecord.setData(columnName, managedCursor.getInt(columnIndex));
                                    break;
                                case "FLOAT":
                                    mlQueryRecord.setData(columnName, managedCursor.getFloat(columnIndex));
                                    break;
                                case "DOUBLE":
                                    mlQueryRecord.setData(columnName, managedCursor.getDouble(columnIndex));
                                    break;
                                case "LONG":
                                    mlQueryRecord.setData(columnName, managedCursor.getLong(columnIndex));
                                    break;
                                // Add cases for other data types as needed
                                default:
                                    // An unknown type is logged once per row for that key, and the
                                    // column is left out of the record.
                                    AtomLogger.error("Unsupported data type: " + columnType);
                                    break;
                            }
                        }
                    }
                    // The record is added even when no configured column matched, so the list size
                    // always equals the row count.
                    recordList.add(mlQueryRecord);
                }
            }
        }
        return recordList;
    }
}
