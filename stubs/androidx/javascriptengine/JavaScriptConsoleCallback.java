// Stand-in for androidx.javascriptengine.JavaScriptConsoleCallback (androidx.javascriptengine:javascriptengine,
// served only from Google's Maven repository): receives the console messages of a JavaScriptIsolate.
package androidx.javascriptengine;

/** Receives console messages (console.log, console.error...) of an isolate. */
public interface JavaScriptConsoleCallback {

    /** Called once per console call of the script. */
    void onConsoleMessage(ConsoleMessage message);

    /** One console message: the text the console call formatted from its arguments. */
    final class ConsoleMessage {
        private final String message;

        ConsoleMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
