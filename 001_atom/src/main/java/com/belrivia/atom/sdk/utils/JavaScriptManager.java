/*
 * Runs JavaScript source in one of two engines and turns the script's JSON console output into
 * typed messages for a weakly held handler. The first engine is an androidx JavaScriptSandbox
 * isolate, reached only through reflection; the second is a hidden WebView. initialiseJS stores
 * the script and picks an engine from the API level, the manufacturer and an Atom setting. It then
 * either starts async sandbox creation or builds the WebView on the UI thread. Later,
 * evaluateJavaScriptCode reuses whichever of jsIsolate or fallbackWebview is set, and console
 * lines are parsed, reassembled from chunks when needed, and dispatched. cleanup closes both
 * engines, posts the WebView teardown to the main thread and sets isCleanedUp, after which the
 * public entry points refuse work.
 */
package com.belrivia.atom.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.javascriptengine.JavaScriptConsoleCallback;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.belrivia.atom.sdk.Atom;
import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScriptManager - Manages JavaScript execution with fallback capability
 * Primary: JetpackJS (API 26+)
 * Fallback: Webview (API < 26, Amazon devices, forced Webview mode or JetpackJS unavailable)
 */
public class JavaScriptManager {

    /**
     * Receives the "type" and "payload" strings taken from each complete JSON console message. It
     * is called only when type is non-empty, and payload is "" when the JSON has no payload key.
     */
    public interface MessageHandler {
        // Called on the thread delivering console messages - implementors must be thread-safe or
        // marshal onto their preferred thread before using state.
        void handleMessage(String type, String payload);
    }

    /**
     * Used as the log tag for every message here, including those from the WebView path.
     */
    public static final String TAG = "JetpackJS";

    /**
     * Holds the sandbox delivered by createConnectedInstanceAsync, typed as Object and used only
     * through reflection. It is set only in the sandbox success callback and is closed and nulled
     * by cleanup.
     */
    public Object jsSandbox;
    /**
     * Created from jsSandbox once the async sandbox creation succeeds. evaluateJavaScriptCode
     * takes the JetpackJS path only while this is non-null, so calls made before creation finishes
     * go to the WebView or fail.
     */
    public Object jsIsolate;
    // Hold a reference to the console callback proxy so we don't recreate it
    public Object consoleCallbackProxy;
    // Weak reference to the message handler
    public WeakReference<MessageHandler> messageHandlerRef;
    // Use a single instance for repeat evaluations
    public WebView fallbackWebview;
    // Dynamic class references (cached after first check)
    public Class<?> jsSandboxClass;
    public Class<?> jsIsolateClass;
    /**
     * ListenableFuture, FutureCallback and JavaScriptConsoleCallback come from class literals.
     * Only the sandbox, isolate and Futures lookups go through Class.forName.
     */
    public Class<?> listenableFutureClass;
    public Class<?> futuresClass;
    /**
     * createFutureCallbackProxy and addCallbackReflective read these fields, so
     * probeJetpackJsClasses must have succeeded before either is used.
     */
    public Class<?> futureCallbackClass;
    public Class<?> consoleCallbackClass;

    /**
     * Becomes true only after every lookup and the console proxy creation succeed. A failed probe
     * leaves it false, so a later probe retries.
     */
    public boolean jetpackJsAvailable = false; // Will be set after dynamic check
    /**
     * A main-looper handler, created lazily by startPeriodicExecution and nulled by
     * stopPeriodicExecution.
     */
    public Handler periodicHandler;
    public String jsScript; // Cache the script for periodic refresh
    
    /**
     * Volatile so that the value written by cleanup is seen by future callbacks running on
     * background threads, such as the sandbox success callback that closes a late sandbox.
     */
    public volatile boolean isCleanedUp = false;
    
    /**
     * Holds partial message text keyed by chunk id. An entry is created on the first chunk for an
     * id and removed when the chunk with index total-1 arrives.
     */
    public final Map<String, StringBuilder> messageChunks = new ConcurrentHashMap<>();
    
