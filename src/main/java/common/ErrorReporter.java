package common;

import android.util.Log;

/** Reports errors that the app catches and goes on from. */
public final class ErrorReporter {

    public static void report(Exception e) {
        // getMessage() may be null; valueOf turns it into "null".
        Log.e("ErrorReporter", String.valueOf(e.getMessage()), e);
    }
}
