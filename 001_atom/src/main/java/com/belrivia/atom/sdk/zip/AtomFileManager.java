package com.belrivia.atom.sdk.zip;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.belrivia.atom.sdk.AtomLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * @Brief This is a utility class for managing file related actions.
 * <p>
 * Appropriate functions to copy and zip the database file and to export it to CSV.
 */
public final class AtomFileManager {

    public static final String TAG = "ATOMFileManager";
    public static final String ATOM_DATABASE = "atom_sdk.db";
    public static final String VERVE_ATOM_FOLDER = "verveATOM";

    /**
     * @param context : used to construct the database URL path
     * @return The path of the database file
     */
    public static String getATOMDatabaseFilePath(Context context) {
        return context.getDatabasePath(ATOM_DATABASE).getAbsolutePath();
    }

    /**
     * @param context        : used to construct the database URL path
     * @return The URL path of the newly created temporary folder or null if creation failed
     */
    public static String getTmpFolderPath(Context context) {
        File cacheDir = context.getCacheDir();
        File tmpFolder = new File(cacheDir, VERVE_ATOM_FOLDER);

        // Reuses an existing folder; creation failure is the only null return, and callers treat
        // null as fatal.
        if (!tmpFolder.exists()) {
            if (!tmpFolder.mkdirs()) {
                AtomLogger.errorLog(TAG, "Failed to create temporary directory");
                return null;
            }
        }

        return tmpFolder.getAbsolutePath();
    }

    /**
     * @param context : used to construct the zipped database URL path
     * @return The URL path of the zipped database or null if the temporary folder is unavailable
     */
    public static String getZippedDatabaseURL(Context context) {
        String tmpFolderPath = getTmpFolderPath(context);
        if (tmpFolderPath == null) {
            return null;
        }

        // Generate a temporary file for the zipped database
        File zippedFile = new File(tmpFolderPath, "database.zip");
        // Fixed name, so each call overwrites the previous archive.
        return zippedFile.getAbsolutePath();
    }

    /**
     * @param context : used to construct the zipped database URL path
     * @return The path of the zipped database, or null if an error occurred or if a required path was not found
     */
    public static String zipDatabaseFile(Context context) {
        // Get the path of the ATOM database
        String databasePath = getATOMDatabaseFilePath(context);
        String tmpFolderPath = getTmpFolderPath(context);
        String zippedDatabasePath = getZippedDatabaseURL(context);

        if (databasePath == null || tmpFolderPath == null || zippedDatabasePath == null) {
            AtomLogger.errorLog(TAG, "Failed to get required paths");
            return null;
        }

        File databaseFile = new File(databasePath);
        // The zip is built from a copy rather than the live file, and the zip entry takes this
        // file's name, "temp_atom_sdk.db".
        File tempDatabaseFile = new File(tmpFolderPath, "temp_" + ATOM_DATABASE);
        try {
            // Copy the database to a temporary file
            copyDatabase(databaseFile, tempDatabaseFile);

            // Prepare the list of files to be zipped
            List<File> filesToZip = new ArrayList<>();
            filesToZip.add(tempDatabaseFile);

            // Perform the zipping using AtomZip
            AtomZip.zipFiles(filesToZip, new File(zippedDatabasePath), null,
                    AtomZip.ZipCompression.DEFAULT_COMPRESSION,
                    progress -> AtomLogger.infoLog(TAG, "Zip progress: " + progress));

            // Delete the temporary file
            tempDatabaseFile.delete();

            return zippedDatabasePath;

        } catch (Exception e) {
            AtomLogger.errorLog(TAG, "Failed to archive/zip database. Error: " + e.getMessage());

            // Clean up temporary files
            tempDatabaseFile.delete();
            // Removes a partial archive so callers never see a truncated zip at the returned path.
            new File(zippedDatabasePath).delete();

            return null;
        }
    }

    /**
     * Converts the specified SQLite database tables to CSV files.
     *
     * @param context The application context for database access
     * @return the path of the exported file, or null if the conversion failed
     */
    public static String convertToCSV(Context context, List<String> tableNames) {
        // This is the live database path, opened read-only so the export cannot
        // modify it.
        String databasePath = getATOMDatabaseFilePath(context);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY)) {
            DatabaseCSVExporter exporter = new DatabaseCSVExporter(db);

            // Create export configuration
            DatabaseCSVExporter.ExportConfig config = DatabaseCSVExporter.ExportConfig.getDefault();
            config.progressCallback = (current, total) -> AtomLogger.infoLog("CSV", "Progress: " + current + "/" + total);

            // Export to external files directory
            File outputDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);

            // Export selected tables
            File result = exporter.exportTablesToCSV(tableNames, outputDir, config);

            if (result != null) {
                AtomLogger.infoLog("CSV", "Export successful: " + result.getAbsolutePath());
                return result.getAbsolutePath();
            }
        } catch (Exception e) {
            AtomLogger.errorLog(TAG, "Failed to create CSV. Error: " + e.getMessage());
        }
        return null;
    }

    public static void copyDatabase(File source, File destination) throws IOException {
        if (source.exists()) {
            try (FileChannel srcChannel = new FileInputStream(source).getChannel();
                 FileChannel dstChannel = new FileOutputStream(destination).getChannel()) {
                // A single transferFrom may copy fewer bytes than requested and the result is not
                // checked.
                dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
            }
        } else {
            throw new IOException("Source database does not exist");
        }
    }
}
