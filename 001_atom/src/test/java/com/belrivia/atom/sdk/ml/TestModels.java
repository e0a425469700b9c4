package com.belrivia.atom.sdk.ml;

import com.google.flatbuffers.FlatBufferBuilder;

import org.tensorflow.lite.schema.BuiltinOperator;
import org.tensorflow.lite.schema.BuiltinOptions;
import org.tensorflow.lite.schema.Buffer;
import org.tensorflow.lite.schema.FullyConnectedOptions;
import org.tensorflow.lite.schema.Model;
import org.tensorflow.lite.schema.Operator;
import org.tensorflow.lite.schema.OperatorCode;
import org.tensorflow.lite.schema.SubGraph;
import org.tensorflow.lite.schema.Tensor;
import org.tensorflow.lite.schema.TensorType;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * Writes tiny TFLite models for tests and the example: one FULLY_CONNECTED op, input [1,N] FLOAT32,
 * output [1,1] = sum(input[i] * weights[i]) + bias, with no activation.
 */
public final class TestModels {

    private TestModels() {
    }

    public static void writeLinearModel(File out, float[] weights, float bias) throws IOException {
        ByteBuffer model = linearModel(weights, bias);
        // TRUNCATE_EXISTING lets a shorter model fully replace a longer file already there.
        try (FileChannel channel = FileChannel.open(out.toPath(), StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            channel.write(model);
        }
    }

    public static ByteBuffer linearModel(float[] weights, float bias) {
        int n = weights.length;
        // 1024 is only the starting capacity; the builder grows as needed.
        FlatBufferBuilder b = new FlatBufferBuilder(1024);

        // Buffer 0 is the empty sentinel; 1 holds the weights, 2 the bias.
        ByteBuffer w = ByteBuffer.allocate(4 * n).order(ByteOrder.LITTLE_ENDIAN);
        // TFLite stores tensor data little-endian, so the weights and bias use that order whatever
        // the JVM's is.
        for (float f : weights) {
            w.putFloat(f);
        }
        byte[] biasBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(bias).array();
        // Tensors refer to these by index, so the order must stay 0 empty, 1 weights, 2 bias.
        int[] buffers = {
                Buffer.createBuffer(b, 0),
                Buffer.createBuffer(b, Buffer.createDataVector(b, w.array())),
                Buffer.createBuffer(b, Buffer.createDataVector(b, biasBytes)),
        };

        // The operator and subgraph below use tensor indices 0 to 3. Input and output point at
        // empty buffer 0 because they get data at run time. Weights of [1,n] give one output unit.
        int[] tensors = {
                tensor(b, "input", new int[]{1, n}, 0),
                tensor(b, "weights", new int[]{1, n}, 1),
                tensor(b, "bias", new int[]{1}, 2),
                tensor(b, "output", new int[]{1, 1}, 0),
        };

        int options = FullyConnectedOptions.createFullyConnectedOptions(b, (byte) 0, (byte) 0, false, false);
        // Opcode index 0 is the single FULLY_CONNECTED entry in the operator codes.
        int op = Operator.createOperator(b, 0,
                Operator.createInputsVector(b, new int[]{0, 1, 2}),
                Operator.createOutputsVector(b, new int[]{3}),
                BuiltinOptions.FullyConnectedOptions, options, 0, (byte) 0, 0, 0);

        int subgraph = SubGraph.createSubGraph(b,
                SubGraph.createTensorsVector(b, tensors),
                SubGraph.createInputsVector(b, new int[]{0}),
                SubGraph.createOutputsVector(b, new int[]{3}),
                SubGraph.createOperatorsVector(b, new int[]{op}),
                b.createString("main"));

        // The builtin code goes in both the byte field and the int field, as readers may take
        // either.
        int opCode = OperatorCode.createOperatorCode(b, (byte) BuiltinOperator.FULLY_CONNECTED, 0, 1,
                BuiltinOperator.FULLY_CONNECTED);

        // 3 is the TFLite schema version.
        int root = Model.createModel(b, 3,
                Model.createOperatorCodesVector(b, new int[]{opCode}),
                Model.createSubgraphsVector(b, new int[]{subgraph}),
                b.createString("linear test model"),
                Model.createBuffersVector(b, buffers), 0, 0, 0);
        // This also writes the TFLite file identifier.
        Model.finishModelBuffer(b, root);
        return b.dataBuffer();
    }

    private static int tensor(FlatBufferBuilder b, String name, int[] shape, int buffer) {
        // Strings and vectors must be made before startTensor, because FlatBuffers allows no
        // nested objects while a table is open.
        int nameOffset = b.createString(name);
        int shapeOffset = Tensor.createShapeVector(b, shape);
        Tensor.startTensor(b);
        Tensor.addShape(b, shapeOffset);
        Tensor.addType(b, TensorType.FLOAT32);
        Tensor.addBuffer(b, buffer);
        Tensor.addName(b, nameOffset);
        return Tensor.endTensor(b);
    }
}
