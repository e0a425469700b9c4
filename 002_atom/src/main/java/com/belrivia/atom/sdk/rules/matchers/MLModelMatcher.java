/*
 * Holds a machine-learning model rule that Gson deserializes (name, version, active flag, URL,
 * providers, feature key) and turns it into a boolean through match. match compares the integer
 * from calculateMLThreshold with a minimum threshold and reports through MatchCallback. fromJson
 * and toJson convert the whole object with default Gson settings. findModel, deleteFiles and
 * cleanTempFolder work on local files under fixed directories.
 */
package com.belrivia.atom.sdk.rules.matchers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.models.cohorts.mlmodel.MLModelProvider;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Objects;

public class MLModelMatcher {
    @SerializedName("name")
    private String name;

    @SerializedName("version")
    private String version;

    @SerializedName("isActive")
    private boolean isActive;

    @SerializedName("url")
    private String url;

    @SerializedName("providers")
    private List<MLModelProvider> providers;

    @SerializedName("featureValueKey")
    private String featureValueKey;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Boxes the primitive field, so this never returns null; a JSON document without isActive
     * reads as false.
     */
    public Boolean getIsActive() {
        return isActive;
    }

    public String getUrl() {
        return url;
    }

    public List<MLModelProvider> getProviders() {
        return providers;
    }

    public String getFeatureValueKey() {
        return featureValueKey;
    }

    // MatchCallback interface to handle the match result
    public interface MatchCallback {
        void onResult(boolean matched);
    }

    /**
     * The result is true when the computed value is at least minimumThreshold. If that computation
     * throws, the stack trace is printed and the callback is never invoked, so callers cannot
     * count on being answered.
     */
    public void match(int minimumThreshold, MatchCallback callback) {
        try {
            int mlModelThresholdResult = calculateMLThreshold();
            boolean result = mlModelThresholdResult >= minimumThreshold;
            if (callback != null) {
                callback.onResult(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int calculateMLThreshold() throws Exception {
        return 0;
    }

    /**
     * Looks under a relative path for a compiled model file named from modelName and modelVersion.
     * If found it returns that file's URL; otherwise it removes same-prefix files through
     * deleteFiles and returns modelUrl, which may be null.
     */
    private URL findModel(String modelName, String modelVersion, URL modelUrl) {
        try {
            // Use Java's File class to handle file paths
            File modelFile = new File("path/to/model/" + modelName + "_" + modelVersion + ".mlmodelc");
            if (modelFile.exists()) {
                AtomLogger.debug("Model with name " + modelName + "_" + modelVersion + ".mlmodelc found at URL: " + modelFile.getAbsolutePath());
                return modelFile.toURI().toURL();
            } else {
                AtomLogger.error("Could not find any model with name " + modelName + ". Error: Not found. Downloading...");
                deleteFiles(modelName);

                if (modelUrl != null) {
                    return modelUrl;
                }

            }
        } catch (Exception e) {
            AtomLogger.error("Failed to find or download model. Error: " + e.getMessage());
            return null;
        }

        return null;

    }

    private void cleanTempFolder() {
        // requireNonNull throws NullPointerException when the temp-directory property is unset.
        // Each entry in that directory is then deleted, with the outcome logged per file; a
        // directory that is not empty cannot be deleted and is logged as an error.
        File tempDir = new File(Objects.requireNonNull(System.getProperty("java.io.tmpdir")));
        File[] files = tempDir.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.delete()) {
                    AtomLogger.debug(file.getName() + " deleted successfully.");
                } else {
                    AtomLogger.error("Error deleting " + file.getName());
                }
            }
        }
    }

    /**
     * Deletes every entry in app_support under the user's home directory whose name starts with
     * modelName. When that path is not a readable directory, listFiles returns null and nothing is
     * deleted.
     */
    private void deleteFiles(String modelName) {
        // Directory where models are stored
        File dir = new File(System.getProperty("user.home"), "app_support");
        File[] files = dir.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(modelName)) {
                    if (file.delete()) {
                        AtomLogger.debug(file.getName() + " deleted successfully.");
                    } else {
                        AtomLogger.error("Error deleting " + file.getName());
                    }
                }
            }
        }
    }

    // Method to create a MLModelMatcher instance from a JSON response
    public static MLModelMatcher fromJson(String jsonResponse) {
        // As Gson does, returns null for a null or empty string and throws JsonSyntaxException on
        // malformed JSON.
        Gson gson = new Gson();
        return gson.fromJson(jsonResponse, MLModelMatcher.class);
    }

    // Method to convert a MLModelMatcher instance to JSON
    public String toJson() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }
}
