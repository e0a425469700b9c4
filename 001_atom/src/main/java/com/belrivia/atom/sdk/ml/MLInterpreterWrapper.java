/*
 * Loads and drives a TensorFlow Lite interpreter through reflection, so no TensorFlow Lite type is
 * referenced at compile time. One of two loaders runs first. createStaticallyBundledInterpreter
 * builds an Interpreter with thread, XNNPACK, NNAPI and, where supported, GPU options.
 * createDynamicInterpreter builds an InterpreterApi on the system runtime. Each loader stores the
 * method handles and the instance that the run, count and close methods invoke. Tensor lookups try
 * the static class first and fall back to the dynamic one.
 */
package com.belrivia.atom.sdk.ml;

import androidx.annotation.Nullable;

import com.belrivia.atom.sdk.AtomLogger;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

public class MLInterpreterWrapper {
  /**
   * Set only by the static loader; while it is null, the tensor lookups fall through to
   * interpreterDynamicCls.
   */
  public Class<?> interpreterClass;
  public Object interpreterInstance;
  /**
   * run, getOutputTensorCount, runForMultipleInputsOutputs and close skip their call while their
   * handle is still null.
   */
  public Method runMethod = null;
  public Method getOutputTensorCountMethod = null;
  public Method runForMultipleInputsOutputsMethod = null;
  public Method closeMethod = null;
  public Object gpuDelegate = null;
  /**
   * Half the available processors, at least one: 8 processors give 4 threads, and 1 processor
   * gives 0, which is raised to 1.
   */
  public static final int NUM_THREADS = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
  public Method getInputTensorMethod = null;
  /**
   * Set only by the dynamic loader, and used as the fallback class for tensor lookups.
   */
  public Class<?> interpreterDynamicCls;

  /**
   * If the options, GPU or interpreter classes cannot be found, the exception reaches the caller.
   * Any failure inside the GPU support check or delegate setup is only logged, and the interpreter
   * is then built without a delegate.
   */
  public Object createStaticallyBundledInterpreter(MappedByteBuffer tfliteModel) throws Exception {

    Class<?> optionsClass = Class.forName("org.tensorflow.lite.Interpreter$Options");
    Class<?> gpuCompatListClass = Class.forName("org.tensorflow.lite.gpu.CompatibilityList");
    Class<?> gpuDelegateClass = Class.forName("org.tensorflow.lite.gpu.GpuDelegate");

    Object options = optionsClass.getConstructor().newInstance();

    optionsClass.getMethod("setNumThreads", int.class).invoke(options, NUM_THREADS);

    optionsClass.getMethod("setUseXNNPACK", boolean.class).invoke(options, true);
    optionsClass.getMethod("setUseNNAPI", boolean.class).invoke(options, true);

    AtomLogger.infoLog(MLInterpreterWrapper.class.getSimpleName(), "Running ML model with Static bundle");

    try {
      // CompatibilityList is closed by try-with-resources once the support flag has been read.
      try (AutoCloseable gpuList = (AutoCloseable) gpuCompatListClass.getConstructor().newInstance()) {
        boolean isSupported = (Boolean) gpuCompatListClass.getMethod("isDelegateSupportedOnThisDevice").invoke(gpuList);

        if (isSupported) {
          // Kept so close() can release it after the interpreter.
          gpuDelegate = gpuDelegateClass.getConstructor().newInstance();
          Class<?> delegateInterface = Class.forName("org.tensorflow.lite.Delegate");

          optionsClass.getMethod("addDelegate", delegateInterface).invoke(options, gpuDelegate);
          AtomLogger.debug(MLInterpreterWrapper.class.getSimpleName() + "GPU Delegate enabled (default options)");
        } else {
          AtomLogger.debug(MLInterpreterWrapper.class.getSimpleName() + "GPU Delegate not supported on this device.");
        }
      }

    } catch (Exception e) {
      AtomLogger.debug(MLInterpreterWrapper.class.getSimpleName() + "Error getting isSupported value");
    }

    interpreterClass = Class.forName("org.tensorflow.lite.Interpreter");
    runMethod = interpreterClass.getMethod("run", Object.class, Object.class);
    getOutputTensorCountMethod = interpreterClass.getMethod("getOutputTensorCount");
    runForMultipleInputsOutputsMethod = interpreterClass.getMethod("runForMultipleInputsOutputs", Object[].class, Map.class);
    closeMethod = interpreterClass.getMethod("close");
    getInputTensorMethod = interpreterClass.getMethod("getInputTensor", int.class);
    interpreterInstance = interpreterClass.getConstructor(ByteBuffer.class, Class.forName("org.tensorflow.lite.Interpreter$Options"))
            .newInstance(tfliteModel, options);
    return interpreterInstance;
  }

