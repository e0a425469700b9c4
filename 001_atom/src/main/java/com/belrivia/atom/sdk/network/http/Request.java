package com.belrivia.atom.sdk.network.http;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An HTTP request: URI, method, headers and an optional body writer. Immutable; change it through
 * {@link #buildUpon()}.
 */
public final class Request {

    /**
     * Writes the request body to the connection's output stream.
     */
    @FunctionalInterface
    public interface BodyWriter {
        void writeTo(@NonNull OutputStream outputStream) throws IOException;
    }

    private final Uri uri;
    private final String method;
    private final Headers headers;
    @Nullable
    private final BodyWriter body;

    /**
     * Headers is unmodifiable, so the builder's instance is kept as is; the body writer is shared
     * too.
     */
    Request(Builder builder) {
        this.uri = builder.uri;
        this.method = builder.method;
        this.headers = builder.headers;
        this.body = builder.body;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public static Request get(@NonNull String url) {
        // Uri.parse accepts malformed text. The error appears only in execute(), when java.net.URL
        // is built.
        return builder().uri(Uri.parse(url)).build();
    }

    @NonNull
    public static Request post(@NonNull String url, @NonNull byte[] body) {
        // The array is captured, not copied: changing it before execute() changes what is sent.
        // The writer sends the same bytes each time, and no headers are set.
        return builder().uri(Uri.parse(url)).method("POST").body(os -> os.write(body)).build();
    }

    @NonNull
    public Uri uri() {
        return uri;
    }

    @NonNull
    public String method() {
        return method;
    }

    @NonNull
    public Headers headers() {
        return headers;
    }

    @Nullable
    public BodyWriter body() {
        return body;
    }

    @NonNull
    public Builder buildUpon() {
        // The copy shares the headers and body writer with this request.
        return builder().uri(uri).method(method).headers(headers).body(body);
    }

    public static final class Builder {
        private Uri uri;
        private String method = "GET";
        private Headers headers = Headers.builder().build();
        @Nullable
        private BodyWriter body;

        @NonNull
        public Builder uri(@NonNull Uri uri) {
            this.uri = uri;
            return this;
        }

        @NonNull
        public Builder method(@NonNull String method) {
            this.method = method;
            return this;
        }

        @NonNull
        public Builder headers(@NonNull Headers headers) {
            this.headers = headers;
            return this;
        }

        @NonNull
        public Builder body(@Nullable BodyWriter body) {
            this.body = body;
            return this;
        }

        @NonNull
        public Request build() {
            // Only uri is required; the method defaults to GET and the headers to empty.
            if (uri == null) {
                throw new IllegalStateException("uri == null");
            }
            return new Request(this);
        }
    }
}
