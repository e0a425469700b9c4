package com.belrivia.atom.sdk.ml.filemanager;

import android.content.Context;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.ml.MLManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class responsible for managing download, retrieval and deletion of ML model files
 * from the app's cache directory.
 */
public class MLModelFileManager {

    /**
     * Cache directory for storing ML models
     */
    public static final String MODEL_CACHE_DIR = "model_cache";

    /**
     * File extension for TensorFlow Lite model files
     */
    public static final String TF_LITE_EXTENSION = ".tflite";

    /**
     * Initial version for ML models
     */
    public static final String INITIAL_VERSION = "1.0.0";

    /**
     * Regular expression for parsing the semantic version from model filenames.
     * Target format: {baseName}_{version}.tflite
     */
    public static final Pattern VERSION_EXTRACTOR_PATTERN = Pattern.compile("_(\\d+(?:\\.\\d+)*+)\\" + TF_LITE_EXTENSION + "$");

    /**
     * Variant of the Result class with a failure variant carrying a message and a success variant
     * carrying some data
     *
     * @param <T> Type of the data in the success variant
     */
    public static abstract class Result<T> {
        public static class Success<T> extends Result<T> {
            public final T data;

            public Success(T data) {
                this.data = data;
            }

            public T getData() {
                return data;
            }
        }

        /**
         * Callers tell the variants apart with instanceof; Failure carries only a message, never
         * data.
         */
        public static class Failure<T> extends Result<T> {
            public final String errorMessage;

            public Failure(String errorMessage) {
                this.errorMessage = errorMessage;
            }

            public String getError() {
                return errorMessage;
            }
        }
    }

    /**
     * Attempt to return a locally stored ML model file found via base filename and version. If the
     * model file is not located in the device, download the file in the background asynchronously
     * using the file URL
     *
     * @param applicationContext Application context
     * @param fileName           Base name of the model file
     * @param version            Expected version of the model file
     * @param fallbackURL        URL to download the model file from if it is not found locally
     * @return URL of the model file
     */
    public static URL findModel(Context applicationContext, String fileName, String version, URL fallbackURL) {
        try {
            Result<File> modelResult = getModelFile(applicationContext, fileName, version);

            // getModelFile only ever returns Success or Failure. On Failure the download starts in
            // the background and null is returned at once, because the file cannot exist until
            // that download finishes.
            if (!(modelResult instanceof Result.Success)) {
                if (modelResult instanceof Result.Failure) {
                    AtomLogger.errorLog(MLModelFileManager.class.getSimpleName(), ((Result.Failure<File>) modelResult).getError());
                    //attempt download of model
                    downloadMLModel(applicationContext, fallbackURL, fileName, version);
                }
                return null;
            }

            File modelFile = ((Result.Success<File>) modelResult).getData();

            // The found file is either the requested version or an older cached one of the same
            // base name, whose version is read from its name.
            if (modelFile.getName().equals(fileName + "_" + version + TF_LITE_EXTENSION)) {
                return modelFile.toURI().toURL();
            }
            String extractedMLVersion = extractMLVersion(modelFile.getName());

            // Failure to delete, including a thrown exception, is only logged, so the fresh
            // download still starts.
            if (extractedMLVersion != null && !extractedMLVersion.equals(version)) {
                boolean fileDeleted;
                try {
                    fileDeleted = deleteModelFile(applicationContext, fileName, extractedMLVersion);
                } catch (Exception exception) {
                    AtomLogger.errorLog(MLModelFileManager.class.getSimpleName(), "Error deleting old model file: " + exception.getMessage());
                    fileDeleted = false;
                }
                if (fileDeleted) {
                    AtomLogger.infoLog(MLModelFileManager.class.getSimpleName(), "Old version of model deleted");
                } else {
                    AtomLogger.infoLog(MLModelFileManager.class.getSimpleName(), "Unable to delete old version of model");
                }
                downloadMLModel(applicationContext, fallbackURL, fileName, version);
            } else {
                downloadMLModel(applicationContext, fallbackURL, fileName, version);
            }

            // The download is asynchronous, so this is the file present now, not the new one. It
            // is null if the file has since been removed.
            return modelFile.exists() ? modelFile.toURI().toURL() : null;
        } catch (Exception exception) {
            AtomLogger.errorLog(MLModelFileManager.class.getSimpleName(), "Could not find any model with name " + fileName + ". Error: " + exception.getMessage());
        }
        return null;
    }