  /**
   * Does nothing if no loader has run yet. Invocation errors are logged and thrown, so an unfilled
   * output is never read as a result.
   */
  public void run(Object input, Object output) throws Exception {
    try {
      if (runMethod != null) {
        runMethod.invoke(interpreterInstance, input, output);
      }
    } catch (Exception e) {
      AtomLogger.errorLog(MLInterpreterWrapper.class.getSimpleName(), "Failed to run ML interpreter: " + e.getMessage());
      throw e;
    }
  }

  /**
   * Returns 0 when no loader has resolved the handle or when the call throws, so a failure also
   * reads as 0.
   */
  public int getOutputTensorCount() {
    int outputTensorCount = 0;
    try {
      if (getOutputTensorCountMethod != null) {
        outputTensorCount = (Integer) getOutputTensorCountMethod.invoke(interpreterInstance);
      }
    } catch (Exception e) {
      AtomLogger.errorLog(MLInterpreterWrapper.class.getSimpleName(), "Failed to get Output TensorCount: " + e.getMessage());
    }
    return outputTensorCount;
  }

  /**
   * Errors are logged and rethrown as in run, and the call is skipped while no loader has run. The
   * output map is keyed by output tensor index.
   */
  public void runForMultipleInputsOutputs(Object @NonNull [] input, @NonNull Map<Integer, Object> output) throws Exception {
    try {
      if (runForMultipleInputsOutputsMethod != null) {
        runForMultipleInputsOutputsMethod.invoke(interpreterInstance, input, output);
      }
    } catch (Exception e) {
      AtomLogger.errorLog(MLInterpreterWrapper.class.getSimpleName(), "Failed to run Multi I/O ML interpreter: " + e.getMessage());
      throw e;
    }
  }

  public Object getInterpreterInstance() {
    return interpreterInstance;
  }

  /**
   * Tries interpreterClass first. When only the dynamic loader has run, that field is null, so
   * getMethod throws and the lookup is retried on interpreterDynamicCls. Null comes back only when
   * both attempts fail, and MLInputMapper then returns a null buffer.
   */
  @Nullable
  public TensorWrapper getInputTensor(int index) {

    try {
      return createTensorWrapperForInput(interpreterClass, index);
    } catch (Exception e) {
      try {
        return createTensorWrapperForInput(interpreterDynamicCls, index);
      } catch (Exception ex) {
        // Handle cases where the method might not exist or throws other exceptions
        AtomLogger.errorLog(MLInterpreterWrapper.class.getSimpleName(),
                " Error creating Tensor flow wrapper for input for dynamic: " + e.getMessage());
        return null;
      }
    }
  }

  /**
   * Same two-step lookup as getInputTensor, for output tensors; null means both attempts failed.
   */
  public TensorWrapper getOutputTensor(int i) {
    try {
      return createTensorWrapperForOutput(interpreterClass, i);
    } catch (Exception e) {
      try {
        return createTensorWrapperForOutput(interpreterDynamicCls, i);
      } catch (Exception ex) {
        // Handle cases where the method might not exist or throws other exceptions
        AtomLogger.errorLog(MLInterpreterWrapper.class.getSimpleName(),
                " Error creating Tensor flow wrapper for output for dynamic: " + e.getMessage());
        return null;
      }
    }
  }

  /**
   * Errors are logged, not thrown, and each handle is checked for null, so close can be called
   * even when no loader has run.
   */
  public void close() {
    try {
      if (closeMethod != null) {
        closeMethod.invoke(interpreterInstance);
      }
      if (gpuDelegate != null) {
        gpuDelegate.getClass().getMethod("close").invoke(gpuDelegate);
        // Clearing the field keeps a second close from closing the delegate again.
        gpuDelegate = null;
      }
    } catch (Exception e) {
      AtomLogger.errorLog(MLInterpreterWrapper.class.getSimpleName(), "Failed to close ML interpreter: " + e.getMessage());
    }
  }

