package app.ble;

/**
 * The logger interface used by internal classes to log the flow of execution.
 */
public interface Logger {

    void logDebug(String message);

    void logInfo(String message);

    void logWarning(String message);

    /**
     * The WithCause variants also carry the throwable behind the message.
     */
    void logWarningWithCause(String message, Throwable throwable);

    void logError(String message);

    void logErrorWithCause(String message, Throwable throwable);

}
