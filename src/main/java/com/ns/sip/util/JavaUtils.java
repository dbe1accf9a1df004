package com.ns.sip.util;

/**
 * Small helpers over plain Java types.
 */
public final class JavaUtils {
    private JavaUtils() {
    }

    /** The innermost cause of the throwable, or the throwable itself when it has none. */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable root = throwable;
        // Stops at a throwable that names itself as its cause, instead of looping on it.
        while (root.getCause() != null && root.getCause() != root)
            root = root.getCause();
        return root;
    }
}
