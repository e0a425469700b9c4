package com.belrivia.atom.sdk.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.javascriptengine.JavaScriptIsolate;

import com.belrivia.atom.sdk.Atom;
import com.belrivia.atom.server.AtomServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Server JS tasks: the configuration's script sends messages and records the answers Atom gives back. */
@RunWith(RobolectricTestRunner.class)
public class JsTasksTest {

    // Reply functions record into `answers`; a setJSData too large for one console line goes in chunks.
    private static final String SCRIPT = String.join("\n",
            "var answers = {};",
            "function send(type, payload) { console.log(JSON.stringify({type: type, payload: payload})); }",
            "function onTotalCohortsReceived(n) { answers.total = n; }",
            "function onGetCalculatedCohortsResult(n) { answers.calculated = n; }",
            "function onIsAtomDisabledResult(b) { answers.disabled = b; }",
            "function onSdkVersionReceived(v) { answers.version = v; }",
            "function onJavaDataReceived(k, v) { answers['data_' + k] = v; }",
            "function onJavaSQLResult(id, rows) { answers[id] = rows; }",
            "function onHttpResponseReceived(r) { answers.http = r; }",
            "send('getTotalCohorts'); send('getCalculatedCohorts'); send('isAtomDisabled'); send('getSDKVersion');",
            "var big = JSON.stringify({type: 'setJSData', payload: {key: 'big', value: 'x'.repeat(6000) + 'end'}});",
            "var n = Math.ceil(big.length / 1000);",
            "for (var i = 0; i < n; i++) console.log(JSON.stringify({type: 'chunked_msg', id: 'm1', index: i, total: n, chunk: big.substr(i * 1000, 1000)}));",
            "send('getJSData', {key: 'big'});",
            "send('executeSql', {query: \"SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = 'user_sessions'\", callbackId: 'sql1'});",
            "send('httpRequest', {url: '$URL$', method: 'GET', headers: {'X-Test': '1'}});");

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AtomServerStandIn server;
    private File config;

    @Before
    public void setUp() throws Exception {
        // The server is handed this file, and startWith writes each test's configuration into it
        // before Atom starts.
        config = tmp.newFile("config.json");
        server = new AtomServerStandIn(config, tmp.newFolder("files"));
        server.start();
        // Points Atom's configuration fetch at the local server.
        Atom.setTestURL(server.configUrl());
    }

    /** Serves a configuration with this script and starts Atom on it. */
    private void startWith(String script) throws Exception {
        // Without shouldStart true, Atom reports false and stops.
        Files.writeString(config.toPath(), new JSONObject().put("shouldStart", true).put("jsTaskScript", script).toString());
        AtomicReference<Boolean> started = new AtomicReference<>();
        // The reference stays null until Atom reports, which is what waitFor polls for.
        Atom.start(RuntimeEnvironment.getApplication(), "js-key", true, started::set);
        waitFor(() -> started.get() != null);
        assertEquals(true, started.get());
    }

    @After
    public void tearDown() {
        AtomicReference<Boolean> stopped = new AtomicReference<>();
        // Stop and wait for the answer before the server goes down, so the next test begins from a
        // stopped Atom.
        Atom.stop(stopped::set);
        waitFor(() -> stopped.get() != null);
        server.stop();
    }

