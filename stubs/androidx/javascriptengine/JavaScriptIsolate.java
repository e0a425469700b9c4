// Stand-in for androidx.javascriptengine.JavaScriptIsolate (androidx.javascriptengine:javascriptengine,
// served only from Google's Maven repository): hands on to Mozilla Rhino (interpreted mode, ES6),
// one dedicated thread per isolate owning the Rhino Context and the global scope.
package androidx.javascriptengine;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import org.mozilla.javascript.NativeConsole;
import org.mozilla.javascript.ScriptableObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** A JavaScript environment; scripts evaluated in it share one global scope until close. */
public final class JavaScriptIsolate implements AutoCloseable {

    // An open isolate stays reachable (as the real one is held by its sandbox service), and with it its console callback.
    private static final Set<JavaScriptIsolate> OPEN = ConcurrentHashMap.newKeySet();

    private final ListeningExecutorService thread = MoreExecutors.listeningDecorator(
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "JavaScriptIsolate");
                t.setDaemon(true);
                return t;
            }));
    private final Executor callbackExecutor;
    private volatile JavaScriptConsoleCallback consoleCallback;
    private org.mozilla.javascript.Context cx;
    private ScriptableObject scope;

    JavaScriptIsolate(Executor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
        OPEN.add(this);
        thread.execute(() -> {
            cx = org.mozilla.javascript.Context.enter();
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            scope = cx.initStandardObjects();
            NativeConsole.init(scope, false, (c, s, level, args, stack) -> {
                JavaScriptConsoleCallback callback = consoleCallback;
                if (callback != null) {
                    JavaScriptConsoleCallback.ConsoleMessage message =
                            new JavaScriptConsoleCallback.ConsoleMessage(NativeConsole.format(c, s, args));
                    callbackExecutor.execute(() -> callback.onConsoleMessage(message));
                }
            });
        });
    }

    /** Evaluates the code in this isolate; the future gives the string value of the last expression. */
    public ListenableFuture<String> evaluateJavaScriptAsync(String code) {
        // A script error fails this future with Rhino's exception, where the library's isolate
        // fails it with EvaluationFailedException.
        return thread.submit(() -> org.mozilla.javascript.Context.toString(
                cx.evaluateString(scope, code, "<script>", 1, null)));
    }

    public void setConsoleCallback(JavaScriptConsoleCallback callback) {
        consoleCallback = callback;
    }

    /** Ends the isolate: pending evaluations still run, later ones are refused. */
    @Override
    public void close() {
        if (OPEN.remove(this)) {
            thread.execute(org.mozilla.javascript.Context::exit);
            thread.shutdown();
        }
    }
}
