package com.belrivia.atom.sdk.ml;

import android.content.Context;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.utils.Threads;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Loads a model file into an {@link MLInterpreterWrapper} on a background thread.
 */
public final class ModelLoaderAsync {

    /**
     * Receives the loaded interpreter, or the reason none could be built. Exactly one of the two is
     * called, on the background thread.
     */
    public interface ModelLoadCallback {
        void onSuccess(MLInterpreterWrapper mlInterpreterWrapper, String modelName);

        void onError(Exception e);
    }

    private ModelLoaderAsync() {
    }

    /**
     * Maps the model file at modelUrl (a file: URL) and builds the bundled interpreter on it; the
     * system (dynamic) interpreter is tried only when the bundled one cannot be built.
     */
    public static void loadModelAsync(Context context, String modelUrl, ModelLoadCallback callback) {
        Threads.runOnBackgroundThread(() -> {
            MLInterpreterWrapper mlInterpreterWrapper = new MLInterpreterWrapper();
            String modelName;
            try {
                // Only file: URLs reach a File. Other schemes or a malformed URL throw, and
                // onError reports it.
                File modelFile = new File(new URL(modelUrl).toURI());
                modelName = modelFile.getName();
                MappedByteBuffer modelBuffer;
                // The mapped buffer stays valid after the stream and channel are closed.
                try (FileInputStream input = new FileInputStream(modelFile);
                     FileChannel channel = input.getChannel()) {
                    // The whole file is mapped read-only; a file larger than Integer.MAX_VALUE
                    // bytes makes map throw.
                    modelBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
                }
                try {
                    mlInterpreterWrapper.createStaticallyBundledInterpreter(modelBuffer);
                } catch (Exception e) {
                    AtomLogger.errorLog(ModelLoaderAsync.class.getSimpleName(), "Bundled interpreter failed for " + modelName + ": " + e);
                    // If the dynamic interpreter also fails, its exception reaches the outer catch
                    // and onError.
                    mlInterpreterWrapper.createDynamicInterpreter(modelBuffer);
                }
                // Either builder may return without an instance, so this check ensures success
                // always carries one.
                if (mlInterpreterWrapper.getInterpreterInstance() == null) {
                    throw new IllegalStateException("No TensorFlow Lite interpreter could be built for " + modelName);
                }
            } catch (Throwable t) {
                // Errors too (a missing native library), so the caller always hears back.
                callback.onError(t instanceof Exception ? (Exception) t : new Exception(t));
                return;
            }
            // Outside the try, so an exception thrown by onSuccess never also triggers onError.
            callback.onSuccess(mlInterpreterWrapper, modelName);
        });
    }
}