    /**
     * Download an ML model in the background through the MLManager
     *
     * @param applicationContext Application context
     * @param url                URL to fetch
     * @param fileName           Name of the model file
     * @param version            Version of the model file
     */
    public static void downloadMLModel(Context applicationContext, URL url, String fileName, String version) {
        // url must not be null. Both callbacks only log, so the caller learns nothing about the
        // outcome and finds the file later through getModelFile.
        MLManager.getInstance().downloadModel(applicationContext, url.toString(), fileName, version, new MLManager.DownloadCallback() {
            @Override
            public void onSuccess(File file) {
                try {
                    AtomLogger.debug(version + " Success to download>>  " + file.toURI().toURL());
                } catch (MalformedURLException exception) {
                    AtomLogger.errorLog(MLModelFileManager.class.getSimpleName(), "Could not find any model with name " + fileName + ". Error: " + exception.getMessage());
                }
            }

            @Override
            public void onFailure(Exception exception) {
                AtomLogger.errorLog(MLModelFileManager.class.getSimpleName(), "Failed to download the model. Error: " + exception.getMessage());
            }
        });
    }

    /**
     * Delete an ML model file from storage
     *
     * @param applicationContext Application context
     * @param fileName           Base name of the model file
     * @param mlVersion          Version of the model file
     * @return True if the model file was successfully deleted, false otherwise
     */
    public static boolean deleteModelFile(Context applicationContext, String fileName, String mlVersion) {
        // For example, ("model", "1.2") deletes "model_1.2.tflite" in the model cache directory.
        return deleteModelFile(applicationContext, fileName + "_" + mlVersion + TF_LITE_EXTENSION);
    }

    /**
     * Delete an ML model file from storage
     *
     * @param applicationContext Application context
     * @param fileName           Name of the file to delete
     * @return True if the model file was successfully deleted, false otherwise
     */
    public static boolean deleteModelFile(Context applicationContext, String fileName) {
        // Returns false when the directory or the file is absent, or when File.delete() fails;
        // nothing is thrown for a missing file.
        File modelCacheDir = new File(applicationContext.getCacheDir(), MODEL_CACHE_DIR);

        if (!modelCacheDir.exists()) {
            return false;
        }

        File file = new File(modelCacheDir, fileName);

        return file.exists() && file.delete();
    }

    /**
     * Return the model file stored locally given the base file name and version
     *
     * @param applicationContext Application context
     * @param fileName           Name of the model file
     * @param mlVersion          Version of the model file
     * @return Success with the model file of that version, else with a cached file of another
     *         version, Failure with a message when there is none
     */
    public static Result<File> getModelFile(Context applicationContext, String fileName, String mlVersion) {

        // The directory is not created here; a missing directory simply yields Failure.
        File modelCacheDir = new File(applicationContext.getCacheDir(), MODEL_CACHE_DIR);

        File modelFile = new File(modelCacheDir, fileName + "_" + mlVersion + TF_LITE_EXTENSION);
        if (modelFile.exists()) {
            return new Result.Success<>(modelFile);
        }
        // Otherwise a cached file of another version, named {fileName}_{dotted number list}.tflite.
        File[] cached = modelCacheDir.listFiles((dir, name) -> VERSION_EXTRACTOR_PATTERN.matcher(name).find()
                && name.equals(fileName + "_" + extractMLVersion(name) + TF_LITE_EXTENSION));
        if (cached != null && cached.length > 0) {
            return new Result.Success<>(cached[0]);
        }

        return new Result.Failure<>("Model " + fileName + " was not found in device storage, attempting download.");
    }


    /**
     * Parses the semantic version (e.g., "0.0.3") from the end of the model filename.
     *
     * @param filename The full name of the cached file (e.g., "barcode_detection_v1_0.0.3.tflite").
     * @return The extracted version string (e.g., "0.0.3"), or the initial version "1.0.0" if not found.
     */
    public static String extractMLVersion(String filename) {
        if (filename == null) {
            return INITIAL_VERSION;
        }

        // find() with the trailing $ takes the last "_digits.digits" run before ".tflite".
        // "barcode_detection_v1_0.0.3.tflite" gives "0.0.3" because "v1" is not all digits.
        // "model.tflite" or "model_1.0.bin" fall back to "1.0.0".
        Matcher matcher = VERSION_EXTRACTOR_PATTERN.matcher(filename);

        if (matcher.find()) {
            return matcher.group(1);
        }

        AtomLogger.errorLog(MLModelFileManager.class.getSimpleName(), "Could not extract version from filename: " + filename);
        return INITIAL_VERSION;
    }
}
