package com.belrivia.atom.sdk.rules.matchers;

import static com.belrivia.atom.sdk.AtomLogger.errorLog;
import static com.belrivia.atom.sdk.AtomLogger.infoLog;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.belrivia.atom.sdk.database.AtomDB;
import com.belrivia.atom.sdk.ml.MLInputMapper;
import com.belrivia.atom.sdk.ml.MLInterpreterWrapper;
import com.belrivia.atom.sdk.ml.ModelLoaderAsync;
import com.belrivia.atom.sdk.ml.TensorWrapper;
import com.belrivia.atom.sdk.ml.filemanager.MLModelFileManager;
import com.belrivia.atom.sdk.models.cohorts.mlmodel.GenericMLQueryModel;
import com.belrivia.atom.sdk.utils.Threads;

import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values are immutable and built through Builder; buildUpon gives a copy with the name stripped of
 * spaces.
 */
@AutoValue
@AutoValue.CopyAnnotations
@SuppressWarnings("all")
public abstract class MlModelMatcher {

    /**
     * Represents a callback interface for receiving the result of a match operation.
     */
    public interface MatchCallback {

        /**
         * Called when the match operation is complete.
         *
         * @param isMatch True if the model meets the calculation threshold,
         *                false otherwise.
         * @param calculatedThreshold The calculated threshold value from the ML model.
         */
        void onResult(boolean isMatch, final float calculatedThreshold);
    }

    /**
     * Represents a callback interface for adding prediction.
     */
    public interface PredictionCallback {
        void onSetPrediction(float predictionThreshold);
    }

    /**
     * Represents a callback interface for calculated a threshold.
     */
    public interface PredictionThresholdCallback {
        void onThresholdCalculated(float predictionThreshold);
    }

    /**
     * Tracks the last execution times for each model based on its name.
     * This mapping is used to enforce execution intervals for ML models, ensuring they
     * run at the specified calculation intervals (e.g., every N seconds).
     *
     * Key: Model name (used as a unique identifier for tracking execution times).
     * Value: Timestamp (in milliseconds) of the last execution for the specific model.
     */
    @NonNull
    public static final Map<String, Long> lastExecutionTimes = new ConcurrentHashMap<>();

    @NonNull
    public static Builder builder() {
        return new AutoValue_MlModelMatcher.Builder();
    }

    /**
     * Returns the name of used ml model.
     */
    @NonNull
    public abstract String name();

    /**
     * Returns a machine learning model version.
     */
    @NonNull
    public abstract String version();

    /**
     * Returns a URL with machine learning model.
     */
    @NonNull
    public abstract String url();

    /**
     * Returns a SQL query string used for execution and processing by the ML model.
     */
    @NonNull
    public abstract String preprocessing();

    /**
     * Returns a list of feature UUIDs used by the ML model.
     * This list contains unique identifiers for each feature that the model uses in its calculations.
     */
    @NonNull
    public abstract List<Integer> featureUUIDs();

    /**
     * Returns the interval in seconds used for ml model.
     */
    @NonNull
    public abstract int calculationIntervalInSeconds();

    /**
     * Returns a builder pre-filled with this matcher's values, with spaces removed from the name.
     */
    public Builder buildUpon() {
        // Space removal makes the copied name match the key used by match and model lookup.
        return builder()
                .setName(name().replaceAll(" ", ""))
                .setVersion(version())
                .setUrl(url())
                .setPreprocessing(preprocessing())
                .setFeatureUUIDs(featureUUIDs())
                .setCalculationIntervalInSeconds(calculationIntervalInSeconds());
    }

