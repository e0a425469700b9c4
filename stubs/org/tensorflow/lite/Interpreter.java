package org.tensorflow.lite;

import static org.bytedeco.tensorflowlite.global.tensorflowlite.TfLiteTypeGetName;
import static org.bytedeco.tensorflowlite.global.tensorflowlite.kTfLiteOk;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.tensorflowlite.BuiltinOpResolver;
import org.bytedeco.tensorflowlite.BuiltinOpResolverWithoutDefaultDelegates;
import org.bytedeco.tensorflowlite.FlatBufferModel;
import org.bytedeco.tensorflowlite.InterpreterBuilder;
import org.bytedeco.tensorflowlite.TfLiteIntArray;
import org.bytedeco.tensorflowlite.TfLiteTensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for TensorFlow Lite's Java {@code Interpreter} (tensorflow-lite), which has no runnable
 * desktop build. Only the members MLInterpreterWrapper reaches by reflection, handing on to the
 * TFLite C++ runtime through bytedeco ({@code org.bytedeco.tensorflowlite}): the model is built from
 * a copy of the given buffer, inputs are ByteBuffers copied into the input tensors, outputs are Java
 * arrays (or ByteBuffers) filled from the output tensors, with the real class's shape checks.
 */
public final class Interpreter implements AutoCloseable {

    /** Interpreter settings. NNAPI is Android's accelerator API and has no effect here. */
    public static class Options {
        int numThreads = -1;
        boolean useXNNPACK = true;
        final List<Delegate> delegates = new ArrayList<>();

        public Options() {
        }

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }

        public Options setUseXNNPACK(boolean useXNNPACK) {
            this.useXNNPACK = useXNNPACK;
            return this;
        }

