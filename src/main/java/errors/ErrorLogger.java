/*
 * Captures a throwable that the caller has chosen to swallow: it is logged and handed back as a
 * Failure, which callers test with instanceof to pick their fallback.
 */
package errors;

import android.util.Log;

import outcome.Failure;

public final class ErrorLogger {

    private ErrorLogger() {}

    public static Failure capture(Throwable error) {
        Log.w("SixTubeErrors", "Captured: " + error, error);
        return new Failure(error);
    }
}