    // Dynamically check if JetpackJS classes are available and cache them
    public final synchronized boolean probeJetpackJsClasses() {
        // Only a positive result is cached. Because of that, repeated calls after a success skip
        // the reflective lookups.
        if (jetpackJsAvailable) {
            return true; // Already checked and available
        }
        
        // Class.forName throws ClassNotFoundException when the library is absent, and the generic
        // catch below turns that into a false result.
        try {
            // Try to load all required classes
            jsSandboxClass = Class.forName("androidx.javascriptengine.JavaScriptSandbox");
            jsIsolateClass = Class.forName("androidx.javascriptengine.JavaScriptIsolate");
            listenableFutureClass = ListenableFuture.class;
            futuresClass = Class.forName("com.google.common.util.concurrent.Futures");
            futureCallbackClass = FutureCallback.class;
            // Probe console callback class and create proxy once
            consoleCallbackClass = JavaScriptConsoleCallback.class;
            // The proxy answers every interface call with null and acts only for onConsoleMessage.
            // It reads the text through a reflective getMessage call on the argument's runtime
            // class and passes it to handleConsoleMessage.
            consoleCallbackProxy = java.lang.reflect.Proxy.newProxyInstance(
                    consoleCallbackClass.getClassLoader(),
                    new Class[]{consoleCallbackClass},
                    (proxy, method, args) -> {
                        if ("onConsoleMessage".equals(method.getName())) {
                            if (args != null && args.length > 0 && args[0] != null) {
                                try {
                                    String message = (String) args[0].getClass().getMethod("getMessage").invoke(args[0]);
                                    handleConsoleMessage(message);
                                } catch (Exception e) {
                                    AtomLogger.errorLog(TAG, "Error in console callback proxy: " + e.getMessage());
                                }
                            }
                        }
                        return null;
                    });
            
            // If we reach here, all classes are available
            jetpackJsAvailable = true;
            AtomLogger.infoLog(TAG, "JetpackJS classes found on classpath");
            return true;
            
        } catch (Exception e) {
            // Any exception means JetpackJS is not available
            jetpackJsAvailable = false;
            AtomLogger.infoLog(TAG, "JetpackJS classes NOT found on classpath (" + e.getMessage() + "), will use Webview fallback");
            return false;
        }
    }
    
    /**
     * Returns null when no handler was set, when it was cleared, or when the weakly held handler
     * has been garbage collected.
     */
    public final MessageHandler getMessageHandler() {
        return messageHandlerRef != null ? messageHandlerRef.get() : null;
    }

    /**
     * Only a weak reference is stored, so the caller must keep its own strong reference or
     * messages stop arriving. Passing null clears the handler.
     */
    public void setMessageHandler(MessageHandler handler) {
        // Store only a weak reference to the handler
        this.messageHandlerRef = (handler != null) ? new WeakReference<>(handler) : null;
    }

    /**
     * Create a FutureCallback proxy forwarding to the given consumers
     */
    public final Object createFutureCallbackProxy(AtomConsumer<Object> onSuccess, AtomConsumer<Throwable> onFailure) {
        // Builds a FutureCallback proxy. onSuccess and onFailure are forwarded to the consumers
        // only when exactly one argument is present; any other method does nothing and returns
        // null.
        return java.lang.reflect.Proxy.newProxyInstance(
            futureCallbackClass.getClassLoader(),
            new Class[]{futureCallbackClass},
            (proxy, method, args) -> {
                String methodName = method.getName();
                if ("onSuccess".equals(methodName) && args != null && args.length == 1) {
                    onSuccess.accept(args[0]);
                } else if ("onFailure".equals(methodName) && args != null && args.length == 1) {
                    onFailure.accept((Throwable) args[0]);
                }
                return null;
            });
    }

    /**
     * Add callback to a future via reflection
     */
    public final void addCallbackReflective(Object listenableFuture, Object futureCallback, Executor executor) {
        try {
            // Calls the static Futures.addCallback(future, callback, executor), looked up by name
            // on every call. If this fails it is only logged, so neither consumer runs and no
            // completion or failure is reported.
            futuresClass.getMethod("addCallback", listenableFutureClass, futureCallbackClass, Executor.class)
                    .invoke(null, listenableFuture, futureCallback, executor);
        } catch (Exception e) {
            AtomLogger.errorLog(TAG, "Error adding callback via reflection: " + e.getMessage());
        }
    }

