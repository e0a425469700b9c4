package org.tensorflow.lite;

/**
 * Stand-in for TensorFlow Lite's {@code org.tensorflow.lite.Delegate} (tensorflow-lite-api): the type
 * {@code Interpreter.Options.addDelegate} takes. The bytedeco runtime behind this stand-in has no
 * hardware delegates, so no delegate here has a native handle.
 */
public interface Delegate extends AutoCloseable {

    /** The native TfLiteDelegate pointer, 0 when there is none. */
    long getNativeHandle();

    @Override
    default void close() {
    }
}
