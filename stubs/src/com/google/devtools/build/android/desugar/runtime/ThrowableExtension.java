/*
 * Stand-in for the desugar runtime's ThrowableExtension (a build tool's runtime, not served
 * here): prints the throwable's stack trace.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
