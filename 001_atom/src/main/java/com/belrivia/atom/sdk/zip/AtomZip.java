package com.belrivia.atom.sdk.zip;

import com.belrivia.atom.sdk.AtomLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A class that provides functionalities for compressing files and data using ZIP format.
 * It offers methods to create ZIP archives with various compression levels, add files from different sources
 * (local file system, byte arrays), and handle progress updates during compression.
 *
 * <p>Features include:</p>
 * <ul>
 *     <li>Compressing multiple files into ZIP archives</li>
 *     <li>Adding files from byte arrays with timestamps</li>
 *     <li>Progress reporting during compression operations</li>
 *     <li>Support for custom file extensions</li>
 * </ul>
 */
public class AtomZip {
    /**
     * Represents compression levels available for ZIP operations.
     */
    public enum ZipCompression {
        /**
         * No compression
         */
        NO_COMPRESSION(0),
        /**
         * Fastest compression
         */
        BEST_SPEED(1),
        /**
         * Default compression level
         */
        DEFAULT_COMPRESSION(-1),
        /**
         * Best compression rate
         */
        BEST_COMPRESSION(9);

        public final int value;

        ZipCompression(int value) {
            this.value = value;
        }

        /**
         * Gets the numeric value of the compression level.
         *
         * @return the compression level value
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Represents possible error conditions during ZIP operations.
     */
    public enum ZipError {
        /**
         * File not found error
         */
        FILE_NOT_FOUND("File not found."),
        /**
         * ZIP operation failure
         */
        ZIP_FAIL("Failed to zip file.");

        public final String description;

        ZipError(String description) {
            this.description = description;
        }

        /**
         * Gets the human-readable description of the error.
         *
         * @return the error description
         */
        public String getDescription() {
            return description;
        }
    }

    /**
     * Represents an <em>archive file</em> as a tuple of <b>ZIP filename</b>, <b>file data</b> and <b>modified timestamp</b>.
     */
    public static class ArchiveFile {
        /**
         * The filename to be used within the ZIP archive.
         */
        public final String filename;
        /**
         * The binary data of the file.
         */
        public final byte[] data;
        /**
         * The last modified timestamp (optional).
         */
        public final Date modifiedTime;

        /**
         * Creates a new ArchiveFile with the specified parameters.
         *
         * <p>Example:</p>
         * <pre>{@code
         * ArchiveFile file = new ArchiveFile(
         *     "contents.json",
         *     fileData.getBytes(StandardCharsets.UTF_8),
         *     new Date()
         * );
         * }</pre>
         *
         * @param filename the name for the file in the archive
         * @param data     the binary data of the file
         * @param date     the last modified timestamp (optional)
         */
        public ArchiveFile(String filename, byte[] data, Date date) {
            this.filename = filename;
            this.data = data;
            this.modifiedTime = date;
        }
    }

    public static final String TAG = "ATOMZip";
    public static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Listener interface for monitoring ZIP operation progress.
     */
    public interface ZipProgressListener {
        /**
         * Called when the ZIP operation progress updates.
         *
         * @param progress the current progress as a fraction (0.0 - 1.0)
         */
        void onProgress(double progress);
    }

    /**
     * Shared mutable static set that is not synchronized; modifying it while isValidFileExtension
     * copies it from another thread can fail.
     */
    public static final Set<String> customFileExtensions = new HashSet<>();

    /**
     * Adds a custom file extension to the registry of supported formats.
     * This extension will be considered valid for ZIP operations.
     *
     * @param extension the file extension to register (without the dot)
     */
    public static void addCustomFileExtension(String extension) {
        customFileExtensions.add(extension);
    }

    /**
     * Removes a custom file extension from the registry of supported formats.
     *
     * @param extension the file extension to unregister (without the dot)
     */
    public static void removeCustomFileExtension(String extension) {
        customFileExtensions.remove(extension);
    }

    /**
     * Checks if a file extension is registered as a valid extension.
     *
     * @param extension the file extension to validate (without the dot)
     * @return true if the extension is valid, false otherwise
     */
    public static boolean isValidFileExtension(String extension) {
        // Built from a copy on every call, so "zip" and "cbz" are always valid and can never be
        // removed; matching is case-sensitive and the extension has no dot.
        Set<String> validExtensions = new HashSet<>(customFileExtensions);
        validExtensions.add("zip");
        validExtensions.add("cbz");

        return validExtensions.contains(extension);
    }

