package com.belrivia.atom.sdk.zip;

import android.webkit.URLUtil;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.utils.Threads;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class AtomCSVImporter {

    public interface ConnectionFactory {
        HttpURLConnection open(String urlStr) throws Exception;
    }

    /**
     * Swappable so tests can return a fake connection; it must return an unopened connection
     * because the timeouts and method are set after open.
     */
    @VisibleForTesting
    public static ConnectionFactory sConnectionFactory = url ->
            (HttpURLConnection) new URL(url).openConnection();

    public static final String TAG = "AtomCSVImporter";
    public static final int CONNECT_TIMEOUT_MS = 30_000; // 30 seconds
    public static final int READ_TIMEOUT_MS = 60_000; // 60 seconds
    public static final int MAX_RESPONSE_BYTES = 50 * 1024 * 1024; // 50 MB
    public static final int MAX_ZIP_ENTRIES = 100;
    public static final double MAX_COMPRESSION_RATIO = 100.0;

    /**
     * Downloads a file from {@code urlString} on a background thread.
     * The response may be a plain CSV file or a ZIP containing a CSV.
     * If the response is a ZIP, the first {@code .csv} entry is returned as {@code responseCsvString}.
     *
     * <p>Result is delivered via a single callback:</p>
     * <pre>String[] {
     *     String responseStatusCode,   // "200" on success, the HTTP status code for non-2xx responses, or "0" on failure
     *     String responseCsvString     // extracted CSV content, or "" on failure
     * }</pre>
     * Status is {@code "0"} for any failure scenario (network error, bad ZIP, no CSV entry).
     *
     * @param urlString   The URL to download from
     * @param headersJson Optional JSON-encoded HTTP headers. Pass null or empty string for none.
     */
    public static void downloadCSV(String urlString, @Nullable String headersJson, AtomConsumer<String[]> callback) {
        // Runs off the caller's thread, so the callback also runs on a background thread; every
        // exit path below calls invoke exactly once.
        Threads.runOnBackgroundThread(() -> {
            HttpURLConnection connection = null;
            try {
                // Only http and https pass; anything else fails with status "0" before any
                // connection is opened.
                if (!URLUtil.isHttpUrl(urlString) && !URLUtil.isHttpsUrl(urlString)) {
                    AtomLogger.errorLog(TAG, "downloadCSV: unsupported scheme: " + urlString);
                    invoke(callback, new String[]{"0", ""});
                    return;
                }

                connection = openConnection(urlString, headersJson);
                int statusCode = connection.getResponseCode();

                // Any status outside 200..299 is reported as its own code with an empty body, so a
                // caller can tell a 404 apart from a network failure, which reports "0".
                if (statusCode < HttpURLConnection.HTTP_OK
                        || statusCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                    AtomLogger.errorLog(TAG, "downloadCSV: HTTP " + statusCode);
                    connection.disconnect();
                    invoke(callback, new String[]{String.valueOf(statusCode), ""});
                    return;
                }

                byte[] rawBytes = readAllBytes(connection.getInputStream());
                connection.disconnect();

                // A body starting with the ZIP signature is unzipped even if the URL has no .zip
                // suffix, and a .zip URL is unzipped even without the signature; a non-ZIP body
                // then yields no entries and status "0".
                String csv = isZip(rawBytes, urlString)
                        ? extractFirstCsvFromZip(rawBytes)
                        : new String(rawBytes, StandardCharsets.UTF_8);

                // A null here only comes from ZIP extraction; a plain body always decodes, so an
                // empty plain response still reports "200" with "".
                String responseStatusCode = (csv != null) ? "200" : "0";

                invoke(callback, new String[]{responseStatusCode, csv != null ? csv : ""});

            } catch (Exception e) {
                AtomLogger.errorLog(TAG, "downloadCSV failed: " + e.getMessage());
                if (connection != null) connection.disconnect();
                invoke(callback, new String[]{"0", ""});
            }
        });
    }

    /** Opens an HTTP GET connection, applying extra headers. */
    public static HttpURLConnection openConnection(String urlString, @Nullable String headersJson) throws Exception {
        HttpURLConnection connection = sConnectionFactory.open(urlString);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod("GET");
        connection.setInstanceFollowRedirects(true);

        // Headers are best-effort: malformed JSON is logged and the request still goes out without
        // them.
        if (headersJson != null && !headersJson.isEmpty()) {
            try {
                JSONObject headers = new JSONObject(headersJson);
                for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // Non-string JSON values are sent as their string form; a JSON null becomes
                    // the text "null".
                    connection.setRequestProperty(key, headers.optString(key, ""));
                }
            } catch (Exception e) {
                AtomLogger.errorLog(TAG, "openConnection: bad headers: " + e.getMessage());
            }
        }
        return connection;
    }

    /** Reads an InputStream fully into a byte array. */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        // The count is checked before writing, so at most one buffer past the limit is read and
        // nothing past 50 MB is kept in memory.
        int n, total = 0;
        while ((n = inputStream.read(buf)) != -1) {
            total += n;
            if (total > MAX_RESPONSE_BYTES) {
                throw new IOException("Response exceeds max size (" + MAX_RESPONSE_BYTES + " bytes)");
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Returns true if the bytes start with a ZIP magic number (PK\x03\x04) or URL ends with .zip. */
    public static boolean isZip(byte[] bytes, String urlString) {
        // Check ZIP magic bytes: PK\x03\x04
        if (bytes.length >= 4
                && bytes[0] == 0x50 && bytes[1] == 0x4B
                && bytes[2] == 0x03 && bytes[3] == 0x04) {
            return true;
        }
        String lower = urlString.toLowerCase();
        int q = lower.indexOf('?');
        if (q >= 0) lower = lower.substring(0, q);
        return lower.endsWith(".zip");
    }

    /** Extracts the content of the first .csv entry from a ZIP byte array. */
    @Nullable
    public static String extractFirstCsvFromZip(byte[] zipBytes) {
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            ZipEntry entry;
            int entryCount = 0;
            while ((entry = zis.getNextEntry()) != null) {
                // Counts every entry, directories and non-CSV files included, so a CSV placed
                // after the 100th entry is never reached.
                if (++entryCount > MAX_ZIP_ENTRIES) {
                    AtomLogger.errorLog(TAG, "extractFirstCsvFromZip: entry limit reached, aborting");
                    return null;
                }
                if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".csv")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    long totalBytes = 0;
                    // Reads decompressed bytes, so this cap limits the size of the output rather
                    // than the size of the archive.
                    while ((n = zis.read(buf)) > 0) {
                        totalBytes += n;
                        if (totalBytes > MAX_RESPONSE_BYTES) {
                            AtomLogger.errorLog(TAG, "extractFirstCsvFromZip: size limit exceeded");
                            return null;
                        }
                        out.write(buf, 0, n);
                    }
                    // Checked only after the whole entry is read, so the size cap above is what
                    // bounds memory; an unknown compressed size (-1) or 0 skips this check.
                    // Example: 10 MB from 50 KB is a ratio of 200 and is rejected.
                    long compressedSize = entry.getCompressedSize();
                    if (compressedSize > 0 && (double) totalBytes / compressedSize > MAX_COMPRESSION_RATIO) {
                        AtomLogger.errorLog(TAG, "extractFirstCsvFromZip: compression ratio exceeded, aborting");
                        zis.closeEntry();
                        return null;
                    }
                    zis.closeEntry();
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
                // Non-matching entries are skipped without reading their data.
                zis.closeEntry();
            }
        } catch (IOException e) {
            AtomLogger.errorLog(TAG, "extractFirstCsvFromZip: " + e.getMessage());
        }
        // Also reached after an IOException, so a corrupt archive logs both the error and this
        // message.
        AtomLogger.errorLog(TAG, "extractFirstCsvFromZip: no .csv entry in ZIP");
        return null;
    }

    /** Null-safe callback invocation. */
    public static void invoke(AtomConsumer<String[]> callback, String[] result) {
        // A missing callback just drops the result, and an exception thrown by the callback is
        // logged instead of reaching the background thread.
        if (callback == null) return;
        try {
            callback.accept(result);
        } catch (Exception e) {
            AtomLogger.errorLog(TAG, "callback error: " + e.getMessage());
        }
    }
}
