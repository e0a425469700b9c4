/*
 * Downloads model files over HTTP into the app cache and looks them up again by name and version.
 * Both jobs run on one background thread and report through callbacks rather than return values.
 * Both methods build the same path from MLModelFileManager constants, so a model saved by
 * downloadModel is the one findModel later finds, and lookup results arrive wrapped in Result,
 * holding either data or an exception.
 */
package com.belrivia.atom.sdk.ml;

import android.content.Context;

import com.belrivia.atom.sdk.ml.filemanager.MLModelFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MLManager {

    /**
     * Created on the first getInstance call and then shared, so all callers go through the same
     * executor.
     */
    private static MLManager instance;
    private final ExecutorService executor;

    private MLManager() {
        // One worker thread runs jobs one at a time in submission order, so a findModel queued
        // after a downloadModel runs only once that download has finished or failed.
        executor = Executors.newSingleThreadExecutor();
    }

    public static MLManager getInstance() {
        if (instance == null) {
            instance = new MLManager();
        }
        return instance;
    }

    /**
     * Downloads the model from a remote URL and saves it to the app's model cache directory.
     *
     * @param remoteURL The URL of the model to download.
     * @param callback  The callback to handle the result of the download operation.
     */
    public void downloadModel(Context context, String remoteURL, String name, String version, DownloadCallback callback) {
        // Callbacks are invoked on the executor thread, not the caller's, so callers that touch
        // views must switch to the main thread themselves.
        executor.submit(() -> {
            try {
                final URL url = new URL(remoteURL);
                final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Any status other than 200, such as 404, ends the job through onFailure with the
                // code in the message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    callback.onFailure(new Exception("Failed to download the model. Status code: " + connection.getResponseCode()));
                    connection.disconnect();
                    return;
                }

                // Saved where MLModelFileManager looks, as model_cache/name_version.tflite. The bytes
                // go to a .part file first and are renamed once complete, replacing an older file.
                final File modelCacheDir = new File(context.getCacheDir(), MLModelFileManager.MODEL_CACHE_DIR);
                // mkdirs returns false both when the directory already exists and when it cannot
                // be made, so its result is not used; a real failure surfaces when the output
                // stream opens and reaches the catch.
                modelCacheDir.mkdirs();
                // With name face and version 2 this is model_cache/face_2.tflite.part, renamed
                // below to face_2.tflite.
                final File downloadedFile = new File(modelCacheDir, name + "_" + version + MLModelFileManager.TF_LITE_EXTENSION + ".part");
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(downloadedFile)) {
                    // Copies in 4096-byte chunks, writing only the count actually read so a short
                    // final chunk adds no stray bytes; try-with-resources closes both streams
                    // before the rename.
                    byte[] data = new byte[4096];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                }
                connection.disconnect();
                // If an exception interrupts the copy, this rename never runs, so the partial file
                // keeps its .part name and findModel does not return it.
                File renamedFile = renameFile(downloadedFile, new File(modelCacheDir, name + "_" + version + MLModelFileManager.TF_LITE_EXTENSION));
                callback.onSuccess(renamedFile);
            } catch (Exception e) {
                callback.onFailure(e);
            }
        });
    }

    private File renameFile(File downloadedFile, File newFile) throws Exception {
        // renameTo signals failure by returning false rather than throwing, so it is turned into
        // an exception that reaches onFailure.
        if (downloadedFile.renameTo(newFile)) {
            return newFile;
        } else {
            throw new Exception("Error renaming file");
        }
    }

    public void findModel(Context context, String name, String version, ModelFindCallback callback) {
        executor.submit(() -> {
            try {
                // Looks where downloadModel saves, model_cache/name_version.tflite.
                File modelCacheDir = new File(context.getCacheDir(), MLModelFileManager.MODEL_CACHE_DIR);
                File modelFile = new File(modelCacheDir, name + "_" + version + MLModelFileManager.TF_LITE_EXTENSION);
                // Only existence is tested, not size or content.
                if (modelFile.exists()) {
                    callback.onResult(Result.success(modelFile));
                } else {
                    callback.onResult(Result.failure(new Exception("File with name " + name + " not found.")));
                }
            } catch (Exception e) {
                callback.onResult(Result.failure(e));
            }
        });
    }

    public interface ModelFindCallback {
        void onResult(Result<File> result);
    }

    public interface DownloadCallback {
        void onSuccess(File model);
        void onFailure(Exception e);
    }

    /**
     * Holds either data or an error; success is judged only by the error being null, so
     * success(null) still counts as success, with null data.
     */
    public static class Result<T> {
        private final T data;
        private final Exception error;

        private Result(T data, Exception error) {
            this.data = data;
            this.error = error;
        }

        public static <T> Result<T> success(T data) {
            return new Result<>(data, null);
        }

        public static <T> Result<T> failure(Exception error) {
            return new Result<>(null, error);
        }

        public T getData() {
            return data;
        }

        public Exception getError() {
            return error;
        }

        public boolean isSuccess() {
            return error == null;
        }

        public boolean isFailure() {
            return error != null;
        }
    }
}