  /**
   * No exception leaves this method. On any failure interpreterInstance is set to null, which
   * replaces an instance from an earlier load.
   */
  public void createDynamicInterpreter(MappedByteBuffer modelBuffer) {
    Object interpreterDynamicInstance = null;
    try {
      interpreterDynamicCls = Class.forName("org.tensorflow.lite.InterpreterApi");
      Class<?> interpreterApiOptionsCls = Class.forName("org.tensorflow.lite.InterpreterApi$Options");
      Class<?> runtimeEnumCls = Class.forName("org.tensorflow.lite.InterpreterApi$Options$TfLiteRuntime");

      // These overwrite handles set by the static loader, so run and close then go through
      // InterpreterApi. interpreterClass and getInputTensorMethod are left as they were.
      runMethod = interpreterDynamicCls.getMethod("run", Object.class, Object.class);
      getOutputTensorCountMethod = interpreterDynamicCls.getMethod("getOutputTensorCount");
      runForMultipleInputsOutputsMethod = interpreterDynamicCls.getMethod("runForMultipleInputsOutputs", Object[].class, Map.class);
      closeMethod = interpreterDynamicCls.getMethod("close");

      AtomLogger.infoLog(MLInterpreterWrapper.class.getSimpleName(), "Running ML model with Dynamic runtime");

      Object interpreterApiOptions = interpreterApiOptionsCls.getConstructor().newInstance();
      Method setRuntimeMethod = interpreterApiOptionsCls.getMethod("setRuntime", runtimeEnumCls);
      Object fromSystemOnly = Enum.valueOf((Class<Enum>) runtimeEnumCls, "FROM_SYSTEM_ONLY");
      setRuntimeMethod.invoke(interpreterApiOptions, fromSystemOnly);

      // create is static, so it is invoked with a null receiver.
      interpreterDynamicInstance = interpreterDynamicCls.getMethod("create", ByteBuffer.class, interpreterApiOptionsCls)
              .invoke(null, modelBuffer, interpreterApiOptions);
    } catch (Exception e) {
      // Handle the exception if the dynamic interpreter is not available
      AtomLogger.debug(MLInterpreterWrapper.class.getSimpleName() + "Error loading dynamic Interpreter with reflection");
    }
    this.interpreterInstance = interpreterDynamicInstance;
  }

  /**
   * Resolves getInputTensor on the given class but invokes it on interpreterInstance, then reads
   * shape() and dataType() through org.tensorflow.lite.Tensor. The data type's string form is what
   * MLInputMapper matches, such as FLOAT32. Any reflective failure, including a null clazz, is
   * thrown for getInputTensor to handle.
   */
  public final TensorWrapper createTensorWrapperForInput(Class<?> clazz, int index) throws Exception {
    Method getInputTensorMethod = clazz.getMethod("getInputTensor", int.class);
    Object tensor = getInputTensorMethod.invoke(interpreterInstance, index);
    Class<?> tensorClass = Class.forName("org.tensorflow.lite.Tensor");
    int[] shape = (int[]) tensorClass.getMethod("shape").invoke(tensor);
    String dtype = tensorClass.getMethod("dataType").invoke(tensor).toString();
    return new TensorWrapper(shape, dtype);
  }

  /**
   * Output counterpart of createTensorWrapperForInput, with the same failure behaviour.
   */
  public final TensorWrapper createTensorWrapperForOutput(Class<?> clazz, int index) throws Exception {
    Method getOutputTensorMethod = clazz.getMethod("getOutputTensor", int.class);
    Object tensor = getOutputTensorMethod.invoke(interpreterInstance, index);
    Class<?> tensorClass = Class.forName("org.tensorflow.lite.Tensor");
    int[] shape = (int[]) tensorClass.getMethod("shape").invoke(tensor);
    String dtype = tensorClass.getMethod("dataType").invoke(tensor).toString();
    return new TensorWrapper(shape, dtype);
  }
}
