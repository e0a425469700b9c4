package com.belrivia.atom.sdk.utils.reflection;

/** Looks up optional classes by name. */
public final class Reflections {

    private Reflections() {
    }

    /** True when the class can be loaded; it is not initialised. */
    public static boolean isClassInClasspath(String className) {
        try {
            // With false, the class's static initialisers do not run.
            Class.forName(className, false, Reflections.class.getClassLoader());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
