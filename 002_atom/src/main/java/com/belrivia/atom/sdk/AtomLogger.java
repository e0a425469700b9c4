/*
 * Thin wrappers over android.util.Log with fixed or prefixed tags; every method except error
 * replaces a null message with "null message".
 */
package com.belrivia.atom.sdk;

import android.util.Log;

import java.util.Objects;

public class AtomLogger {

    public static void error(String s) {
        Log.e("ATOM SDK Error", s);
    }

    public static void exception(String tag, String s) {
        // The tag is "ATOM_EXCEPTION " plus the caller's tag, for example "ATOM_EXCEPTION Atom".
        Log.e("ATOM_EXCEPTION " + tag,
                Objects.requireNonNullElse(s, "null message"));
    }


    public static void infoLog(String fromWhere, String s) {
        String tag = "ATOM_SDK " + fromWhere;

        Log.i(tag, Objects.requireNonNullElse(s, "null message"));
    }

    public static void debug(String s) {
        Log.d("ATOM SDK Debug", Objects.requireNonNullElse(s, "null message"));
    }

    public static void errorLog(String simpleName, String s) {
        Log.e(simpleName, Objects.requireNonNullElse(s, "null message"));
    }
}