    public final Executor getBackgroundExecutor() {
        // Adapts Executor.execute(Runnable) to Threads.runOnBackgroundThread, so each future
        // callback Runnable is handed to that method.
        return Threads::runOnBackgroundThread;
    }

    /**
     * Evaluate JavaScript code using JetpackJS when available
     */
    public final void evaluateJavaScriptCodeWithJetpackJS(String jsCode) {
        // Evaluation here needs a live isolate. After cleanup, or before the sandbox callback has
        // set jsIsolate, the call returns without reporting anything.
        if (isCleanedUp || jsIsolate == null) return;
        try {
            // Track performance
            EvaluationMetrics metrics = new EvaluationMetrics("JetpackJS", Build.VERSION.SDK_INT);
            PerformanceEvaluationManager.notifyEvaluationStarted("JetpackJS", Build.VERSION.SDK_INT, 
                PerformanceEvaluationManager.EvaluationType.JS_EVALUATION);
            AtomLogger.infoLog(TAG, "Evaluating JS code with JetpackJS");
            
            // Call evaluateJavaScriptAsync via reflection
            Object listenableFuture = jsIsolateClass.getMethod("evaluateJavaScriptAsync", String.class)
                    .invoke(jsIsolate, jsCode);
            Object futureCallback = createFutureCallbackProxy(result -> {
                try {
                    // The elapsed time is converted from nanoseconds to whole milliseconds. For
                    // example, a 250_000_000 ns difference gives 250 ms; integer division drops
                    // the fraction.
                    long timeMs = (System.nanoTime() - metrics.startTime) / 1_000_000;
                    // This is the change in the heap size the runtime has reserved, not in live
                    // objects, so it can be zero or negative when the heap shrinks.
                    long memBytes = Runtime.getRuntime().totalMemory() - metrics.startMemory;
                    AtomLogger.infoLog(TAG, "JS code evaluated successfully with JetpackJS. Time: " + timeMs + "ms | Memory: " + memBytes + " bytes");
                    PerformanceEvaluationManager.notifyEvaluationCompleted("JetpackJS", timeMs, memBytes,
                        PerformanceEvaluationManager.EvaluationType.JS_EVALUATION);
                } catch (Exception e) {
                    AtomLogger.errorLog(TAG, "Error processing JetpackJS result: " + e.getMessage());
                }
            }, t -> {
                try {
                    // A throwable without a message is reported as "Unknown error", so
                    // notifyEvaluationFailed always gets text.
                    String error = t.getMessage() != null ? t.getMessage() : "Unknown error";
                    AtomLogger.errorLog(TAG, "JS code evaluation failed with JetpackJS: " + error);
                    PerformanceEvaluationManager.notifyEvaluationFailed("JetpackJS", error);
                } catch (Exception e) {
                    AtomLogger.errorLog(TAG, "Error handling JetpackJS failure: " + e.getMessage());
                }
            });
            // The callback is attached after evaluation has started. A Guava ListenableFuture
            // still runs a callback added after completion, so fast results are not lost.
            addCallbackReflective(listenableFuture, futureCallback, getBackgroundExecutor());
        } catch (Exception e) {
            // Reflection failures land here, such as a missing method or an
            // InvocationTargetException; getMessage on those may be null.
            try {
                AtomLogger.errorLog(TAG, "Error evaluating JavaScript code with JetpackJS: " + e.getMessage());
                PerformanceEvaluationManager.notifyEvaluationFailed("JetpackJS", e.getMessage());
            } catch (Exception ex) {
                AtomLogger.errorLog(TAG, "Error logging failure: " + ex.getMessage());
            }
        }
    }

