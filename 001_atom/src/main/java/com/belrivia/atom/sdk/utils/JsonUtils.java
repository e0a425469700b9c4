package com.belrivia.atom.sdk.utils;

import com.belrivia.atom.sdk.network.http.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers only.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Reads the whole (already decoded) body as UTF-8; "" when there is no body.
     */
    public static String getJsonFromBody(Response response) throws IOException {
        Response.ResponseBody body = response.body();
        if (body == null) {
            return "";
        }
        // Closes the body's stream even when reading throws.
        try (InputStream in = body.source()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decodes once at the end, so a multi-byte character split across two 4096-byte reads
            // stays whole.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
