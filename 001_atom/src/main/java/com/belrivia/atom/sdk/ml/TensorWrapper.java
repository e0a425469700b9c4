package com.belrivia.atom.sdk.ml;

/**
 * The shape and data type of one interpreter tensor, read through reflection by
 * {@link MLInterpreterWrapper}. The data type is the TensorFlow Lite name, e.g. "FLOAT32".
 */
public class TensorWrapper {

    /**
     * The array is kept and returned as given, not copied, so a change on either side shows in
     * both.
     */
    private final int[] shape;
    private final String dataType;

    public TensorWrapper(int[] shape, String dataType) {
        this.shape = shape;
        this.dataType = dataType;
    }

    public int[] getShape() {
        return shape;
    }

    public String getDataType() {
        return dataType;
    }
}
