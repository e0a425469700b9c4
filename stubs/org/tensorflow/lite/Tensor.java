package org.tensorflow.lite;

/**
 * Stand-in for TensorFlow Lite's {@code Tensor} (tensorflow-lite-api): the shape and element type of
 * one input or output tensor of an {@link Interpreter}, read from the bytedeco runtime.
 */
public final class Tensor {

    private final int[] shape;
    private final DataType dataType;

    Tensor(int[] shape, DataType dataType) {
        this.shape = shape;
        this.dataType = dataType;
    }

    public int[] shape() {
        return shape.clone();
    }

    public DataType dataType() {
        return dataType;
    }
}