    /**
     * Matches calculation threshold with the result of machine learning model.
     *
     * @param context The application context.
     * @param calculationThreshold The calculation threshold to compare against.
     * @param matchCallback Callback to receive the match result and calculated value.
     */
    public void match(@NonNull final Context context,
                      final float calculationThreshold,
                      @Nullable final MatchCallback matchCallback) {

        try {

            // The name is stripped of spaces here and in calculateMLThreshold, so throttling and
            // model lookup use the same key as buildUpon produces.
            boolean isCalculation = shouldExecute(name().replaceAll(" ", ""), calculationIntervalInSeconds());

            if (isCalculation) {

                calculateMLThreshold(context, calculatedValue -> {
                    if (matchCallback != null) {
                        infoLog("Threshold to check: ", calculationThreshold + " Calculated Threshold : "
                                + calculatedValue + " calculated " + (calculatedValue >= calculationThreshold));
                        // The comparison is inclusive: a calculated value equal to the threshold
                        // counts as a match.
                        matchCallback.onResult(calculatedValue >= calculationThreshold, calculatedValue);
                    }
                });
            } else {
                if (matchCallback != null) {
                    // A throttled call still reports back, as no match with a value of 0, so
                    // callers always get one result per call.
                    matchCallback.onResult(false, 0);
                }
            }

        }

        catch (Exception e) {
            // Errors thrown before the asynchronous work starts (such as a malformed URL) report no
            // match, so the caller always gets one result.
            errorLog(MlModelMatcher.class.getSimpleName(), "Failed to calculate ML cohort. Error: " + e.getMessage());
            if (matchCallback != null) {
                matchCallback.onResult(false, 0);
            }
        }
    }

    public final void calculateMLThreshold(@NonNull final Context context,
                                           @NonNull PredictionThresholdCallback thresholdCallback) throws Exception {

        URL mlURL = MLModelFileManager.findModel(context, name().replaceAll(" ", ""), version(), new URL(url()));

        if (mlURL != null) {
            try {
                // An empty preprocessing query reports 0 through processDirectStatement.
                processDirectStatement(preprocessing(), context, mlURL.toString(), thresholdCallback);

            }

            catch (Exception e) {
                errorLog(MlModelMatcher.class.getSimpleName(), "Failed to get ML threshold check. Error: " + e.getMessage());
                // Every failure path reports 0, which matches only when the threshold is 0 or
                // below.
                thresholdCallback.onThresholdCalculated(0f);
            }

        }

        else {
            thresholdCallback.onThresholdCalculated(0f);
        }
    }

    public final void processDirectStatement(@NonNull String statement, @NonNull Context context, @NonNull String modelUrl,
                                             @NonNull PredictionThresholdCallback callback) {

        try {
            if (statement == null || statement.isEmpty()) {
                errorLog(MlModelMatcher.class.getSimpleName(), "Empty statement in provider");
                callback.onThresholdCalculated(0f);
                return;
            }

            // The query runs synchronously on the calling thread before the model is loaded, so
            // the input reflects the database state at call time.
            List<GenericMLQueryModel> statementModels = Collections.singletonList(executeStatement(statement));

            ModelLoaderAsync.loadModelAsync(context, modelUrl, new ModelLoaderAsync.ModelLoadCallback() {

                @Override
                public void onSuccess(MLInterpreterWrapper mlInterpreterWrapper, String modelName) {
                    try {
                        ByteBuffer input = MLInputMapper.prepareModelInput(mlInterpreterWrapper, statementModels);

                        if (input == null) {
                            errorLog(MlModelMatcher.class.getSimpleName(), "Failed to build input buffer.");
                            callback.onThresholdCalculated(0f);
                            return;
                        }

                        if (modelUrl != null) {
                            // The callback receives the score on the background thread used by
                            // runModel, not on the caller's thread.
                            runModel(input, callback::onThresholdCalculated, mlInterpreterWrapper, modelName);
                        }

                        else {
                            errorLog(MlModelMatcher.class.getSimpleName(), "Failed to find ML model " + modelName);
                            callback.onThresholdCalculated(0f);
                        }
                    }

                    catch (Exception e) {
                        errorLog(MlModelMatcher.class.getSimpleName(), "Failed to loadModelAsync for processDirectStatement: " + e.getMessage());
                        callback.onThresholdCalculated(0f);
                    }
                }

                @Override
                public void onError(Exception e) {
                    errorLog(MlModelMatcher.class.getSimpleName(), "Failed to load ML model Error: " + e.getMessage());
                    callback.onThresholdCalculated(0f);
                }
            });

        }

        catch (Exception e) {
            errorLog(MlModelMatcher.class.getSimpleName(), "Failed to process direct statement for model " + modelUrl + ": " + e.getMessage());
            callback.onThresholdCalculated(0f);
        }
    }

