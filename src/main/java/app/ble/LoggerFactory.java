/*
 * Builds Logger instances that forward each level to the matching android.util.Log call, under one
 * tag taken from LogTags.forClass.
 */
package app.ble;

import android.util.Log;

/**
 * Gives each class a Logger writing to android.util.Log under the class's tag.
 */
public class LoggerFactory {

    /**
     * Every call makes a new Logger; the tag is computed once and captured, so all messages from
     * that logger share it.
     */
    public static Logger getLogger(Class clazz) {
        final String tag = LogTags.forClass(clazz);
        return new Logger() {
            public void logDebug(String message) { Log.d(tag, message); }
            public void logInfo(String message) { Log.i(tag, message); }
            public void logWarning(String message) { Log.w(tag, message); }
            public void logWarningWithCause(String message, Throwable throwable) { Log.w(tag, message, throwable); }
            public void logError(String message) { Log.e(tag, message); }
            public void logErrorWithCause(String message, Throwable throwable) { Log.e(tag, message, throwable); }
        };
    }
}
