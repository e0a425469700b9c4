package com.belrivia.atom.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.belrivia.atom.sdk.Atom;
import com.belrivia.atom.sdk.AtomTestSupport;
import com.belrivia.atom.sdk.ml.TestModels;
import com.belrivia.atom.sdk.models.AtomAdParameters;
import com.belrivia.atom.sdk.models.config.ConfigCohort;
import com.belrivia.atom.server.AtomServerStandIn;
import com.belrivia.atom.server.AtomServerStandIn.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The example: a host app's part against the server stand-in, on Robolectric. It prints what the
 * SDK answers and what the server received, and asserts nothing. Run: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class AtomExample {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();

        // The server: example/atom-config.json with the stand-in's address filled in, and the model.
        File served = new File(app.getFilesDir(), "served");
        served.mkdirs();
        TestModels.writeLinearModel(new File(served, "example.tflite"), new float[]{0.5f, 0.25f}, 0f);
        File config = new File(served, "atom-config.json");
        AtomServerStandIn server = new AtomServerStandIn(config, served);
        server.start();
        // The template is filled in only after start, since the port, and with it baseUrl, exists
        // only once the server is bound. The path is relative, so the run has to start in the
        // project root.
        String template = Files.readString(new File("example/atom-config.json").toPath());
        Files.writeString(config.toPath(), template.replace("${BASE_URL}", server.baseUrl()));

        // The simulated device has three apps installed that the age_16_24 table lists.
        for (String name : new String[]{"com.instagram.android", "com.zhiliaoapp.musically", "com.snapchat.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            // The packages are installed before Atom.start so that they are on the simulated
            // device when the SDK starts.
            shadowOf(app.getPackageManager()).installPackage(info);
        }

        // The host app's part: a consent tool's strings, then start.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("IABUSPrivacy_String", "1YNN")
                .putString("IABTCF_TCString", AtomTestSupport.tcString(512, 1, 3, 4, 7, 9, 10))
                .commit();
        Atom.setTestURL(server.configUrl());
        System.out.println("== Atom.start listener: " + start(app));

        // The app stays open: each step lets one usage tick (60 s of device time) pass.
        int ticks = runUntil(() -> names().size() == Atom.getTotalCohorts(), 5);
        System.out.println("getTotalCohorts():      " + Atom.getTotalCohorts());
        System.out.println("getCalculatedCohorts(): " + names() + " (after " + ticks + " usage tick(s) of 60 s)");
        System.out.println("getAtomHistoryStatusConfiguration(): sendHistoryOnStart="
                + Atom.getAtomHistoryStatusConfiguration().first + ", gestures="
                + Atom.getAtomHistoryStatusConfiguration().second);
        System.out.println("getAccelerometerGyroscopeData(): " + Atom.getAccelerometerGyroscopeData());
        System.out.println("JS task's data 'example': " + Atom.getJSData("example"));

        // An ad session with survey data (the JS task asked for its archive), then an impression.
        Atom.sendAdSessionData(Map.of("placement", "home", "SurveyData", "{\"q1\":\"yes\"}"));
        // No device time moves here, only up to 10 s of real time. String.valueOf turns a null
        // answer into "null", which fails the check.
        runUntil(() -> !server.uploads().isEmpty() && String.valueOf(Atom.getJSData("example")).startsWith("run 2"), 0);
        System.out.println("JS task's data after the ad session: " + Atom.getJSData("example"));
        Atom.impressionFired(new AtomAdParameters("creative-1", Atom.getCalculatedCohorts(),
                List.of("https://ads.example/impression/1"), List.of("https://ads.example/click/1")));
        runUntil(() -> count(server, "/impressions") == 1, 0);

        System.out.println("== Atom.stop listener: " + stop());

        // The app is opened again: the startup POST carries the first run's history, and the
        // database and table archives, due from the second start on, are uploaded.
        System.out.println("== Atom.start listener (second run): " + start(app));
        // The upload count of 3 is the first run's one upload plus the two archives of the second
        // start.
        runUntil(() -> count(server, "/start") == 2 && count(server, "/upload") == 3, 0);
        System.out.println("== Atom.stop listener (second run): " + stop());

        System.out.println("== The server stand-in received:");
        for (RecordedRequest request : server.requests()) {
            System.out.println("  " + request);
            if (request.path.equals("/start") || request.path.equals("/impressions")) {
                // Upload bodies are archives, so only these two paths are printed as text.
                System.out.println("    " + new String(request.body, StandardCharsets.UTF_8));
            }
        }
        server.stop();
    }

    private static Boolean start(Context app) throws InterruptedException {
        AtomicReference<Boolean> started = new AtomicReference<>();
        Atom.start(app, "example-key", false, started::set);
        // If the listener is not called within 10 s, this returns null.
        runUntil(() -> started.get() != null, 0);
        return started.get();
    }

    private static Boolean stop() throws InterruptedException {
        AtomicReference<Boolean> stopped = new AtomicReference<>();
        Atom.stop(stopped::set);
        runUntil(() -> stopped.get() != null, 0);
        return stopped.get();
    }

    private static long count(AtomServerStandIn server, String pathEnd) {
        // endsWith also counts /api/v1/atom/data/localdb/upload as "/upload".
        return server.requests().stream().filter(r -> r.path.endsWith(pathEnd)).count();
    }

    private static List<String> names() {
        List<ConfigCohort> cohorts = Atom.getCalculatedCohorts();
        // The list is sorted so that the printed order does not depend on the SDK's order.
        return cohorts == null ? List.of() : cohorts.stream().map(c -> c.getId() + " " + c.getName()).sorted().toList();
    }

    /**
     * Runs the main looper until the condition holds: up to 10 s of real time, and with ticks > 0
     * moving the device clock on by one usage tick (60 s) each second, at most that many times.
     * Answers the number of ticks moved.
     */
    private static int runUntil(BooleanSupplier condition, int ticks) throws InterruptedException {
        int moved = 0;
        // There are 200 steps of 50 ms, so 10 s. Every 20th step, about once a second, moves one
        // tick; with ticks 5 those are steps 20, 40, 60, 80 and 100.
        for (int i = 1; i <= 200 && !condition.getAsBoolean(); i++) {
            if (i % 20 == 0 && moved < ticks) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
                moved++;
            }
            // The test runs on the main thread, so tasks posted to the main looper run only when
            // it is idled here. The sleep gives the server and background threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return moved;
    }
}
