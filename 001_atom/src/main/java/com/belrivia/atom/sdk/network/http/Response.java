package com.belrivia.atom.sdk.network.http;

import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * The answer to a call. Closing it disconnects the connection.
 */
public final class Response implements Closeable {

    private final HttpURLConnection connection;
    private final int responseCode;

    /**
     * The status was read in HttpClient, so responseCode() does not touch the network.
     */
    Response(HttpURLConnection connection, int responseCode) {
        this.connection = connection;
        this.responseCode = responseCode;
    }

    public int responseCode() {
        return responseCode;
    }

    /**
     * The body stream (the error stream for 4xx/5xx), or null when the server sent none.
     */
    @Nullable
    public ResponseBody body() {
        InputStream in;
        try {
            in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        } catch (IOException e) {
            in = connection.getErrorStream();
        }
        // getErrorStream may be null, so a failed status can still give a null body.
        return in == null ? null : new ResponseBody(in, connection.getContentEncoding());
    }

    @Override
    public void close() {
        connection.disconnect();
    }

    /**
     * Gives the body decoded by its Content-Encoding (gzip or deflate); others pass unchanged.
     */
    public static final class ResponseBody {
        private final InputStream raw;
        @Nullable
        private final String encoding;

        ResponseBody(InputStream raw, @Nullable String encoding) {
            this.raw = raw;
            this.encoding = encoding;
        }

        /**
         * Each call wraps the same raw stream again, so call it once per body. GZIPInputStream
         * reads the gzip header in its constructor, which is where the IOException comes from.
         */
        public InputStream source() throws IOException {
            if ("gzip".equalsIgnoreCase(encoding)) {
                return new GZIPInputStream(raw);
            }
            if ("deflate".equalsIgnoreCase(encoding)) {
                // InflaterInputStream expects zlib-wrapped data.
                return new InflaterInputStream(raw);
            }
            return raw;
        }
    }
}
