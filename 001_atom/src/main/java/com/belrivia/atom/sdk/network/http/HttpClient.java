package com.belrivia.atom.sdk.network.http;

import androidx.annotation.NonNull;

import com.belrivia.atom.sdk.network.Call;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Runs requests on {@link HttpURLConnection}. Owns no threads; calls run on the caller's thread.
 * After {@link #shutdown()} in-flight calls are cancelled and new ones throw IOException.
 */
public final class HttpClient implements Call.CallFactory {

    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    /**
     * Holds only calls inside execute(), so shutdown() can cancel them. The set is concurrent
     * because calls and shutdown() run on different threads.
     */
    private final Set<HttpCall> activeCalls = ConcurrentHashMap.newKeySet();
    private volatile boolean isShutdown;

    HttpClient(Builder builder) {
        this.connectTimeoutMs = builder.connectTimeoutMs;
        this.readTimeoutMs = builder.readTimeoutMs;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public Builder buildUpon() {
        return builder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
    }

    @NonNull
    @Override
    public Call newCall(@NonNull Request request) {
        return new HttpCall(request);
    }

    public void shutdown() {
        // Set before cancelling, so a call that checks the flag afterwards throws before opening a
        // connection.
        isShutdown = true;
        for (HttpCall call : activeCalls) {
            call.cancel();
        }
    }

    public static final class Builder {
        /**
         * Defaults: 15 s to connect, 30 s per read.
         */
        private int connectTimeoutMs = 15_000;
        private int readTimeoutMs = 30_000;

        @NonNull
        public Builder connectTimeout(long timeout, @NonNull TimeUnit unit) {
            // Narrowed to the int that HttpURLConnection takes, and 0 means no timeout. Above
            // Integer.MAX_VALUE ms the value wraps; a negative result makes execute() throw
            // IllegalArgumentException.
            this.connectTimeoutMs = (int) unit.toMillis(timeout);
            return this;
        }

        @NonNull
        public Builder readTimeout(long timeout, @NonNull TimeUnit unit) {
            this.readTimeoutMs = (int) unit.toMillis(timeout);
            return this;
        }

        @NonNull
        public HttpClient build() {
            return new HttpClient(this);
        }
    }

    /**
     * One request. cancel() may come from any thread: it disconnects, which aborts a blocked
     * execute() with an IOException.
     */
    private final class HttpCall implements Call {
        private final Request request;
        private volatile HttpURLConnection connection;
        private volatile boolean canceled;

        HttpCall(Request request) {
            this.request = request;
        }

        @NonNull
        @Override
        public Response execute() throws IOException {
            if (isShutdown) {
                throw new IOException("HttpClient is shut down");
            }
            HttpURLConnection c = (HttpURLConnection) new URL(request.uri().toString()).openConnection();
            // Published before the canceled check: a cancel() after this point sees the connection
            // and disconnects it, and one before it sets the flag the check reads.
            connection = c;
            activeCalls.add(this);
            try {
                if (canceled) {
                    throw new IOException("Canceled");
                }
                c.setConnectTimeout(connectTimeoutMs);
                c.setReadTimeout(readTimeoutMs);
                c.setRequestMethod(request.method());
                // Properties are set before the body is written, because HttpURLConnection rejects
                // them once connected.
                for (Map.Entry<String, String> header : request.headers().values.entrySet()) {
                    c.setRequestProperty(header.getKey(), header.getValue());
                }
                Request.BodyWriter body = request.body();
                if (body != null) {
                    c.setDoOutput(true);
                    try (OutputStream os = c.getOutputStream()) {
                        body.writeTo(os);
                    }
                }
                // On success the connection stays open for the Response; closing the Response
                // disconnects it.
                return new Response(c, c.getResponseCode());
            } catch (IOException | RuntimeException e) {
                // Any failure disconnects here. RuntimeException is caught too, so a rejected
                // method or header also releases the connection.
                c.disconnect();
                // A failure caused by cancel() becomes IOException("Canceled") with the original
                // as its cause.
                if (canceled) {
                    throw new IOException("Canceled", e);
                }
                throw e;
            } finally {
                // Also removed on success, so shutdown() no longer cancels a call whose Response
                // was returned.
                activeCalls.remove(this);
            }
        }

        @Override
        public void cancel() {
            // The flag is set first so execute() sees it even when no connection exists yet.
            canceled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
