/*
 * Packs query rows into a direct ByteBuffer laid out for the model's first input tensor. The shape
 * and data type come from MLInterpreterWrapper, so an interpreter must already be loaded, and a
 * null tensor description yields a null buffer. Each row fills one fixed-width slot from its
 * numeric values.
 */
package com.belrivia.atom.sdk.ml;

import com.belrivia.atom.sdk.models.cohorts.mlmodel.GenericMLQueryModel;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class MLInputMapper {

    public static ByteBuffer prepareModelInput(MLInterpreterWrapper mlInterpreterWrapper, List<GenericMLQueryModel> rows) {

        if (rows == null || rows.isEmpty()) {
            throw new IllegalArgumentException("Records cannot be null or empty");
        }

        TensorWrapper tensor = mlInterpreterWrapper.getInputTensor(0);

        if (tensor == null) {
            return null;
        }
        int[] shape = tensor.getShape();
        String dtypeName = tensor.getDataType();
        // The first dimension is the batch size and the rest multiply into features per row: shape
        // [1, 2, 3] gives batch 1 and 6 features.
        int features = 1;
        int batchSize = shape[0];

        for (int i = 1; i < shape.length; i++) {
            features *= shape[i];
        }

        // Determine the size in bytes based on dtypeName
        int bytesPerElement;
        switch (dtypeName) {
            case "FLOAT32":
                bytesPerElement = 4;
                break;
            case "INT32":
                bytesPerElement = 4;
                break;
            case "INT8":
                bytesPerElement = 1;
                break;
            case "UINT8":
                bytesPerElement = 1;
                break;
            default:
                throw new UnsupportedOperationException("Unsupported dtype: " + dtypeName);
        }
        // Shape [1, 3] with FLOAT32 needs 1 * 3 * 4 = 12 bytes. A direct buffer starts zeroed, so
        // batch slots without a row stay zero, and rows past the batch size are ignored.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(batchSize * features * bytesPerElement)
                .order(ByteOrder.nativeOrder());

        int numRowsToProcess = Math.min(batchSize, rows.size());

        for (int i = 0; i < numRowsToProcess; i++) {
            GenericMLQueryModel genericMlQueryModel = rows.get(i);
            List<Float> numericList = new ArrayList<>();

            // Non-numeric values are skipped, values past the feature count are dropped, and short
            // rows are padded with 0. A row 2, "x", 5 with 3 features becomes 2.0, 5.0, 0.0, in
            // the iteration order of getAllData().values().
            for (Object value : genericMlQueryModel.getAllData().values()) {
                if (value instanceof Number) {
                    numericList.add(((Number) value).floatValue());
                }
                if (numericList.size() == features) {
                    break;
                }
            }
            while (numericList.size() < features) {
                numericList.add(0.0f);
            }
            // Every value passes through float first, so the integer types truncate toward zero.
            // INT8 and UINT8 keep only the low byte: 300.7 becomes 300 and then 44.
            for (float val : numericList) {
                switch (dtypeName) {
                    case "FLOAT32":
                        byteBuffer.putFloat(val);
                        break;
                    case "INT32":
                        byteBuffer.putInt((int) val);
                        break;
                    case "INT8":
                    case "UINT8":
                        byteBuffer.put((byte) (int) val);
                        break;
                }
            }
        }
        ((Buffer) byteBuffer).rewind();
        return byteBuffer;
    }
}