    public final GenericMLQueryModel executeStatement(@NonNull String statement) {

        GenericMLQueryModel statementModel = new GenericMLQueryModel();

        // Each row or map delivered by the query is merged into one model; a later value with the
        // same key overwrites an earlier one.
        AtomDB.executeSQLQuery(statement, stringObjectMap -> {
            if (stringObjectMap != null) {
                for (Map.Entry<String, Object> entry : stringObjectMap.entrySet()) {
                    statementModel.setData(entry.getKey(), entry.getValue());
                }
            }
        });

        return statementModel;
    }

    public final void runModel(@NonNull ByteBuffer input,
                               @NonNull PredictionCallback onSetPrediction,
                               MLInterpreterWrapper mlInterpreterWrapper, String modelName) {

        Threads.runOnBackgroundThread(() -> {
            // Locking on the wrapper keeps two runs from using the same interpreter at once.
            synchronized (mlInterpreterWrapper) {
                try {
                    final int outputCount = mlInterpreterWrapper.getOutputTensorCount();

                    // More than one output tensor takes the multi-output path; one or zero falls
                    // back to a single [1][1] output.
                    if (outputCount > 1) {
                        runMultiOutputModel(input, onSetPrediction, mlInterpreterWrapper, modelName, outputCount);
                    }
                    else {
                        runSingleOutputModel(input, onSetPrediction, mlInterpreterWrapper, modelName);
                    }

                } catch (Exception e) {
                    errorLog(MlModelMatcher.class.getSimpleName(), "Error during model interpretation for " + modelName + ". Error: " + e.getMessage());
                    onSetPrediction.onSetPrediction(0);
                } finally {
                    // The interpreter is closed after every run, success or failure, so a wrapper
                    // cannot be reused after runModel.
                    closeInterpreter(mlInterpreterWrapper);
                }
            }
        });
    }

    public final void runMultiOutputModel(ByteBuffer input, PredictionCallback onSetPrediction,
                                          MLInterpreterWrapper mlInterpreterWrapper, String modelName, int outputCount) {

        // Only outputs with at least two dimensions get a buffer, so a 1D output tensor gets no
        // entry in the map.
        Map<Integer, Object> outputMap = createOutputTensors(mlInterpreterWrapper, outputCount);

        try {
            mlInterpreterWrapper.runForMultipleInputsOutputs(new Object[]{input}, outputMap);

            if (outputMap == null || outputMap.isEmpty()) {
                onSetPrediction.onSetPrediction(0);
                return;
            }

            // 1) Search for output that supposedly - "probabilities" (sum ~ 1)
            Integer selectedProbIndex = null;
            for (Map.Entry<Integer, Object> e : outputMap.entrySet()) {
                Object raw = e.getValue();
                if (raw instanceof float[][]) {
                    float[][] out2D = (float[][]) raw;
                    if (out2D.length > 0) {
                        float[] row0 = out2D[0];
                        if (looksLikeProbabilities(row0)) {
                            selectedProbIndex = e.getKey();
                            break;
                        }
                    }
                } else if (raw instanceof float[]) {
                    float[] out1D = (float[]) raw;
                    if (looksLikeProbabilities(out1D)) {
                        selectedProbIndex = e.getKey();
                        break;
                    }
                }
            }

            // 2) If we did not find "real" probabilities then process head (logits [no_match, match]) by batch
            double avgMatchProb = 0.0;
            int batchCount = 0;

            if (selectedProbIndex == null) {
                // Searching for candidate with the form [*, 2]
                Integer candidateLogitsIndex = null;
                for (Map.Entry<Integer, Object> e : outputMap.entrySet()) {
                    Object raw = e.getValue();
                    int shapeSecond = -1;
                    if (raw instanceof float[][]) {
                        float[][] out = (float[][]) raw;
                        if (out.length > 0) {
                            shapeSecond = out[0].length;
                        }
                    } else if (raw instanceof float[]) {
                        float[] out = (float[]) raw;
                        shapeSecond = out.length;
                    }

                    if (shapeSecond == 2) {
                        candidateLogitsIndex = e.getKey();
                        break;
                    }
                }

                if (candidateLogitsIndex == null) {
                    onSetPrediction.onSetPrediction(0);
                    return;
                }

                Object raw = outputMap.get(candidateLogitsIndex);
                if (raw instanceof float[][]) {
                    float[][] out2D = (float[][]) raw;
                    for (float[] row : out2D) {
                        // Rows of any other width are skipped and do not count toward the average.
                        if (row == null || row.length != 2) continue;
                        // The logit difference fed through a sigmoid gives the match probability:
                        // logits [0, 2] give sigmoid(2) ≈ 0.881.
                        double margin = (double) row[1] - row[0]; // logit as MATCH trend
                        double prob = sigmoid(margin);
                        avgMatchProb += prob;
                        batchCount++;
                    }
                } else if (raw instanceof float[]) {
                    float[] row = (float[]) raw;
                    if (row.length == 2) {
                        double margin = (double) row[1] - row[0];
                        double prob = sigmoid(margin);
                        avgMatchProb += prob;
                        batchCount++;
                    }
                }
            }

            else {
                Object raw = outputMap.get(selectedProbIndex);
                if (raw instanceof float[][]) {
                    float[][] out2D = (float[][]) raw;
                    for (float[] row : out2D) {
                        if (row == null) continue;
                        // Column 1 is read as the match probability; rows with a single column are
                        // skipped.
                        if (row.length > 1) {
                            double matchProb = safeIndex(row, 1);
                            avgMatchProb += matchProb;
                            batchCount++;
                        }
                    }
                } else if (raw instanceof float[]) {
                    float[] row = (float[]) raw;
                    if (row.length > 1) {
                        double matchProb = safeIndex(row, 1);
                        avgMatchProb += matchProb;
                        batchCount++;
                    }
                }
            }

            // When no row qualified the average stays 0, giving a score of 0.
            if (batchCount > 0) {
                avgMatchProb /= batchCount;
            }

            // MATCH prob (MATCH) * 100, so that 0 is NOT MATCH and 100 is MATCH
            int scoreToReturn = (int) (avgMatchProb * 100);
            infoLog(MlModelMatcher.class.getSimpleName(),
                    String.format(Locale.getDefault(),"Multi-output for %s -> avgMatchProb=%.6f -> score=%d", modelName, avgMatchProb, scoreToReturn));

            onSetPrediction.onSetPrediction(scoreToReturn);

        } catch (Exception e) {
            onSetPrediction.onSetPrediction(0);
            errorLog(MlModelMatcher.class.getSimpleName(), "Unable to run interpreter for multi output model " + modelName + " Error: " + e.getMessage());
        }
    }