    /**
     * Evaluate JavaScript code using Webview as fallback
     */
    public final void evaluateWithWebview(String jsCode) {
        // Needs the WebView made by initialiseWebviewAndEvaluateJS; without it the call returns
        // silently.
        if (isCleanedUp || fallbackWebview == null) return;
        
        try {
            EvaluationMetrics metrics = new EvaluationMetrics("Webview", Build.VERSION.SDK_INT);
            PerformanceEvaluationManager.notifyEvaluationStarted("Webview", Build.VERSION.SDK_INT,
                PerformanceEvaluationManager.EvaluationType.JS_EVALUATION);
            
            // WebView calls must happen on the thread the view was created on. That is the UI
            // thread here, so evaluation is posted there.
            Threads.runOnUiAsync(() -> {
                try {
                    AtomLogger.infoLog(TAG, "Evaluating JS code with Webview");
                    // The result value passed to the callback is ignored; only timing and memory
                    // are reported.
                    fallbackWebview.evaluateJavascript(jsCode, value -> {
                        try {
                            long timeMs = (System.nanoTime() - metrics.startTime) / 1_000_000;
                            long memBytes = Runtime.getRuntime().totalMemory() - metrics.startMemory;
                            AtomLogger.infoLog(TAG, "JS code evaluated successfully with Webview. Time: " + timeMs + "ms | Memory: " + memBytes + " bytes");
                            PerformanceEvaluationManager.notifyEvaluationCompleted("Webview", timeMs, memBytes,
                                PerformanceEvaluationManager.EvaluationType.JS_EVALUATION);
                        } catch (Exception e) {
                            AtomLogger.errorLog(TAG, "Error processing Webview result: " + e.getMessage());
                        }
                    });
                } catch (Exception e) {
                    try {
                        AtomLogger.errorLog(TAG, "Error executing with Webview: " + e.getMessage());
                        PerformanceEvaluationManager.notifyEvaluationFailed("Webview", e.getMessage());
                    } catch (Exception ex) {
                        AtomLogger.errorLog(TAG, "Error logging failure: " + ex.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            try {
                AtomLogger.errorLog(TAG, "Error setting up Webview evaluation: " + e.getMessage());
                PerformanceEvaluationManager.notifyEvaluationFailed("Webview", e.getMessage());
            } catch (Exception ex) {
                AtomLogger.errorLog(TAG, "Error logging failure: " + ex.getMessage());
            }
        }
    }

    /**
     * Initialize JetpackJS and evaluate JavaScript
     */
    public final void initialiseJetpackAndEvaluateJS(Context context, String jsCode) {
        // The start notification is sent before sandbox creation, while the metrics object is
        // created only after evaluateJavaScriptAsync returns. The logged time therefore covers
        // evaluation only.
        try {
            // Track JetpackJS performance
            PerformanceEvaluationManager.notifyEvaluationStarted("JetpackJS", Build.VERSION.SDK_INT,
                PerformanceEvaluationManager.EvaluationType.JS_EVALUATION);
            
            // Create sandbox asynchronously using reflection
            Object listenableFuture = jsSandboxClass.getMethod("createConnectedInstanceAsync", Context.class)
                    .invoke(null, context);
            Object futureCallback = createFutureCallbackProxy(result -> {
                try {
                    // A sandbox that arrives after cleanup is closed at once and not used.
                    if (isCleanedUp) {
                        result.getClass().getMethod("close").invoke(result);
                        return;
                    }
                    jsSandbox = result;
                    // Order matters: the isolate is created, then the console callback is
                    // attached, then the script runs. This way console output from the very first
                    // evaluation reaches handleConsoleMessage.
                    jsIsolate = jsSandboxClass.getMethod("createIsolate").invoke(jsSandbox);
                    // Reads both jsSandbox and jsIsolate, so it must run after both fields are
                    // assigned.
                    setupConsoleCallbackReflective();
                    Object evaluationFuture = jsIsolateClass.getMethod("evaluateJavaScriptAsync", String.class)
                            .invoke(jsIsolate, jsCode);
                    EvaluationMetrics metrics = new EvaluationMetrics("JetpackJS", Build.VERSION.SDK_INT);
                    Object evaluationCallback = createFutureCallbackProxy(res -> {
                        try {
                            long timeMs = (System.nanoTime() - metrics.startTime) / 1_000_000;
                            long memBytes = Runtime.getRuntime().totalMemory() - metrics.startMemory;
                            AtomLogger.infoLog(TAG, "JS Initialization and Execution finished with JetpackJS. Time: " + timeMs + "ms | Memory: " + memBytes + " bytes");
                            PerformanceEvaluationManager.notifyEvaluationCompleted("JetpackJS", timeMs, memBytes,
                                PerformanceEvaluationManager.EvaluationType.JS_EVALUATION);
                        } catch (Exception ex) {
                            AtomLogger.errorLog(TAG, "Error in JetpackJS completion callback: " + ex.getMessage());
                        }
                    }, t -> {
                        try {
                            String error = t.getMessage() != null ? t.getMessage() : "Unknown error";
                            AtomLogger.errorLog(TAG, "JS Evaluation failed during initialization: " + error);
                            PerformanceEvaluationManager.notifyEvaluationFailed("JetpackJS", error);
                        } catch (Exception ex) {
                            AtomLogger.errorLog(TAG, "Error handling JetpackJS failure: " + ex.getMessage());
                        }
                    });
                    addCallbackReflective(evaluationFuture, evaluationCallback, getBackgroundExecutor());
                } catch (Exception inner) {
                    try {
                        AtomLogger.errorLog(TAG, "Error during JetpackJS setup: " + inner.getMessage());
                        PerformanceEvaluationManager.notifyEvaluationFailed("JetpackJS", inner.getMessage());
                    } catch (Exception ex) {
                        AtomLogger.errorLog(TAG, "Error logging failure: " + ex.getMessage());
                    }
                }
            }, t -> {
                // If sandbox creation fails asynchronously, the failure is only reported. No
                // WebView fallback is started from this path.
                try {
                    String error = t.getMessage() != null ? t.getMessage() : "Sandbox creation failed";
                    AtomLogger.errorLog(TAG, "Failed to initialize JavaScriptSandbox: " + error);
                    PerformanceEvaluationManager.notifyEvaluationFailed("JetpackJS", error);
                } catch (Exception e) {
                    AtomLogger.errorLog(TAG, "Error handling sandbox failure: " + e.getMessage());
                }
            });
            addCallbackReflective(listenableFuture, futureCallback, getBackgroundExecutor());
            
        } catch (Exception e) {
            try {
                // A synchronous setup failure falls back to the WebView only when the manufacturer
                // is exactly "Amazon", compared case-sensitively. On other devices the script is
                // not run at all.
                AtomLogger.errorLog(TAG, "Error initialising JetpackJS: " + e.getMessage() + " attempting Webview based execution");
                PerformanceEvaluationManager.notifyEvaluationFailed("JetpackJS", e.getMessage());
                // Amazon devices: if JetPack fails to initialise, fallback to Webview
                if(Build.MANUFACTURER.equals("Amazon")) {
                    initialiseWebviewAndEvaluateJS(context, jsCode);
                }
            } catch (Exception ex) {
                AtomLogger.errorLog(TAG, "Error logging failure: " + ex.getMessage());
            }
        }
    }
    
    /**
     * Set up console callback for JetpackJS using reflection
     */
    public final void setupConsoleCallbackReflective() {
        try {
            // Check if feature is supported via reflection
            String featureMessaging = (String) jsSandboxClass.getField("JS_FEATURE_CONSOLE_MESSAGING").get(null);
            boolean isSupported = (boolean) jsSandboxClass.getMethod("isFeatureSupported", String.class)
                    .invoke(jsSandbox, featureMessaging);
            // consoleCallbackProxy is null after cleanup or when the probe did not complete.
            // Without the callback the script still runs, but no messages reach the handler.
            if (isSupported && consoleCallbackProxy != null) {
                Method setConsole = jsIsolateClass.getMethod("setConsoleCallback", consoleCallbackClass);
                setConsole.invoke(jsIsolate, consoleCallbackProxy);
                AtomLogger.infoLog(TAG, "Console callback set successfully");
            } else {
                AtomLogger.errorLog(TAG, "Console messaging not supported or proxy not initialized");
            }
        } catch (Exception e) {
            AtomLogger.errorLog(TAG, "Error setting up console callback via reflection: " + e.getMessage());
        }
    }
    
    /**
     * Initialize Webview and evaluate JavaScript (fallback)
     */
    public final void initialiseWebviewAndEvaluateJS(Context context, String jsCode) {
        try {
            EvaluationMetrics metrics = new EvaluationMetrics("Webview", Build.VERSION.SDK_INT);
            PerformanceEvaluationManager.notifyEvaluationStarted("Webview", Build.VERSION.SDK_INT, 
                PerformanceEvaluationManager.EvaluationType.JS_EVALUATION);
                
            // The WebView is built inside the UI task. fallbackWebview therefore stays null until
            // that task runs, and evaluateJavaScriptCode called earlier finds neither engine.
            Threads.runOnUiAsync(() -> {
                try {
                    // Create a Webview instance
                    fallbackWebview = new WebView(context);
                    fallbackWebview.getSettings().setJavaScriptEnabled(true);
                    // Act as console listener
                    fallbackWebview.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public boolean onConsoleMessage(ConsoleMessage msg) {
                            // Returning true marks the console message as handled by this client.
                            // Every message, JSON or not, is passed to handleConsoleMessage.
                            handleConsoleMessage(msg.message());
                            return true;
                        }
                    });
                    // Execute JavaScript
                    fallbackWebview.evaluateJavascript(jsCode, value -> {
                        try {
                            long timeMs = (System.nanoTime() - metrics.startTime) / 1_000_000;
                            long memBytes = Runtime.getRuntime().totalMemory() - metrics.startMemory;
                            AtomLogger.infoLog(TAG, "JS Initialization and Execution finished with Webview. Time: " + timeMs + "ms | Memory: " + memBytes + " bytes");
                            PerformanceEvaluationManager.notifyEvaluationCompleted("Webview", timeMs, memBytes, 
                                PerformanceEvaluationManager.EvaluationType.JS_EVALUATION);
                        } catch (Exception e) {
                            AtomLogger.errorLog(TAG, "Error in Webview completion callback: " + e.getMessage());
                        }
                    });
                } catch (Exception e) {
                    try {
                        AtomLogger.errorLog(TAG, "Error running JS with Webview: " + e.getMessage());
                        PerformanceEvaluationManager.notifyEvaluationFailed("Webview", e.getMessage());
                    } catch (Exception ex) {
                        AtomLogger.errorLog(TAG, "Error logging failure: " + ex.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            try {
                AtomLogger.errorLog(TAG, "Error initialising Webview: " + e.getMessage());
                PerformanceEvaluationManager.notifyEvaluationFailed("Webview", e.getMessage());
            } catch (Exception ex) {
                AtomLogger.errorLog(TAG, "Error logging failure: " + ex.getMessage());
            }
        }
    }

    /**
     * Handle console messages from JavaScript
     */
    public final void handleConsoleMessage(String message) {
        // Only text whose first character is "{" is parsed. Plain console.log strings, or JSON
        // with leading whitespace, are dropped without logging.
        if (message == null || !message.startsWith("{")) {
            return;
        }
        
        try {
            JSONObject json = new JSONObject(message);
            // optString returns "" when "type" is missing. dispatchMessage then drops the message.
            String type = json.optString("type");
            
            // A chunk looks like
            // {"type":"chunked_msg","id":...,"index":...,"total":...,"chunk":...}, and its text
            // pieces are buffered until the final one arrives.
            if ("chunked_msg".equals(type)) {
                handleChunkedMessage(json);
            } else {
                // A missing payload becomes "". A non-string payload, such as a nested object, is
                // passed on as its JSON text.
                String payload = json.optString("payload", "");
                dispatchMessage(type, payload);
            }
        } catch (Exception e) {
            AtomLogger.errorLog(TAG, "Error parsing console message: " + e.getMessage());
        }
    }

    /**
     * Reassemble messages sent in chunks
     */
    public final void handleChunkedMessage(JSONObject chunk) throws JSONException {
        // getString and getInt throw JSONException for missing or mistyped fields. The catch in
        // handleConsoleMessage logs that exception and the chunk is discarded.
        String id = chunk.getString("id");
        int index = chunk.getInt("index");
        int total = chunk.getInt("total");
        String data = chunk.getString("chunk");

        String completedMessage = null;
        // The lock makes get-or-create, append and remove one atomic step per chunk.
        // ConcurrentHashMap alone does not make that sequence atomic.
        synchronized (messageChunks) {
            StringBuilder sb = messageChunks.get(id);
            if (sb == null) {
                sb = new StringBuilder();
                messageChunks.put(id, sb);
            }
            // Text is appended in arrival order, and index is used only to detect the end. For
            // example, with total 3, the chunks {"ty then pe":"x" then } join on index 2 into
            // {"type":"x"}, which is dispatched with payload "".
            sb.append(data);

            // Check if this is the last chunk
            if (index == total - 1) {
                completedMessage = messageChunks.remove(id).toString();
            }
        }
        // The completed text is reparsed outside the lock, so the handler never runs while
        // messageChunks is held. A reassembled message that is itself chunked recurses through the
        // same path.
        if (completedMessage != null) {
            handleConsoleMessage(completedMessage);
        }
    }

    /**
     * Dispatch message to the handler
     */
    public final void dispatchMessage(String type, String payload) {
        // Empty types are ignored. type is never null here, because optString does not return
        // null.
        if (type.isEmpty()) {
            return;
        }

        // The handler is fetched on every dispatch. If it has been collected, the message is
        // dropped without notice.
        MessageHandler handler = getMessageHandler();
        if (handler != null) {
            // The handler is responsible for thread safety
            handler.handleMessage(type, payload);
        }
    }

    /**
     * Evaluate JavaScript code (public API)
     */
    public void evaluateJavaScriptCode(String jsCode) {
        // After cleanup, the call reports a failure under the engine name "UNKNOWN" instead of
        // evaluating.
        if (isCleanedUp) {
            AtomLogger.errorLog(TAG, "Cannot evaluate code: JavaScriptManager is cleaned up");
            PerformanceEvaluationManager.notifyEvaluationFailed("UNKNOWN", "JavaScriptManager is cleaned up");
            return;
        }
        
        // JetpackJS is preferred whenever an isolate exists; the WebView is used only when there
        // is no isolate.
        if (jsIsolate != null) {
            // JetpackJS is initialized
            evaluateJavaScriptCodeWithJetpackJS(jsCode);
        } else if (fallbackWebview != null) {
            // Webview is available
            evaluateWithWebview(jsCode);
        } else {
            // Neither JetpackJS nor Webview is available
            AtomLogger.errorLog(TAG, "Neither JetpackJS isolate nor Webview initialized");
            PerformanceEvaluationManager.notifyEvaluationFailed("UNKNOWN", "Neither JetpackJS isolate nor Webview initialized");
        }
    }

    /**
     * Initialize JavaScript execution (public API)
     * Logic: API >= 26 AND not Amazon device AND not forced Webview mode -> check JetpackJS, fallback to Webview if unavailable
     * Otherwise -> use Webview only
     */
    public void initialiseJS(Context context, String jsCode) {
        if (isCleanedUp) {
            AtomLogger.errorLog(TAG, "Cannot initialize: JavaScriptManager is cleaned up");
            PerformanceEvaluationManager.notifyEvaluationFailed("UNKNOWN", "JavaScriptManager is cleaned up");
            return;
        }
        
        // Stored before engine selection, so the periodic rerun uses this script whichever engine
        // is chosen.
        this.jsScript = jsCode; // Store for periodic refresh
        
        // Check conditions for JetpackJS
        boolean shouldTryJetpackJS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && 
                                     !Build.MANUFACTURER.equals("Amazon") &&
                                     !Atom.isUseWebViewJS();
        
        // Short-circuit evaluation means the class probe runs only when the device conditions
        // allow JetpackJS. A failed probe falls through to the WebView.
        if (shouldTryJetpackJS && probeJetpackJsClasses()) {
            // API >= 26, not Amazon, and JetpackJS available - use JetpackJS
            initialiseJetpackAndEvaluateJS(context, jsCode);
        } else {
            // Either API < 26, Amazon device, JetpackJS not available, or forced Webview mode - use Webview
            initialiseWebviewAndEvaluateJS(context, jsCode);
        }
    }

    /**
     * Start periodic JavaScript execution
     */
    public void startPeriodicExecution(int delaySeconds) {
        // Stopping first cancels any pending run and nulls the handler, so the check below always
        // creates a fresh Handler.
        stopPeriodicExecution(); // Stop any existing periodic execution
        
        if (periodicHandler == null) {
            periodicHandler = new Handler(Looper.getMainLooper());
        }
        
        // The delay is clamped to at least 10 seconds: 3 becomes 10, or 10000 ms, while 60 gives
        // 60000 ms. Casting to long before multiplying keeps large values such as 3_000_000 s from
        // overflowing int.
        int safeDelaySeconds = Math.max(10, delaySeconds);
        // The task is posted once. It reads jsScript when it runs, so a cleanup in between nulls
        // the script and the run is skipped.
        periodicHandler.postDelayed(() -> {
            if (jsScript != null && !jsScript.isEmpty()) {
                evaluateJavaScriptCode(jsScript);
            }
        }, (long) safeDelaySeconds * 1000);
    }

    /**
     * Stop periodic JavaScript execution
     */
    public void stopPeriodicExecution() {
        if (periodicHandler != null) {
            // A null token removes every pending callback and message on this handler.
            periodicHandler.removeCallbacksAndMessages(null);
            periodicHandler = null;
        }
    }

    /**
     * Clean up all resources
     */
    public void cleanup() {
        // Close JetpackJS resources
        if (jsIsolate != null) {
            // The isolate is closed before the sandbox that created it.
            try {
                jsIsolate.getClass().getMethod("close").invoke(jsIsolate);
            } catch (Exception e) {
                AtomLogger.errorLog(TAG, "Error closing isolate: " + e.getMessage());
            }
        }
        if (jsSandbox != null) {
            try {
                jsSandbox.getClass().getMethod("close").invoke(jsSandbox);
            } catch (Exception e) {
                AtomLogger.errorLog(TAG, "Error closing sandbox: " + e.getMessage());
            }
        }
        
        // Destroy and detach webview on the UI thread
        if (fallbackWebview != null) {
            // Teardown is posted to the main looper because WebView calls must run on its thread.
            // The field is checked again inside the task because it can change between posting and
            // running.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (fallbackWebview != null) {
                    try { 
                        fallbackWebview.stopLoading(); 
                    } catch (Exception e) {
                        AtomLogger.errorLog(TAG, "Error stopping Webview loading: " + e.getMessage());
                    }
                    try { 
                        fallbackWebview.setWebChromeClient(null); 
                    } catch (Exception e) {
                        AtomLogger.errorLog(TAG, "Error setting WebChromeClient to null: " + e.getMessage());
                    }
                    try { 
                        fallbackWebview.setWebViewClient(null); 
                    } catch (Exception e) {
                        AtomLogger.errorLog(TAG, "Error setting WebviewClient to null: " + e.getMessage());
                    }
                    try { 
                        fallbackWebview.destroy(); 
                    } catch (Exception e) {
                        AtomLogger.errorLog(TAG, "Error destroying Webview: " + e.getMessage());
                    }
                    fallbackWebview = null;
                    AtomLogger.infoLog(TAG, "Webview cleanup complete");
                }
            });
        }
        
        // Clear references
        jsIsolate = null;
        jsSandbox = null;
        jsScript = null;
        consoleCallbackProxy = null;
        
        // Stop periodic execution
        stopPeriodicExecution();
        
        // Clear message chunks
        messageChunks.clear();
        
        // Set last. A sandbox that finishes creating after this point is closed by its success
        // callback instead of being stored.
        isCleanedUp = true;
    }

    // Method to pre-load JetpackJS classes if needed (without creating sandbox)
    public void preLoadJetpackClasses() {
        // probeJetpackJsClasses already returns early on success; this check only avoids taking
        // its lock.
        if (!jetpackJsAvailable) {
            probeJetpackJsClasses();
        }
    }
}
