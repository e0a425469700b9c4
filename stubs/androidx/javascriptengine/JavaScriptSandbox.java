// Stand-in for androidx.javascriptengine.JavaScriptSandbox (androidx.javascriptengine:javascriptengine,
// served only from Google's Maven repository): here JavaScript runs in-process on Mozilla Rhino
// (see JavaScriptIsolate) instead of the WebView's isolated process.
package androidx.javascriptengine;

import android.content.Context;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/** Creates isolates; "connected" at once since no service is bound. */
public final class JavaScriptSandbox implements AutoCloseable {

    /** Feature: console messages reach a {@link JavaScriptConsoleCallback}. */
    public static final String JS_FEATURE_CONSOLE_MESSAGING = "JS_FEATURE_CONSOLE_MESSAGING";

    private final Context context;

    private JavaScriptSandbox(Context context) {
        this.context = context;
    }

    public static ListenableFuture<JavaScriptSandbox> createConnectedInstanceAsync(Context context) {
        return Futures.immediateFuture(new JavaScriptSandbox(context));
    }

    /** New isolate with its own global scope; console callbacks run on the main thread. */
    public JavaScriptIsolate createIsolate() {
        return new JavaScriptIsolate(context.getMainExecutor());
    }

    public boolean isFeatureSupported(String feature) {
        // Only console messaging is reported here, while the library reports every feature the
        // installed WebView provides.
        return JS_FEATURE_CONSOLE_MESSAGING.equals(feature);
    }

    /** Nothing to unbind here; each isolate ends with its own close. */
    @Override
    public void close() {
    }
}