    @Test
    public void scriptMessagesAreAnswered() throws Exception {
        // The http message fetches the configuration itself, so its body holds the "jsTaskScript"
        // key checked below.
        startWith(SCRIPT.replace("$URL$", server.baseUrl() + "/config"));
        AtomicReference<JSONObject> answers = new AtomicReference<>();
        waitFor(() -> {
            String json = read("JSON.stringify(answers)");
            // read gives "" while the isolate is absent or the evaluation fails, and that counts
            // as no answers yet.
            answers.set(new JSONObject(json.isEmpty() ? "{}" : json));
            // There are seven keys: total, calculated, disabled, version, data_big, sql1 and http.
            return answers.get().length() == 7;
        });
        JSONObject a = answers.get();
        assertEquals(0, a.getInt("total"));
        assertEquals(0, a.getInt("calculated"));
        assertEquals(false, a.getBoolean("disabled"));
        assertEquals(Atom.getSDKVersion(), a.getString("version"));
        // 6003 is 6000 x's plus "end", so the chunked setJSData was put back together whole before
        // being stored.
        assertEquals(6003, a.getString("data_big").length());
        assertTrue(a.getString("data_big").endsWith("end"));
        // sql1 counts sqlite_master rows, so 1 means the user_sessions table exists.
        assertEquals(1, a.getInt("sql1"));
        assertEquals("200", a.getJSONObject("http").getString("status"));
        assertTrue(a.getJSONObject("http").getString("body").contains("\"jsTaskScript\""));
        // Atom holds its JS manager only weakly; while the isolate is open it stays alive for later replies.
        System.gc();
        assertNotNull(Atom.getJsManager());
    }

    /** Counts reach the script as JS numbers when the default locale writes other digits. */
    @Test
    public void cohortCountsAreAnsweredUnderArabicDigits() throws Exception {
        Locale saved = Locale.getDefault();
        // The nu-arab extension makes the default locale write Arabic-Indic digits, so a count
        // formatted with it would not read as a JS number.
        Locale.setDefault(Locale.forLanguageTag("ar-u-nu-arab"));
        try {
            startWith("var answers = {};\n"
                    + "function onTotalCohortsReceived(n) { answers.total = n; }\n"
                    + "function onGetCalculatedCohortsResult(n) { answers.calculated = n; }\n"
                    + "console.log(JSON.stringify({type: 'getTotalCohorts'}));\n"
                    + "console.log(JSON.stringify({type: 'getCalculatedCohorts'}));");
            // Only numeric zeros give "0,0"; otherwise waitFor times out.
            waitFor(() -> "0,0".equals(read("answers.total + ',' + answers.calculated")));
        } finally {
            // This is restored in finally so later tests run under the saved default even when
            // this one fails.
            Locale.setDefault(saved);
        }
    }

    @Test
    public void periodicExecutionRerunsScriptAfterClampedDelay() throws Exception {
        // The script runs again in the same isolate, so runs keeps its value and counts
        // executions. Only the first run asks for the 3 s timer.
        startWith("var runs = (typeof runs === 'undefined' ? 0 : runs) + 1;\n"
                + "if (runs === 1) console.log(JSON.stringify({type: 'startJsPeriodicExecution', payload: {timer: 3}}));");
        waitFor(() -> "1".equals(read("runs")));
        // Run what is already queued so the periodic post is in place before the clock moves.
        shadowOf(Looper.getMainLooper()).idle();
        // A timer below 10 s is raised to 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // After 9 s the rerun has not happened yet.
        assertEquals("1", read("runs"));
        // The tenth second reaches the raised delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The rerun evaluates asynchronously, so poll for it.
        waitFor(() -> "2".equals(read("runs")));
    }

    /** Evaluates an expression in the script's own isolate ("" while it cannot yet). */
    private static String read(String expression) throws Exception {
        JavaScriptIsolate isolate = (JavaScriptIsolate) Atom.getJsManager().jsIsolate;
        try {
            // Each evaluation waits at most 2 s.
            return isolate == null ? "" : isolate.evaluateJavaScriptAsync(expression).get(2, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            return "";
        }
    }

    /** Runs the paused main looper until the condition holds (at most 15 s). */
    private static void waitFor(ThrowingCondition condition) {
        long end = System.currentTimeMillis() + 15_000;
        try {
            while (!condition.holds()) {
                // This is checked before idling, so a stuck condition fails with "timed out".
                assertTrue("timed out", System.currentTimeMillis() < end);
                // Under Robolectric, work posted to the main looper runs only when the test idles
                // it.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * This lets a condition call read, which throws checked exceptions.
     */
    private interface ThrowingCondition {
        boolean holds() throws Exception;
    }
}