    public final boolean looksLikeProbabilities(float[] row) {
        if (row == null || row.length == 0) return false;
        double sum = 0.0;
        for (float v : row) sum += v;
        // The tolerance is 0.01: a row [0.3, 0.695] sums to 0.995 and passes, [0.3, 0.68] does
        // not.
        return Math.abs(sum - 1.0) <= 0.01;
    }

    public final double sigmoid(double x) {
        // For large negative x, exp(-x) overflows to infinity and the result becomes 0.0 rather
        // than failing.
        return 1.0 / (1.0 + Math.exp(-x));
    }

    public final double safeIndex(float[] arr, int idx) {
        // An index past the end, or a null array, yields 0.0 instead of throwing.
        return (arr != null && arr.length > idx) ? arr[idx] : 0.0;
    }

    public final Map<Integer, Object> createOutputTensors(@NonNull MLInterpreterWrapper mlInterpreterWrapper, int outputCount) {
        Map<Integer, Object> outputMap = new HashMap<>();

        for (int i = 0; i < outputCount; i++) {
            TensorWrapper tensor = mlInterpreterWrapper.getOutputTensor(i);
            if (tensor != null) {
                int[] shape = tensor.getShape();
                // A shape with fewer than two dimensions is only logged; the check does not throw
                // or stop the loop.
                validateTensorShape(shape, i);
                if (shape.length > 1) {
                    // Only the first two dimensions size the buffer; any further dimensions are
                    // not allocated.
                    float[][] outputBuffer = new float[shape[0]][shape[1]];
                    outputMap.put(i, outputBuffer);
                }
            }
        }

        return outputMap;
    }

    public final void validateTensorShape(int[] shape, int index) {
        if (shape == null || shape.length < 2) {
            errorLog(MlModelMatcher.class.getSimpleName(), String.format(Locale.getDefault(),
                    "Invalid output tensor[%d] shape: expected at least 2D", index));
        }
    }

