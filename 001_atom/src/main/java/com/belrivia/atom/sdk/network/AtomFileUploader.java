/*
 * Sends a local file's bytes as the body of an HTTP POST labelled as gzip and reports the outcome
 * to a caller-supplied callback on the main thread. uploadFile does all network and file work on a
 * background thread: it checks that the file exists, parses the target URL, opens a connection
 * with method and headers set, streams the body through uploadFileContent, and only then reads the
 * response code. Results are passed back through postSuccess or postError, which post onto the
 * main looper, so a success arrives as a null error.
 */
package com.belrivia.atom.sdk.network;

import android.os.Handler;
import android.os.Looper;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.utils.Threads;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a local file to a server with an HTTP POST request and reports the result on the main thread.
 */
public final class AtomFileUploader
{
    public static final String TAG = "ATOMFileUploader";
    public static final String HTTP_REQUEST_METHOD_POST = "POST";
    public static final String KEY_HTTP_REQUEST_PROPERTY_CONTENT_TYPE = "Content-Type";
    public static final String VALUE_HTTP_REQUEST_PROPERTY_APP_GZIP = "application/gzip";
    public static final String KEY_HTTP_REQUEST_PROPERTY_CONTENT_LENGTH = "Content-Length";
    public static final int BUFFER_SIZE = 4096;

    /**
     * Interface which has the callback access to the uploader.
     */
    public interface UploadCallback
    {
        /**
         * A null error means the upload got a 2xx response; any other outcome carries a non-null
         * AtomUploadError.
         */
        void onComplete(AtomUploadError error);
    }

    /**
     * Returns at once; the result reaches callback later, on the main thread, after the background
     * work finishes.
     */
    public static void uploadFile(String fileLocalUrl, String uploadUrl, UploadCallback callback)
    {
        Threads.runOnBackgroundThread(() -> {
            try {
                File file = new File(fileLocalUrl);
                if (!file.exists()) {
                    postError(callback, new AtomUploadError(AtomUploadError.ErrorType.INVALID_LOCAL_URL, "Invalid local URL: " + fileLocalUrl));
                    return;
                }
                // Create URL object
                final URL url;
                // A malformed upload URL is reported as INVALID_URL here, instead of falling
                // through to the generic ERROR handler below.
                try {
                    url = new URL(uploadUrl);
                } catch (Exception e) {
                    postError(callback, new AtomUploadError(AtomUploadError.ErrorType.INVALID_URL, "Invalid upload URL: " + uploadUrl));
                    return;
                }
                AtomLogger.infoLog(TAG,url.toString());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod(HTTP_REQUEST_METHOD_POST);
                connection.setRequestProperty(KEY_HTTP_REQUEST_PROPERTY_CONTENT_TYPE, VALUE_HTTP_REQUEST_PROPERTY_APP_GZIP);
                // The declared length is the file's size on disk at this moment, e.g. a
                // 10,000-byte file sends Content-Length 10000.
                connection.setRequestProperty(KEY_HTTP_REQUEST_PROPERTY_CONTENT_LENGTH, String.valueOf(file.length()));
                AtomLogger.infoLog(TAG,connection.toString());
                try {
                    uploadFileContent(connection, file);
                    // The response code is read only after the whole body has been written and its
                    // stream closed.
                    int responseCode = connection.getResponseCode();
                    // Any 2xx code counts as success, e.g. 200 or 204; a 500 becomes an ERROR with
                    // the message "Server returned code: 500".
                    if (responseCode >= 200 && responseCode <= 299) {
                        AtomLogger.infoLog(TAG,"Successfully uploaded the database.");
                        postSuccess(callback);
                    } else {
                        String errorMessage = "Server returned code: " + responseCode;
                        postError(callback, new AtomUploadError(AtomUploadError.ErrorType.ERROR, errorMessage));
                    }

                } finally {
                    // Disconnect
                    connection.disconnect();
                }
            } catch (Exception e) {
                // Catches I/O and other failures from opening, writing or reading the response; a
                // null exception message is replaced so the error always carries text.
                postError(callback, new AtomUploadError(AtomUploadError.ErrorType.ERROR, e.getMessage() != null ? e.getMessage() : "Unknown error occurred"));
            }
        });
    }

    /**
     * Copies the file in chunks of up to BUFFER_SIZE bytes, so a 10,000-byte file takes at least
     * three reads, e.g. 4096, 4096 and 1808. Try-with-resources closes both streams even when a
     * read or write throws, and the IOException passes on to the caller.
     */
    public static void uploadFileContent(HttpURLConnection connection, File file) throws IOException {
        try (FileInputStream fileInputStream = new FileInputStream(file);
             OutputStream outputStream = connection.getOutputStream()) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            // Only bytesRead bytes are written from each read, so a short final chunk does not
            // send leftover bytes from the previous read.
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        }
    }

    public static void postSuccess(UploadCallback callback) {
        // A new Handler bound to the main looper is created per call, so this can be called from
        // any thread.
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(null));
    }

    public static void postError(UploadCallback callback, AtomUploadError error) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(error));
    }
}
