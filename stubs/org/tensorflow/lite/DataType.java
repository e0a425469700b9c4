package org.tensorflow.lite;

/**
 * Stand-in for TensorFlow Lite's {@code DataType} (tensorflow-lite-api): the element types of a
 * tensor, named as the runtime's TfLiteTypeGetName names them.
 */
public enum DataType {
    FLOAT32, INT32, UINT8, INT64, STRING, BOOL, INT16, INT8
}