    public final void runSingleOutputModel(ByteBuffer input, PredictionCallback onSetPrediction,
                                           MLInterpreterWrapper mlInterpreterWrapper, String modelName) {

        try {
            float[][] output = new float[1][1];
            mlInterpreterWrapper.run(input, output);

            float raw = output[0][0];
            float result = 0;

            // Zero or negative raw output stays 0; a positive value is scaled and truncated, so
            // 0.734 becomes 73.
            if (raw > 0.0f) {
                // Although result is a float, the cast drops the fractional part before it is
                // stored.
                result = (int) (raw * 100);
            }

            infoLog(MlModelMatcher.class.getSimpleName(),"Single output for " + modelName + ": raw=" + raw + ", processed=" + result);

            onSetPrediction.onSetPrediction(result);

        } catch (Exception e) {
            onSetPrediction.onSetPrediction(0);
            errorLog(MlModelMatcher.class.getSimpleName(),"Unable to run interpreter for single output model " + modelName + " Error: " + e.getMessage());
        }
    }

    public final void closeInterpreter(MLInterpreterWrapper mlInterpreterWrapper) {
        if (mlInterpreterWrapper != null) {
            try {
                // Close failures are logged and swallowed so they never replace a result already
                // delivered.
                mlInterpreterWrapper.close();
            } catch (Exception e) {
                errorLog(MlModelMatcher.class.getSimpleName(), "Unable to close ML interpreter: " + e.getMessage());
            }
        }
    }

    /**
     * Determines whether the machine learning model for a given feature should execute,
     * based on the elapsed time since the last recorded execution.
     *
     * This method compares the current time with the last execution time of the model
     * and checks if the time difference aligns with the specified execution interval
     * in seconds or if the interval has been exceeded.
     *
     * @param modelName The name of the model (used as a unique identifier for tracking execution times).
     * @param intervalInSeconds The required interval between executions, in seconds.
     *
     * @return True if the model should execute, false otherwise.
     *
     * Note: A value of 0 for intervalInSeconds is treated as unlimited, meaning the model
     * can execute as many times as needed.
     */
    public static boolean shouldExecute(String modelName, Integer intervalInSeconds) {
        long currentTime = System.currentTimeMillis();

        // The first call for a name records the time and runs right away, whatever the interval.
        // putIfAbsent lets only one of two concurrent first calls run.
        if (intervalInSeconds != null && lastExecutionTimes.putIfAbsent(modelName, currentTime) == null) {
            return true;
        }

        Long lastExecutionTime = lastExecutionTimes.get(modelName);

        if (lastExecutionTime != null) {
            // Elapsed time is rounded to hundredths of a second: 12345 ms becomes
            // round(1234.5)=1235, then 12.35 s.
            double timeDifferenceSeconds = Math.round((currentTime - lastExecutionTime) / 10.0) / 100.0;

            // The 0.5 s tolerance lets a call slightly early still run: with a 60 s interval, 59.6
            // s elapsed passes. An interval of 0 always passes, since any elapsed time is at least
            // 0.
            if (intervalInSeconds != null && (Math.abs(timeDifferenceSeconds - intervalInSeconds) <= 0.5 || timeDifferenceSeconds >= intervalInSeconds)) {
                // The timestamp is refreshed only when execution is allowed, so skipped calls do
                // not push the next run further back.
                lastExecutionTimes.put(modelName, currentTime);
                return true;
            }
        }

        return false;
    }

    @AutoValue.Builder
    public abstract static class Builder {

        @NonNull
        public abstract Builder setName(@NonNull String name);

        @NonNull
        public abstract Builder setVersion(@NonNull String version);

        @NonNull
        public abstract Builder setUrl(@NonNull String url);

        @NonNull
        public abstract Builder setPreprocessing(@NonNull String preprocessing);

        @NonNull
        public abstract Builder setFeatureUUIDs(@NonNull List<Integer> featureUUIDs);

        @NonNull
        public abstract Builder setCalculationIntervalInSeconds(int calculationIntervalInSeconds);

        @NonNull
        public abstract MlModelMatcher build();
    }
}
