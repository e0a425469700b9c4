package com.belrivia.atom.sdk.network;

import static com.belrivia.atom.sdk.AtomTestSupport.app;
import static com.belrivia.atom.sdk.AtomTestSupport.serve;
import static com.belrivia.atom.sdk.AtomTestSupport.startAndWait;
import static com.belrivia.atom.sdk.AtomTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrivia.atom.sdk.Atom;
import com.belrivia.atom.sdk.AtomException;
import com.belrivia.atom.sdk.AtomRuntime;
import com.belrivia.atom.sdk.AtomTestSupport;
import com.belrivia.atom.sdk.models.AtomAdParameters;
import com.belrivia.atom.sdk.models.config.ConfigCohort;
import com.belrivia.atom.sdk.models.config.ConfigRequest;
import com.belrivia.atom.sdk.models.config.Configuration;
import com.belrivia.atom.sdk.network.http.HttpClient;
import com.belrivia.atom.sdk.network.remotesource.AtomRemoteSource;
import com.belrivia.atom.sdk.network.repository.AtomRepository;
import com.belrivia.atom.server.AtomServerStandIn;
import com.belrivia.atom.server.AtomServerStandIn.RecordedRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Configuration fetch, startup data, impressions and failed answers, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    private AtomServerStandIn server;
    private boolean started;

    @Before
    public void setUp() {
        AtomTestSupport.setCountry("us");
        AtomTestSupport.resetDatabase(); // a helper left by an earlier test points at its own app folder
    }

    @After
    public void tearDown() {
        // Only tests that started Atom stop it.
        if (started) {
            AtomTestSupport.stopAndWait();
        }
        if (server != null) {
            server.stop();
        }
        // Cleared so a later test does not fetch from this stopped server.
        Atom.setTestURL(null);
    }

    @Test
    public void configurationIsFetchedAndParsedIntoCohortsOfEachKind() throws Exception {
        server = serve(resource("/config-basic.json"));

        // The cast throws ClassCastException if the fetch failed instead.
        Configuration config = (Configuration) loadConfiguration();

        List<ConfigCohort> cohorts = config.cohorts();
        assertEquals(5, cohorts.size());
        assertTrue(cohorts.get(0).isSignal());
        assertTrue(cohorts.get(1).isML());
        assertEquals(List.of(1), cohorts.get(1).mlModel().featureUUIDs());
        assertTrue(cohorts.get(2).isEvent());
        assertNotNull(cohorts.get(3).historyMatch());
        assertEquals("age_16_24", cohorts.get(4).appsBasedClassification().identifier());
        assertEquals(1, config.featureVectors().size());
        RecordedRequest request = server.requests().get(0);
        assertEquals("/config", request.path);
        // The query parameters follow the builder values key, 0 and ssid, in this order.
        assertTrue(request.query, request.query.startsWith("apikey=key&date=0&ssid=ssid"));
    }

    @Test
    public void shouldStartFalseStopsTheSdk() throws Exception {
        server = serve("{\"shouldStart\":false}");

        assertEquals(Boolean.FALSE, startAndWait("test-key"));
        assertEquals(AtomRuntime.State.STOPPED, AtomRuntime.getState());
    }

    @Test
    public void startupHistoryIsPostedAndAveragesAreStored() throws Exception {
        server = serve("{\"shouldStart\":true,\"sendHistoryOnStart\":true,"
                + "\"cohorts\":[{\"id\":7,\"name\":\"everyone\",\"history\":{}}]}");
        // A first run writes a user_sessions row (time_avg and count_avg start at 100).
        started = true;
        assertEquals(Boolean.TRUE, startAndWait("test-key"));
        assertTrue(waitFor(() -> AtomTestSupport.rowCount("user_sessions") > 0));
        // Stop shuts the HTTP client down and cancels a startup POST still on its way.
        assertTrue(waitFor(() -> startRequests().size() == 1));
        // Waiting for the first POST keeps it from being cancelled, so the second start makes the
        // second request.
        assertEquals(Boolean.TRUE, AtomTestSupport.stopAndWait());

        // The second start posts the session that the first run recorded.
        assertEquals(Boolean.TRUE, startAndWait("test-key"));

        assertTrue(waitFor(() -> startRequests().size() == 2));
        RecordedRequest second = startRequests().get(1);
        String body = new String(second.body, StandardCharsets.UTF_8);
        assertTrue(second.query, second.query.startsWith("apikey=test-key&ssid="));
        // Cohort 7, with history {}, is reported.
        assertTrue(body, body.contains("\"cohorts\":[7]"));
        // One posted session: the stand-in answers its count as the count average, and the row
        // (count_avg 100 when written) takes it and is marked synced.
        Matcher posted = Pattern.compile("\"sessions\":\\[\\{\"count\":(\\d+)").matcher(body);
        assertTrue(body, posted.find());
        // parseDouble matches how sessionAverage prints the REAL column: a count of 1 is expected
        // as "1.0/1".
        String expected = Double.parseDouble(posted.group(1)) + "/1";
        assertTrue(waitFor(() -> expected.equals(sessionAverage())));
    }

    @Test
    public void impressionReachesTheServer() throws Exception {
        server = serve("{}");
        // Atom is never started here, so the shared client is set directly.
        Atom.sharedHttpClient = HttpClient.builder().build();

        Atom.impressionFired(new AtomAdParameters("creative-9", List.of(),
                List.of("https://impression.example/1"), List.of("https://click.example/1")));

        assertTrue(waitFor(() -> server.requests().stream().anyMatch(r -> r.path.equals("/impressions"))));
        // Without a start, the impression is the only request, so it comes first.
        RecordedRequest impression = server.requests().get(0);
        assertEquals("POST", impression.method);
        assertTrue(new String(impression.body, StandardCharsets.UTF_8).contains("\"creativeID\":\"creative-9\""));
        // The success log follows the server's answer, hence another wait.
        assertTrue(waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log ->
                log.msg.equals("sendImpressionsData Impressions event data sent successfully"))));
    }

    @Test
    public void errorStatusOrUnparseableAnswerFailsTheFetch() throws Exception {
        // A 503 whose body is a valid configuration is still a failure.
        String config = resource("/config-basic.json");
        // Port 0 takes any free port.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            byte[] bytes = config.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(503, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        failing.start();
        try {
            Atom.setTestURL("http://127.0.0.1:" + failing.getAddress().getPort() + "/config");
            assertTrue(loadConfiguration() instanceof AtomException);
        } finally {
            failing.stop(0);
        }

        // Truncated JSON.
        server = serve("{\"shouldStart\": tru");
        assertTrue(loadConfiguration() instanceof AtomException);
        // The request was made, so the failure comes from parsing, not from connecting.
        assertFalse(server.requests().isEmpty());
    }

    /** AtomRepository.loadConfiguration as Atom calls it; the Configuration or the AtomException. */
    private static Object loadConfiguration() {
        // A new client and repository on every call.
        AtomRepository repository = new AtomRepository(new AtomRemoteSource(HttpClient.builder().build()));
        AtomicReference<Object> result = new AtomicReference<>();
        repository.loadConfiguration(ConfigRequest.builder().setApiKey("key").setSsid("ssid").setDate("0"),
                new AtomRepository.AtomRepositoryListener() {
                    @Override
                    public void onConfigurationFetched(Configuration configuration) {
                        result.set(configuration);
                    }

                    @Override
                    public void onConfigurationFetchFailed(AtomException e) {
                        result.set(e);
                    }
                });
        // waitFor's result is ignored, so a timeout returns null.
        waitFor(() -> result.get() != null);
        return result.get();
    }

    private List<RecordedRequest> startRequests() {
        return server.requests().stream().filter(r -> r.path.equals("/start")).toList();
    }

    /** "count_avg/synced" of the first user_sessions row. */
    private static String sessionAverage() {
        // Reads through a separate read-only connection to the SDK's database file.
        String path = app().getDatabasePath("atom_sdk.db").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT count_avg, synced FROM user_sessions", null)) {
            // Doubles print with a decimal point, so 100 reads as "100.0".
            return cursor.moveToFirst() ? cursor.getDouble(0) + "/" + cursor.getInt(1) : null;
        } catch (RuntimeException e) {
            return null; // not made yet, or busy
        }
    }

    private static String resource(String name) throws Exception {
        try (InputStream in = NetworkJobsTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