        public Options setUseNNAPI(boolean useNNAPI) {
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            delegates.add(delegate);
            return this;
        }
    }

    // The native model reads its weights from modelBytes, so both live as long as the interpreter.
    private BytePointer modelBytes;
    private FlatBufferModel model;
    private BuiltinOpResolver resolver;
    private org.bytedeco.tensorflowlite.Interpreter interpreter;

    public Interpreter(ByteBuffer byteBuffer, Options options) {
        if (options == null) {
            options = new Options();
        }
        for (Delegate delegate : options.delegates) {
            if (delegate.getNativeHandle() == 0) {
                throw new IllegalArgumentException("Delegate " + delegate + " has no native handle in this runtime");
            }
        }
        ByteBuffer source = byteBuffer.duplicate();
        source.rewind();
        byte[] bytes = new byte[source.remaining()];
        source.get(bytes);
        modelBytes = new BytePointer(bytes.length);
        modelBytes.put(bytes);
        model = FlatBufferModel.BuildFromBuffer(modelBytes, bytes.length);
        if (model == null || model.isNull()) {
            close();
            throw new IllegalArgumentException("ByteBuffer is not a valid TensorFlow Lite model flatbuffer");
        }
        resolver = options.useXNNPACK ? new BuiltinOpResolver() : new BuiltinOpResolverWithoutDefaultDelegates();
        InterpreterBuilder builder = new InterpreterBuilder(model, resolver);
        if (options.numThreads > 0) {
            builder.SetNumThreads(options.numThreads);
        }
        interpreter = new org.bytedeco.tensorflowlite.Interpreter((org.bytedeco.javacpp.Pointer) null);
        int status = builder.apply(interpreter);
        builder.close();
        if (status != kTfLiteOk || interpreter.isNull() || interpreter.AllocateTensors() != kTfLiteOk) {
            close();
            throw new IllegalArgumentException("Internal error: Cannot create interpreter for this model");
        }
    }

    public void run(Object input, Object output) {
        runForMultipleInputsOutputs(new Object[]{input}, Collections.singletonMap(0, output));
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        checkOpen();
        if (inputs == null || inputs.length != getInputTensorCount()) {
            throw new IllegalArgumentException("Expected " + getInputTensorCount() + " inputs");
        }
        if (outputs == null || outputs.isEmpty()) {
            throw new IllegalArgumentException("Input error: Outputs should not be null or empty.");
        }
        for (int i = 0; i < inputs.length; i++) {
            // Unlike the real Interpreter, which also copies inputs from Java arrays, this takes
            // only ByteBuffer inputs.
            if (!(inputs[i] instanceof ByteBuffer)) {
                throw new IllegalArgumentException("This runtime takes ByteBuffer inputs only, got " + inputs[i]);
            }
            ByteBuffer source = ((ByteBuffer) inputs[i]).duplicate();
            source.rewind();
            ByteBuffer target = data(interpreter.input_tensor(i));
            if (source.remaining() != target.capacity()) {
                throw new IllegalArgumentException("Cannot copy to a TensorFlowLite tensor (input " + i + ") with "
                        + target.capacity() + " bytes from a Java Buffer with " + source.remaining() + " bytes.");
            }
            target.put(source);
        }
        if (interpreter.Invoke() != kTfLiteOk) {
            throw new IllegalStateException("Internal error: Failed to run on the given Interpreter");
        }
        for (Map.Entry<Integer, Object> output : outputs.entrySet()) {
            int index = output.getKey();
            if (index < 0 || index >= getOutputTensorCount()) {
                throw new IllegalArgumentException("Invalid output Tensor index: " + index);
            }
            copyOut(getOutputTensor(index), data(interpreter.output_tensor(index)), output.getValue());
        }
    }

    public int getInputTensorCount() {
        checkOpen();
        return (int) interpreter.primary_subgraph().inputs().limit();
    }

    public int getOutputTensorCount() {
        checkOpen();
        return (int) interpreter.primary_subgraph().outputs().limit();
    }

    public Tensor getInputTensor(int index) {
        if (index < 0 || index >= getInputTensorCount()) {
            throw new IllegalArgumentException("Invalid input Tensor index: " + index);
        }
        return tensor(interpreter.input_tensor(index));
    }

    public Tensor getOutputTensor(int index) {
        if (index < 0 || index >= getOutputTensorCount()) {
            throw new IllegalArgumentException("Invalid output Tensor index: " + index);
        }
        return tensor(interpreter.output_tensor(index));
    }

    @Override
    public void close() {
        // The interpreter goes first: it points into the model, which points into the bytes.
        if (interpreter != null) interpreter.close();
        if (resolver != null) resolver.close();
        if (model != null) model.close();
        if (modelBytes != null) modelBytes.close();
        interpreter = null;
        resolver = null;
        model = null;
        modelBytes = null;
    }

    private void checkOpen() {
        if (interpreter == null) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
    }

    private static Tensor tensor(TfLiteTensor tensor) {
        TfLiteIntArray dims = tensor.dims();
        int[] shape = new int[dims.size()];
        for (int i = 0; i < shape.length; i++) {
            shape[i] = dims.data(i);
        }
        return new Tensor(shape, DataType.valueOf(TfLiteTypeGetName(tensor.type()).getString()));
    }

    private static ByteBuffer data(TfLiteTensor tensor) {
        return tensor.data().raw().capacity(tensor.bytes()).asByteBuffer().order(ByteOrder.nativeOrder());
    }

    /** Fills a Java array (float, int, long or byte leaves) or a ByteBuffer from an output tensor. */
    private static void copyOut(Tensor tensor, ByteBuffer source, Object target) {
        if (target instanceof ByteBuffer) {
            ((ByteBuffer) target).put(source);
            return;
        }
        List<Integer> shape = new ArrayList<>();
        Object leaf = target;
        while (leaf != null && leaf.getClass().isArray()) {
            shape.add(java.lang.reflect.Array.getLength(leaf));
            leaf = shape.get(shape.size() - 1) > 0 ? java.lang.reflect.Array.get(leaf, 0) : null;
        }
        int[] javaShape = shape.stream().mapToInt(Integer::intValue).toArray();
        if (!Arrays.equals(javaShape, tensor.shape())) {
            throw new IllegalArgumentException("Cannot copy from a TensorFlowLite tensor with shape "
                    + Arrays.toString(tensor.shape()) + " to a Java object with shape " + Arrays.toString(javaShape) + ".");
        }
        fill(source, tensor.dataType(), target);
    }

    private static void fill(ByteBuffer source, DataType type, Object target) {
        if (target instanceof Object[]) {
            for (Object element : (Object[]) target) {
                fill(source, type, element);
            }
        } else if (target instanceof float[] && type == DataType.FLOAT32) {
            source.asFloatBuffer().get((float[]) target);
            source.position(source.position() + 4 * ((float[]) target).length);
        } else if (target instanceof int[] && type == DataType.INT32) {
            source.asIntBuffer().get((int[]) target);
            source.position(source.position() + 4 * ((int[]) target).length);
        } else if (target instanceof long[] && type == DataType.INT64) {
            source.asLongBuffer().get((long[]) target);
            source.position(source.position() + 8 * ((long[]) target).length);
        } else if (target instanceof byte[] && (type == DataType.UINT8 || type == DataType.INT8)) {
            source.get((byte[]) target);
        } else {
            // BOOL and STRING tensors end here, while the real class fills boolean and String
            // arrays from them.
            throw new IllegalArgumentException("Cannot copy a " + type + " tensor to " + target.getClass().getSimpleName());
        }
    }
}
