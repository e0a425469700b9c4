/*
 * Builds and sends the SDK's HTTP requests through one shared HttpClient: a configuration GET, a
 * startup POST, an impressions POST and a general-purpose raw fetch. The configuration and startup
 * paths build a Request, then hand it to a get…FromServer method that cancels any call still held
 * in currentCall, stores the new call there and turns a 2xx JSON body into a model object, or null
 * on any failure. The impressions POST runs synchronously without touching currentCall. fetchRaw
 * runs on a background thread, never throws to its caller and reports every outcome through a
 * callback as a RawResponse.
 */
package com.belrivia.atom.sdk.network.remotesource;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrivia.atom.sdk.Atom;
import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.models.AtomAdParameters;
import com.belrivia.atom.sdk.models.RawResponse;
import com.belrivia.atom.sdk.models.config.ConfigCohort;
import com.belrivia.atom.sdk.models.config.ConfigRequest;
import com.belrivia.atom.sdk.models.config.Configuration;
import com.belrivia.atom.sdk.models.config.ConfigurationParser;
import com.belrivia.atom.sdk.models.start.StartupRequestData;
import com.belrivia.atom.sdk.network.Call;
import com.belrivia.atom.sdk.network.RemoteApiConstants;
import com.belrivia.atom.sdk.network.http.Headers;
import com.belrivia.atom.sdk.network.http.HttpClient;
import com.belrivia.atom.sdk.network.http.Request;
import com.belrivia.atom.sdk.network.http.Response;
import com.belrivia.atom.sdk.response.HistoryResponse;
import com.belrivia.atom.sdk.utils.JsonUtils;
import com.belrivia.atom.sdk.utils.Threads;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtomRemoteSource {

    /**
     * Query-parameter names. All of them are used by buildAtomConfigurationRequest; only
     * KEY_API_KEY and KEY_SSID are also used for the startup request.
     */
    public static final String KEY_API_KEY = "apikey";
    public static final String KEY_DATE = "date";
    public static final String KEY_SSID = "ssid";
    public static final String KEY_GAID = "gaid";
    public static final String KEY_OS = "os";
    public static final String KEY_TCF = "tcf";
    public static final String KEY_CCPA = "ccpa";

    private static final String PARAM_OS_VALUE_ANDROID = "android";


    @NonNull
    public final HttpClient httpClient;

    /**
     * Volatile so that cancelCurrentCall, which is not synchronized, sees the call another thread
     * is blocked on. Only the two get…FromServer methods set it, and it is cleared once a response
     * arrives or the call is cancelled.
     */
    @Nullable
    public volatile Call currentCall;

    public AtomRemoteSource(@NonNull HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Load configuration based on {@link ConfigRequest.Builder} parameters
     * SDK fetches the config based on query parameters appended to request url
     *
     * @param configRequestBuilder build configuration with this object
     * @return {@link Configuration}
     */
    public synchronized Configuration loadConfiguration(ConfigRequest.Builder configRequestBuilder) throws IOException {
        // The builder is turned into an immutable ConfigRequest here, so each load uses the
        // parameters as they stand at call time.
        Request atomConfigurationRequest = buildAtomConfigurationRequest(configRequestBuilder.build());
        return getConfigResponseFromServer(atomConfigurationRequest);
    }

    /**
     * A non-empty Atom.getTestURL() takes precedence; otherwise the fixed production URL is used.
     * With empty gaid, TC and CCPA strings, the result is base?apikey=K&date=D&ssid=S&os=android,
     * in that order.
     */
    public Request buildAtomConfigurationRequest(ConfigRequest configRequest) {
        String urlString;
        if (!TextUtils.isEmpty(Atom.getTestURL())) {
            // A test URL, if set, replaces the production configuration endpoint
            urlString = Atom.getTestURL();
            AtomLogger.infoLog(AtomRemoteSource.class.getSimpleName(), "Accepting test URL: " + urlString);
        } else {
            urlString = "https://configuration.sdk-service.example/api/v3.8.0/atom/config/";
            AtomLogger.infoLog(AtomRemoteSource.class.getSimpleName(), "Accepting prod URL: " + urlString);
        }

        Request request = Request.get(urlString);
        Uri.Builder uriBuilder = request.uri().buildUpon();

        uriBuilder.appendQueryParameter(KEY_API_KEY, configRequest.apiKey());
        uriBuilder.appendQueryParameter(KEY_DATE, configRequest.date());
        uriBuilder.appendQueryParameter(KEY_SSID, configRequest.ssid());

        // Optional values are appended only when non-empty, so an empty string never shows up as a
        // blank parameter such as gaid=.
        if (configRequest.gaid() != null && !configRequest.gaid().isEmpty()) {
            uriBuilder.appendQueryParameter(KEY_GAID, configRequest.gaid());
        }

        if (configRequest.tcString() != null && !configRequest.tcString().isEmpty()) {
            uriBuilder.appendQueryParameter(KEY_TCF, configRequest.tcString());
        }

        if (configRequest.ccpaString() != null && !configRequest.ccpaString().isEmpty()) {
            uriBuilder.appendQueryParameter(KEY_CCPA, configRequest.ccpaString());
        }

        // always report the Android platform
        uriBuilder.appendQueryParameter(KEY_OS, PARAM_OS_VALUE_ANDROID);

        // Rebuilding from the original request keeps its GET method and headers and swaps in only
        // the URI carrying the query string.
        return request.buildUpon()
                .uri(uriBuilder.build())
                .build();
    }

    /**
     * A JSONException while serialising the startup data reaches the caller. Network, status and
     * parse failures come back as a null result instead.
     */
    public synchronized HistoryResponse sendStartupData(StartupRequestData startupRequestData) throws JSONException {
        Request startupRequest = buildStartupDataRequest(startupRequestData);
        return getStartUpResponseFromServer(startupRequest);
    }

    public Request buildStartupDataRequest(StartupRequestData startupRequestData) throws JSONException {
        // The body is the JSON of sessionStartup() only; apiKey and sSID travel as query
        // parameters below. getBytes() with no argument uses the platform default charset, whereas
        // sendImpressionsData names UTF-8 explicitly.
        String appStartDataJsonString = startupRequestData.sessionStartup().toJson().toString();
        String urlString = RemoteApiConstants.withTestHost("https://analytics.sdk-service.example/start");

        Request request = Request.post(urlString, appStartDataJsonString.getBytes());
        Uri.Builder uriBuilder = request.uri().buildUpon();
        uriBuilder.appendQueryParameter(KEY_API_KEY, startupRequestData.apiKey());
        uriBuilder.appendQueryParameter(KEY_SSID, startupRequestData.sSID());

        Headers.Builder headerBuilder = request.headers().buildUpon();
        addHeaders(headerBuilder);

        return request.buildUpon()
                .uri(uriBuilder.build())
                .headers(headerBuilder.build())
                .build();
    }

    /**
     * Posts the ad parameters as JSON to the impressions path on the configuration host.
     *
     * @return true only for 204 No Content.
     */
    public boolean sendImpressionsData(AtomAdParameters adParameters) throws JSONException, IOException {
        // A null cohort list yields an empty array, so the "cohorts" key is always present. Two
        // cohorts give an array of two objects, each holding the four RemoteApiConstants keys.
        JSONArray cohorts = new JSONArray();
        if (adParameters.getCohorts() != null) {
            for (ConfigCohort cohort : adParameters.getCohorts()) {
                cohorts.put(new JSONObject()
                        .put(RemoteApiConstants.COHORT_ID, cohort.id())
                        .put(RemoteApiConstants.ENTITY_NAME, cohort.name())
                        .put(RemoteApiConstants.COHORT_THRESHOLD, cohort.threshold())
                        .put(RemoteApiConstants.COHORT_TTL, cohort.cohortTtl()));
            }
        }
        // Null URL lists likewise become empty arrays, so the JSON always holds all four keys.
        JSONObject json = new JSONObject()
                .put("creativeID", adParameters.getCreativeID())
                .put("cohorts", cohorts)
                .put("impressionUrls", adParameters.getImpressionUrls() != null ? new JSONArray(adParameters.getImpressionUrls()) : new JSONArray())
                .put("clickUrls", adParameters.getClickUrls() != null ? new JSONArray(adParameters.getClickUrls()) : new JSONArray());

        String urlString = RemoteApiConstants.withTestHost(
                "https://configuration.sdk-service.example/" + RemoteApiConstants.IMPRESSION_API);
        Request request = Request.post(urlString, json.toString().getBytes(StandardCharsets.UTF_8));
        Headers.Builder headerBuilder = request.headers().buildUpon();
        addHeaders(headerBuilder);
        // This call is never stored in currentCall, so cancelCurrentCall cannot stop it and it
        // does not cancel a pending config or startup call. The response is closed by
        // try-with-resources. A 200 with a body returns false; only exactly 204 returns true.
        // IOException from execute reaches the caller.
        try (Response response = httpClient.newCall(request.buildUpon().headers(headerBuilder.build()).build()).execute()) {
            return response.responseCode() == 204;
        }
    }

    /**
     * Returns at once. The request runs on the background thread, and the callback is invoked on
     * that same thread, at most once.
     */
    public void fetchRaw(
            String url,
            String method,
            @Nullable String headersJson,
            @Nullable String body,
            int timeoutMs,
            AtomConsumer<RawResponse> callback
    ) {
        Threads.runOnBackgroundThread(() -> {
            // A code of 0 with a non-null error means no response was received. A real HTTP status
            // leaves error null, even for 4xx or 5xx codes, unless its body could not be read.
            int code = 0;
            String message = "";
            String responseBody = "";
            String error = null;

            HttpClient clientForCall = httpClient;
            try {
                // A positive timeoutMs gives a one-off client with both connect and read timeouts
                // set to that value; zero or a negative value keeps the shared client's settings.
                // If building the one-off client fails, the shared client is used.
                if (timeoutMs > 0) {
                    clientForCall = httpClient.buildUpon()
                            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                            .build();
                }
            } catch (Throwable t) {
                AtomLogger.errorLog(AtomRemoteSource.class.getSimpleName(), "fetchRaw: unable to build timeout-specific HttpClient: " + t.getMessage());
            }

            try {
                Request.Builder reqBuilder = Request.builder().uri(Uri.parse(url));

                // Default to GET when no method is given
                reqBuilder.method(method == null ? "GET" : method.toUpperCase());

                //attach parsed headers if provided
                Headers.Builder hb = Headers.builder();
                // Each JSON property becomes one header, with non-string values converted by
                // optString, e.g. {"X-Count":3} gives X-Count: 3. If the string is not valid JSON,
                // the error is logged and the request carries an empty header set.
                if (headersJson != null && !headersJson.isEmpty()) {
                    try {
                        org.json.JSONObject headerObj = new org.json.JSONObject(headersJson);
                        java.util.Iterator<String> keys = headerObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            hb.put(key, headerObj.optString(key, ""));
                        }
                    } catch (Throwable t) {
                        AtomLogger.errorLog(AtomRemoteSource.class.getSimpleName(), "fetchRaw: headers parse failed: " + t.getMessage());
                    }
                    reqBuilder.headers(hb.build());
                }

                // If the method typically carries a body (POST/PUT/PATCH), set it.
                if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method) || "PATCH".equalsIgnoreCase(method)) {
                    // A null body is sent as zero bytes, so these methods always write a body.
                    final byte[] bodyBytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
                    // The writer closes the stream itself. An IOException is logged and rethrown,
                    // so the call fails and is handled by the catch around execute.
                    reqBuilder.body(os -> {
                        try {
                            os.write(bodyBytes);
                            os.close();
                        } catch (java.io.IOException e) {
                            AtomLogger.errorLog(AtomRemoteSource.class.getSimpleName(), "fetchRaw: request body write failed: " + e.getMessage());
                            throw e;
                        }
                    });
                }

                Request request = reqBuilder.build();
                // Not stored in currentCall, so raw fetches cannot be cancelled through
                // cancelCurrentCall.
                Call call = clientForCall.newCall(request);

                try (Response response = call.execute()) {
                    // The status is recorded before the body is read, so a body-read failure still
                    // reports the real code alongside an error.
                    code = response.responseCode();
                    try {
                        Response.ResponseBody rb = response.body();
                        if (rb != null) {
                            InputStream source = rb.source();
                            // The \A delimiter makes Scanner return the whole stream as one token.
                            // An empty stream has no token and yields "".
                            try (Scanner s = new Scanner(source, "UTF-8").useDelimiter("\\A")) {
                                responseBody = s.hasNext() ? s.next() : "";
                            } catch (Throwable t) {
                                AtomLogger.errorLog(AtomRemoteSource.class.getSimpleName(), "fetchRaw: failed to read response body: " + t.getMessage());
                                responseBody = "";
                                error = t.getMessage();
                            }
                        } else {
                            responseBody = "";
                        }
                    } catch (Throwable t) {
                        AtomLogger.errorLog(AtomRemoteSource.class.getSimpleName(), "fetchRaw: response body error: " + t.getMessage());
                        error = t.getMessage();
                    }
                } catch (Exception e) {
                    AtomLogger.errorLog(AtomRemoteSource.class.getSimpleName(), "fetchRaw: call execution failed: " + e.getMessage());
                    error = e.getMessage();
                }
            } catch (Throwable t) {
                AtomLogger.errorLog(AtomRemoteSource.class.getSimpleName(), "fetchRaw unexpected error: " + t.getMessage());
                error = t.getMessage();
            }

            // With a null callback the result is dropped. A callback that throws is only logged,
            // so its failure never reaches the caller.
            if (callback != null) {
                try {
                    callback.accept(new RawResponse(code, message, responseBody, error));
                } catch (Throwable t) {
                    AtomLogger.errorLog(AtomRemoteSource.class.getSimpleName(), "fetchRaw callback error: " + t.getMessage());
                }
            }
        });
    }

    public void cancelCurrentCall() {
        // Reading the volatile field once means the null check and cancel() act on the same call
        // even if another thread replaces it in between.
        Call call = currentCall;
        if (call != null) {
            call.cancel();
            currentCall = null;
        }
    }

    /**
     * Returns null for a non-2xx status, an unparseable body, a cancelled call or any other
     * exception; none of these throw. Integer division groups statuses by their first digit: 204 /
     * 100 = 2 is accepted, while 301 / 100 = 3 is rejected.
     */
    public final Configuration getConfigResponseFromServer(Request request) {
        Configuration configuration = null;
        cancelCurrentCall();
        // The call is stored before execute blocks, so another thread can cancel it through
        // cancelCurrentCall while it waits.
        Call call = currentCall = httpClient.newCall(request);

        try (Response response = call.execute()) {
            // завершили — очищаем ссылку на текущий call
            currentCall = null;

            // A non-2xx answer is a failed load, whatever its body.
            if (response.responseCode() / 100 != 2) {
                AtomLogger.errorLog(AtomRemoteSource.class.getSimpleName(),
                        "Error response when loading configuration (" + response.responseCode() + ")");
                return null;
            }

            // собираем JSON из body и парсим
            String configJsonString = JsonUtils.getJsonFromBody(response);

            // A parser result of null is logged and returned as null, so callers must handle null
            // both here and for HTTP errors.
            configuration = ConfigurationParser.parse(configJsonString);
            if (configuration == null) {
                AtomLogger.errorLog(AtomRemoteSource.class.getSimpleName(),
                        "Empty config response when loading configuration (" + response.responseCode() + ")");
            }

        } catch (Exception e) {
            AtomLogger.errorLog(AtomRemoteSource.class.getSimpleName(),
                    "Error occurred when loading configuration. Error: " + e.getMessage());
        }
        return configuration;
    }

    /**
     * Adds JSON content-type and accept headers to the given builder in place. The startup and
     * impressions requests use it; raw fetches set only caller-supplied headers.
     */
    public final void addHeaders(Headers.Builder headerBuilder) {
        headerBuilder.put("Content-Type", "application/json");
        headerBuilder.put("Accept-Encoding", "gzip, deflate, br");
        headerBuilder.put("Content-Type", "application/json");
        headerBuilder.put("Accept", "*/*");
    }

    /**
     * Follows the same cancel-then-track pattern as getConfigResponseFromServer. The body must be
     * a JSON object: a 200 whose body is "[]" makes the JSONObject constructor throw, and the
     * method returns null.
     */
    public final HistoryResponse getStartUpResponseFromServer(Request request) {
        HistoryResponse startupResponse = null;
        cancelCurrentCall();
        Call call = currentCall = httpClient.newCall(request);

        try (Response response = call.execute()) {
            currentCall = null;

            if (response.responseCode() / 100 != 2) {
                AtomLogger.errorLog(AtomRemoteSource.class.getSimpleName(),
                        "Error response for startup (" + response.responseCode() + ")");
                return null;
            }

            String responseString = JsonUtils.getJsonFromBody(response);
            startupResponse = new HistoryResponse(new JSONObject(responseString));
        } catch (Exception e) {
            AtomLogger.errorLog(AtomRemoteSource.class.getSimpleName(), "Error sending startup data. Error: " + e.getMessage());
        }
        return startupResponse;
    }
}
