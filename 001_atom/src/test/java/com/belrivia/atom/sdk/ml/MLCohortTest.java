package com.belrivia.atom.sdk.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belrivia.atom.sdk.Atom;
import com.belrivia.atom.sdk.AtomTestSupport;
import com.belrivia.atom.sdk.database.AtomDB;
import com.belrivia.atom.sdk.ml.filemanager.MLModelFileManager;
import com.belrivia.atom.sdk.models.config.ConfigCohort;
import com.belrivia.atom.sdk.models.config.Configuration;
import com.belrivia.atom.sdk.models.config.ConfigurationParser;
import com.belrivia.atom.sdk.rules.matchers.MlModelMatcher;
import com.belrivia.atom.server.AtomServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tensorflow.lite.Interpreter;

import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/** ML cohorts through Atom.calculateCohorts: model download, cache, scoring, failure paths, runner. */
@RunWith(RobolectricTestRunner.class)
public class MLCohortTest {

    private Context context;
    private File served;
    private AtomServerStandIn server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The server serves from this folder, so a model written here as name.tflite is fetched at
        // /models/name.tflite.
        served = new File(context.getFilesDir(), "served");
        served.mkdirs();
        File config = new File(served, "config.json");
        Files.write(config.toPath(), "{}".getBytes());
        server = new AtomServerStandIn(config, served);
        server.start();
        AtomTestSupport.resetDatabase(); // a helper left by an earlier test points at its own app folder
        AtomDB.initialise(false, context, null);
        // A fresh runner per test, so no task queued by an earlier test runs first.
        Atom.mlSequentialModelRunner = new MLSequentialModelRunner();
    }

    @After
    public void tearDown() {
        AtomTestSupport.resetDatabase();
        server.stop();
    }

    /**
     * A feature statement writes (a=0.75, b=0.5); the served model gives 0.5*a + 0.25*b = 0.5, score
     * 50. The first run only starts the download; later runs score from the cache, with no new request.
     */
    @Test
    public void mlCohortScoresDownloadedModelAgainstThreshold() throws Exception {
        TestModels.writeLinearModel(new File(served, "score.tflite"), new float[]{0.5f, 0.25f}, 0f);
        String url = server.baseUrl() + "/models/score.tflite";
        // Feature 7 is the dependency both cohorts list. Its initial rate of 1 s matches the 1 s
        // idled below.
        JSONArray features = new JSONArray().put(new JSONObject().put("id", 7).put("name", "f")
                .put("statement", "CREATE TABLE IF NOT EXISTS ml_features (a REAL, b REAL); "
                        + "DELETE FROM ml_features; INSERT INTO ml_features (a, b) VALUES (0.75, 0.5)")
                .put("initialCalculationRateInSeconds", 1).put("cyclicCalculationRateInSeconds", 3600));
        // Threshold 45 sits below the score of 50, so this cohort matches; cohort 2 at 55 must
        // not.
        JSONObject above = mlCohort(1, 45, "score", url, "SELECT a, b FROM ml_features", 7);
        // The first run holds only cohort 1, so its empty result shows the model was not cached
        // yet.
        Configuration first = ConfigurationParser.parse(new JSONObject().put("features", features)
                .put("cohorts", new JSONArray().put(above)).toString());
        Configuration config = ConfigurationParser.parse(new JSONObject().put("features", features)
                .put("cohorts", new JSONArray().put(above)
                        .put(mlCohort(2, 55, "score", url, "SELECT a, b FROM ml_features", 7))).toString());

        AtomDB.executeFeatureVectorSQLsRemotely(config.featureVectors(), Atom.executedFeatures::add);
        assertTrue(waitFor(() -> {
            // The statement is posted to the main looper from a background thread, 1 s ahead.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // A one-element array lets the callback hand the row out of the lambda.
            Map<String, Object>[] row = new Map[1];
            AtomDB.executeSQLQuery("SELECT count(*) AS n FROM ml_features", r -> row[0] = r);
            // The statement deletes before it inserts, so repeated runs still leave exactly one
            // row.
            return row[0] != null && ((Number) row[0].get("n")).intValue() == 1;
        }));

        assertEquals(Collections.emptyList(), ids(calculate(first)));
        // Cached models are named name_version.tflite.
        File cached = new File(context.getCacheDir(), "model_cache/score_1.0.0.tflite");
        assertTrue(waitFor(cached::exists));

        assertEquals(Collections.singletonList(1), ids(calculate(config)));
        // A second run scores from the same cached file.
        assertEquals(Collections.singletonList(1), ids(calculate(config)));
        // There is one model request in all: the first run's download.
        assertEquals(1, server.requests().stream().filter(r -> r.path.startsWith("/models/")).count());
    }

    /** A missing model, a bad URL, an empty preprocessing query and an unloadable file all answer false. */
    @Test
    public void brokenMlCohortsAnswerFalseWithoutHanging() throws Exception {
        File cacheDir = new File(context.getCacheDir(), "model_cache");
        cacheDir.mkdirs();
        // A valid model with weight 1 and bias 1, paired below with an empty preprocessing query.
        TestModels.writeLinearModel(new File(cacheDir, "cached_1.0.0.tflite"), new float[]{1f}, 1f);
        // This is text instead of a model, so loading it fails.
        Files.write(new File(cacheDir, "broken_1.0.0.tflite").toPath(), "not a model".getBytes());
        Configuration config = ConfigurationParser.parse(new JSONObject()
                .put("cohorts", new JSONArray()
                        .put(mlCohort(1, 1, "missing", server.baseUrl() + "/models/missing.tflite", "SELECT 1 AS a"))
                        .put(mlCohort(2, 1, "badurl", "not a url", "SELECT 1 AS a"))
                        .put(mlCohort(3, 1, "cached", server.baseUrl() + "/models/cached.tflite", ""))
                        .put(mlCohort(4, 1, "broken", server.baseUrl() + "/models/broken.tflite", "SELECT 1 AS a")))
                .toString());

        // All four cohorts parse, so the empty result comes from scoring, not from the parser.
        assertEquals(4, config.cohorts().size());
        // Each cohort has threshold 1, and calculate fails after 10 s if any cohort never reports.
        assertEquals(Collections.emptyList(), ids(calculate(config)));
    }

    /** A version that is no dotted number list is found as it is; a new version replaces the cached one. */
    @Test
    public void modelCacheKeepsTheRequestedVersionOnly() throws Exception {
        File cacheDir = new File(context.getCacheDir(), "model_cache");
        cacheDir.mkdirs();
        File named = new File(cacheDir, "score_v2.tflite");
        File old = new File(cacheDir, "score_1.0.0.tflite");
        Files.write(named.toPath(), "v2".getBytes());
        Files.write(old.toPath(), "old".getBytes());
        TestModels.writeLinearModel(new File(served, "score.tflite"), new float[]{1f}, 0f);
        URL url = new URL(server.baseUrl() + "/models/score.tflite");

        // "v2" is matched by exact file name and needs no download.
        assertEquals(named.toURI().toURL(), MLModelFileManager.findModel(context, "score", "v2", url));
        // Looking up another version leaves the 1.0.0 file in place.
        assertTrue(old.exists());

        // 1.1.0 is not cached, so this starts a download.
        MLModelFileManager.findModel(context, "score", "1.1.0", url);
        assertTrue(waitFor(() -> new File(cacheDir, "score_1.1.0.tflite").exists()));
        // Once the new version is saved, the older cached version is gone.
        assertFalse(old.exists());
        // Only the 1.1.0 download reached the server.
        assertEquals(1, server.requests().stream().filter(r -> r.path.startsWith("/models/")).count());
    }

    /** A multi-output run that throws scores 0, not the 50 that its unfilled [1,2] logits would give. */
    @Test
    public void failedMultiOutputRunScoresZero() throws Exception {
        MLInterpreterWrapper wrapper = new MLInterpreterWrapper() {
            @Override
            public TensorWrapper getOutputTensor(int i) {
                return new TensorWrapper(new int[]{1, 2}, "FLOAT32");
            }
        };
        // No interpreter instance was built, so the call throws.
        wrapper.runForMultipleInputsOutputsMethod = Interpreter.class.getMethod("runForMultipleInputsOutputs", Object[].class, Map.class);
        MlModelMatcher matcher = MlModelMatcher.builder().setName("m").setVersion("1").setUrl(server.baseUrl())
                .setPreprocessing("").setFeatureUUIDs(List.of()).setCalculationIntervalInSeconds(0).build();
        List<Float> scores = new CopyOnWriteArrayList<>();
        matcher.runMultiOutputModel(ByteBuffer.allocate(4), scores::add, wrapper, "m", 2);
        // Exactly one score is reported, and it is 0.
        assertEquals(List.of(0f), scores);
    }

    /** findModel finds the file that downloadModel saved under the same name and version. */
    @Test
    public void managerFindsTheModelItDownloaded() throws Exception {
        TestModels.writeLinearModel(new File(served, "found.tflite"), new float[]{1f}, 0f);
        CompletableFuture<File> downloaded = new CompletableFuture<>();
        MLManager.getInstance().downloadModel(context, server.baseUrl() + "/models/found.tflite", "found", "2.0.0",
                new MLManager.DownloadCallback() {
                    @Override public void onSuccess(File model) { downloaded.complete(model); }
                    @Override public void onFailure(Exception e) { downloaded.completeExceptionally(e); }
                });
        CompletableFuture<MLManager.Result<File>> found = new CompletableFuture<>();
        MLManager.getInstance().findModel(context, "found", "2.0.0", found::complete);
        // Both waits are capped at 10 s, and the found File must equal the one the download
        // reported.
        assertEquals(downloaded.get(10, TimeUnit.SECONDS), found.get(10, TimeUnit.SECONDS).getData());
    }

    @Test
    public void runnerRunsTasksOneAtATimeInOrderOffTheCallersThread() throws Exception {
        MLSequentialModelRunner runner = new MLSequentialModelRunner();
        List<Integer> order = new CopyOnWriteArrayList<>();
        AtomicInteger running = new AtomicInteger();
        AtomicInteger overlaps = new AtomicInteger();
        Thread caller = Thread.currentThread();
        for (int i = 0; i < 3; i++) {
            int id = i;
            // Each task ends by calling runner.next(10), which hands over to the following task.
            runner.add(null, () -> {
                // It counts as an overlap when two tasks run at once or a task runs on the test
                // thread.
                if (running.incrementAndGet() > 1 || Thread.currentThread() == caller) overlaps.incrementAndGet();
                // 30 ms of work leaves room for a second task to start, if the runner allowed it.
                sleep(30);
                order.add(id);
                running.decrementAndGet();
                runner.next(10);
            });
        }
        assertTrue(waitFor(() -> order.size() == 3));
        assertEquals(List.of(0, 1, 2), order);
        assertEquals(0, overlaps.get());
    }

    private static JSONObject mlCohort(int id, float threshold, String model, String url, String preprocessing,
                                       int... features) throws Exception {
        JSONArray dependencies = new JSONArray();
        for (int feature : features) dependencies.put(feature);
        return new JSONObject().put("id", id).put("name", "ml" + id).put("threshold", threshold)
                .put("ml_model", new JSONObject().put("name", model).put("version", "1.0.0").put("url", url)
                        .put("preprocessing", preprocessing).put("calculationIntervalInSeconds", 0)
                        .put("feature_dependencies", dependencies));
    }

    /** Atom.calculateCohorts on another thread; fails instead of hanging when a cohort never reports. */
    private List<ConfigCohort> calculate(Configuration config) throws Exception {
        return CompletableFuture.supplyAsync(() -> Atom.calculateCohorts(config, null, context))
                .get(10, TimeUnit.SECONDS);
    }

    private static List<Integer> ids(List<ConfigCohort> cohorts) {
        // Sorted, so the order in which cohorts report does not matter.
        return cohorts.stream().map(ConfigCohort::getId).sorted().collect(Collectors.toList());
    }

    /**
     * Returns false after 10 s instead of failing, so callers assert on the result.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            sleep(20);
        }
        return false;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }
}