    /**
     * Compresses multiple files into a single ZIP archive.
     *
     * @param paths       the list of file paths to be compressed
     * @param destination the destination file for the ZIP archive
     * @param password    the optional password for encryption (currently not used)
     * @param compression the compression level to be used
     * @param progress    the listener for progress updates
     * @throws Exception if an error occurs during the compression process
     */
    public static void zipFiles(List<File> paths,
                                File destination,
                                String password,
                                ZipCompression compression,
                                ZipProgressListener progress) throws Exception {

        // Missing files add nothing here; the loop below throws on them instead of skipping.
        long totalSize = 0;
        for (File file : paths) {
            if (file.exists()) {
                totalSize += file.length();
            }
        }

        long processedSize = 0;

        try (ZipOutputStream zos = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(destination)))) {

            // DEFAULT_COMPRESSION passes -1, which the deflater takes as its default level.
            zos.setLevel(compression.getValue());

            byte[] buffer = new byte[BUFFER_SIZE];
            for (File file : paths) {
                // One missing file aborts the whole archive; the partly written destination is
                // left on disk for the caller to remove.
                if (!file.exists()) {
                    throw new Exception(ZipError.FILE_NOT_FOUND.getDescription());
                }

                try (FileInputStream fis = new FileInputStream(file);
                     BufferedInputStream bis = new BufferedInputStream(fis)) {

                    // Only the base name is stored, so two files with the same name in different
                    // folders make putNextEntry throw a duplicate-entry error.
                    ZipEntry entry = new ZipEntry(file.getName());
                    entry.setTime(file.lastModified());
                    zos.putNextEntry(entry);

                    int count;
                    while ((count = bis.read(buffer)) > 0) {
                        zos.write(buffer, 0, count);
                        processedSize += count;

                        if (progress != null && totalSize > 0) {
                            progress.onProgress((double) processedSize / totalSize);
                        }
                    }

                    zos.closeEntry();
                }
            }
        } catch (Exception e) {
            AtomLogger.errorLog(TAG, "Failed to zip database file. Error: " + e.getMessage());
            throw new Exception(ZipError.ZIP_FAIL.getDescription());
        }

        // Always reports 1.0 at the end, even when every input was empty and no progress was
        // reported along the way.
        if (progress != null) {
            progress.onProgress(1.0);
        }
    }

    /**
     * Compresses multiple byte arrays into a single ZIP archive.
     * Each byte array is treated as a separate file with its own filename and optional timestamp.
     * Empty byte arrays are skipped during compression.
     *
     * @param data        the list of ArchiveFile objects containing the data to compress
     * @param destination the destination file for the ZIP archive
     * @param password    the optional password for encryption (currently not used)
     * @param compression the compression level to be used
     * @param progress    the listener for progress updates
     * @throws Exception if an error occurs during the compression process
     */
    public static void zipData(List<ArchiveFile> data,
                               File destination,
                               String password,
                               ZipCompression compression,
                               ZipProgressListener progress) throws Exception {

        long totalSize = 0;
        for (ArchiveFile file : data) {
            // Throws NullPointerException if an entry has null data, since the length is read
            // before the try block.
            totalSize += file.data.length;
        }

        long processedSize = 0;

        try (ZipOutputStream zos = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(destination)))) {

            zos.setLevel(compression.getValue());

            for (ArchiveFile file : data) {
                // Empty arrays produce no entry at all, so an empty file cannot be stored in the
                // archive.
                if (file.data.length == 0) continue;

                ZipEntry entry = new ZipEntry(file.filename);

                // With no timestamp the entry takes the time at which it is written.
                if (file.modifiedTime != null) {
                    entry.setTime(file.modifiedTime.getTime());
                }

                zos.putNextEntry(entry);
                zos.write(file.data);
                zos.closeEntry();

                processedSize += file.data.length;

                if (progress != null && totalSize > 0) {
                    progress.onProgress((double) processedSize / totalSize);
                }
            }
        } catch (Exception e) {
            AtomLogger.errorLog(TAG, "Error zipping data. Error: " + e.getMessage());
            throw new Exception(ZipError.ZIP_FAIL.getDescription());
        }

        if (progress != null) {
            progress.onProgress(1.0);
        }
    }
}
