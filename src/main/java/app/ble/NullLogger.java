/*
 * Implements Logger with empty methods, so every message and cause passed to it is discarded and
 * nothing is written.
 */
package app.ble;

public class NullLogger implements Logger {

	public NullLogger() {
	}

	@Override
	public void logDebug(String message) {
	}

	@Override
	public void logInfo(String message) {
	}

	@Override
	public void logError(String message) {
	}

	@Override
	public void logWarning(String message) {
	}

	@Override
	public void logErrorWithCause(String message, Throwable cause) {
	}

	@Override
	public void logWarningWithCause(String message, Throwable cause) {
	}
}
