package org.tensorflow.lite.gpu;

import java.io.Closeable;

/**
 * Stand-in for TensorFlow Lite's GPU {@code CompatibilityList} (tensorflow-lite-gpu). The bytedeco
 * runtime behind the {@code org.tensorflow.lite} stand-in runs on the CPU only, so no device here
 * supports the GPU delegate.
 */
public class CompatibilityList implements Closeable {

    public boolean isDelegateSupportedOnThisDevice() {
        // Always false here, unlike TensorFlow Lite, which checks the device.
        return false;
    }

    @Override
    public void close() {
    }
}
