package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

/**
 * Stand-in for TensorFlow Lite's {@code GpuDelegate} (tensorflow-lite-gpu). There is no GPU backend
 * behind this stand-in (see {@link CompatibilityList}), so it has no native delegate and an
 * {@code Interpreter} given one refuses it.
 */
public class GpuDelegate implements Delegate {

    @Override
    public long getNativeHandle() {
        // Zero here, unlike TensorFlow Lite's native delegate pointer.
        return 0;
    }
}
