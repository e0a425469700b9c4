package com.belrivia.atom.sdk.zip;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrivia.atom.sdk.AtomLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DatabaseCSVExporter {
    /**
     * The exporter runs every query on this database and never opens or closes it.
     */
    public final SQLiteDatabase database;

    /**
     * The same callback receives (rows written, row count) pairs during a table and (tables done,
     * table count) pairs after each successful table.
     */
    public interface ProgressCallback {
        void onProgress(int current, int total);
    }

    public static class ExportConfig {
        /**
         * This is an instance field fixed at 1000, so every config pages rows 1000 per query and
         * no caller can change it.
         */
        public final int BATCHSIZE=1000;
        public ProgressCallback progressCallback;
        /**
         * Returns a fresh config with no callback, so progress reporting stays off until
         * progressCallback is assigned.
         */
        public static ExportConfig getDefault() {
            return new ExportConfig();
        }
    }

    public DatabaseCSVExporter(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Returns the zip file, or null for an empty list, a directory that cannot be created, no
     * table exported or a failed zip. config must be non-null because its callback field is read.
     */
    public File exportTablesToCSV(List<String> tables, File parentDir, ExportConfig config) {
        if (tables == null || tables.isEmpty()) {
            AtomLogger.error("Table list is null or empty. Aborting export.");
            return null;
        }

        File exportDir = new File(parentDir, "ATOM_EXP");
        if (!exportDir.exists() && !exportDir.mkdirs()) {
            AtomLogger.error("Failed to create directory: " + exportDir.getAbsolutePath());
            return null;
        }

        boolean anyTableExported = false;
        int totalTables = tables.size();
        for (int i = 0; i < totalTables; i++) {
            String table = tables.get(i);
            // The table name becomes the file name unchanged, and later the zip entry name too.
            File csvFile = new File(exportDir, table + ".csv");

            boolean success = exportTableToCSV(table, csvFile, config);
            if (success) {
                anyTableExported = true;
                if (config.progressCallback != null) {
                    // Progress counts list positions, e.g. the second of three tables reports (2,
                    // 3). Failed tables report nothing, so values can skip.
                    config.progressCallback.onProgress(i + 1, totalTables);
                }
            } else {
                AtomLogger.error("Failed to export table: " + table);
                // Removes the partial CSV so that zipDirectory does not pack a half-written file.
                csvFile.delete();
            }
        }

        if (!anyTableExported) {
            AtomLogger.error("No tables were exported. Skipping ZIP creation.");
            deleteDirectory(exportDir);
            return null;
        }

        // The millisecond timestamp gives runs in different milliseconds distinct zip names in the
        // same parent.
        File zipFile = new File(parentDir, "atom_export_" + System.currentTimeMillis() + ".zip");
        try {
            // zipDirectory throws IllegalStateException when the zip cannot be written; that is
            // caught below, and the directory is deleted only after a successful zip.
            zipDirectory(exportDir, zipFile);
            deleteDirectory(exportDir);
            return zipFile;
        } catch (Exception e) {
            AtomLogger.error("Failed to create ZIP file: " + e.getMessage());
            return null;
        }
    }




    /**
     * Returns true only when the header and every counted row are written. On false the file may
     * hold partial output, which exportTablesToCSV deletes. The table name is placed into each SQL
     * text as given.
     */
    public boolean exportTableToCSV(String tableName, File outputFile, ExportConfig config) {
        BufferedWriter writer = null;
        Cursor pragmaCursor = null;

        try {
            writer = new BufferedWriter(new FileWriter(outputFile));

            // Step 1: Write CSV headers
            String sql = "PRAGMA table_info(" + tableName + ")";
            pragmaCursor = database.rawQuery(sql, null);

            // table_info returns one row per column and none for a table that does not exist, so
            // an empty cursor stands for a missing table.
            if (pragmaCursor == null || pragmaCursor.getCount() == 0) {
                AtomLogger.error("PRAGMA returned empty or null cursor for table: " + tableName);
                return false;
            }

            StringBuilder headerBuilder = new StringBuilder();
            while (pragmaCursor.moveToNext()) {
                int index = pragmaCursor.getColumnIndex("name");
                if (index == -1) {
                    AtomLogger.error("Column 'name' not found in PRAGMA for table: " + tableName);
                    return false;
                }

                String colName = pragmaCursor.getString(index);
                if (colName != null) {
                    headerBuilder.append(escapeCSV(colName)).append(",");
                }
            }

            // Drops the trailing comma; with no column names the header is just a newline.
            if (headerBuilder.length() > 0) {
                headerBuilder.setLength(headerBuilder.length() - 1); // remove last comma
            }

            headerBuilder.append("\n");
            writer.write(headerBuilder.toString());

            // Step 2: Get row count
            int rowCount = 0;

            // Use try-with-resources for proper cursor handling
            try (Cursor countCursor = database.rawQuery(
                    "SELECT COUNT(*) FROM " + tableName, null)) {
                // The count taken here is the loop's target, so rows inserted after this point are
                // not read.
                if (countCursor != null && countCursor.moveToFirst()) {
                    rowCount = countCursor.getInt(0);
                }
            } catch (Exception e) {
                AtomLogger.error("Error counting rows for table " + tableName + ": " + e.getMessage());
                return false;
            }

            // Step 3: Read data in batches
            int totalRowsWritten = 0;
            int currentOffset = 0; // Track offset within the query context

            // For example, 2500 rows page at offsets 0, 1000 and 2000, reading 1000, 1000 and 500
            // rows, and the loop ends at 2500.
            while (totalRowsWritten < rowCount) {
                Cursor batchCursor = null;

                try {
                    String query = "SELECT * FROM " + tableName +
                            " LIMIT " + config.BATCHSIZE +
                            " OFFSET " + currentOffset;
                    batchCursor = database.rawQuery(query, null);

                    if (batchCursor == null) {
                        AtomLogger.error("Null cursor while reading data from table: " + tableName);
                        return false;
                    }

                    // Write rows
                    while (batchCursor.moveToNext()) {
                        StringBuilder rowBuilder = new StringBuilder();
                        for (int i = 0; i < batchCursor.getColumnCount(); i++) {
                            // The value is read as text, and escapeCSV turns SQL NULL into an
                            // empty field.
                            String value = batchCursor.getString(i);
                            rowBuilder.append(escapeCSV(value)).append(",");
                        }

                        if (rowBuilder.length() > 0) {
                            rowBuilder.setLength(rowBuilder.length() - 1); // Remove last comma
                        }

                        rowBuilder.append("\n");
                        writer.write(rowBuilder.toString());
                    }

                    // Update counters based on actual rows read
                    int rowsInBatch = batchCursor.getCount();
                    if (rowsInBatch == 0) {
                        break; // rows were deleted since the count; none are left to read
                    }
                    totalRowsWritten += rowsInBatch;
                    currentOffset += rowsInBatch; // Add actual rows read to offset

                    // Reports rows within this table, e.g. (1000, 2500) after the first page of
                    // 2500 rows.
                    if (config.progressCallback != null)
                        config.progressCallback.onProgress(totalRowsWritten, rowCount);

                } catch (Exception e) {
                    AtomLogger.error("Error reading batch from table " + tableName + ": " + e.getMessage());
                    return false;
                } finally {
                    if (batchCursor != null) {
                        batchCursor.close(); // Close cursor in each iteration
                    }
                }
            }

            return true;

        } catch (Exception e) {
            AtomLogger.error("Error exporting table " + tableName + ": " + e.getMessage());
            return false;
        } finally {
            // Clean up resources
            if (writer != null) {
                try {
                    // Closing flushes the buffered text. A close failure is only logged and does
                    // not change the returned value.
                    writer.close();
                } catch (IOException e) {
                    AtomLogger.error("Error closing writer: " + e.getMessage());
                }
            }

            if (pragmaCursor != null) {
                pragmaCursor.close();
            }
        }
    }
    public final String escapeCSV(String value) {
        // Both null and the text "null" in any letter case become an empty field, so the two
        // cannot be told apart in the output.
        if (value == null || value.equalsIgnoreCase("null")) return "";
        // Fields containing a comma, quote, CR or LF are quoted and their inner quotes doubled:
        // a"b,c becomes "a""b,c". Other fields pass through unchanged, including surrounding
        // spaces.
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * Entries are named by file name only, flat. A file that cannot be added is logged and
     * skipped; a failure to write the zip itself is logged and thrown.
     */
    public final void zipDirectory(File dir, File zipFile) {
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            File[] files = dir.listFiles();
            // The output stream already exists at this point, so returning here leaves an empty
            // zip and no exception.
            if (files == null) {
                AtomLogger.error("No files found in directory to zip: " + dir.getAbsolutePath());
                return;
            }

            for (File file : files) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    // Entries are flat, so a subdirectory in dir fails to open as a stream and is
                    // logged and skipped.
                    ZipEntry zipEntry = new ZipEntry(file.getName());
                    zos.putNextEntry(zipEntry);

                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    zos.closeEntry();
                } catch (IOException e) {
                    AtomLogger.error("Error adding file to zip: " + file.getName() + ", " + e.getMessage());
                }
            }

        } catch (Exception e) {
            AtomLogger.errorLog(DatabaseCSVExporter.class.getSimpleName(), "ZipExporter Failed to write ZIP: " + e.getMessage());
            // Wraps any failure, including one while closing the streams, in an unchecked
            // exception for exportTablesToCSV to catch.
            throw new IllegalStateException("Failed to write ZIP " + zipFile.getName(), e);
        }
    }

    /**
     * Deletes only the direct children of dir. A non-empty subdirectory fails to delete and is
     * logged, and then dir itself fails to delete as well.
     */
    public final void deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) return;

        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    AtomLogger.error("Failed to delete file: " + file.getAbsolutePath());
                }
            }
        }
        if (!dir.delete()) {
            AtomLogger.error("Failed to delete directory: " + dir.getAbsolutePath());
        }
    }
}
