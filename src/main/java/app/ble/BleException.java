/*
 * Exception carrying a numeric lock-stack code, with a message built from that code so logs show
 * both.
 */
package app.ble;

/**
 * An error of the lock stack, identified by its code.
 */
public class BleException extends Exception {
    private final int code;

    public BleException(int code) {
        // describe runs before the field is set, so it takes the code as an argument; 408 gives
        // "408: Connection failed".
        super(code + ": " + describe(code));
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private static String describe(int code) {
        switch (code) {
            case 401: return "An operation is already running";
            case 402: return "Invalid key";
            case 403: return "Bluetooth not supported";
            case 404: return "Permission missing";
            case 405: return "Bluetooth disabled";
            case 406: return "Disconnected";
            case 407: return "Operation cancelled";
            case 408: return "Connection failed";
            case 409: return "Service not found";
            case 410: return "Timeout, no lock found";
            case 411: return "Write failed";
            case 412: return "Unsupported protocol version";
            case 413: return "Protocol stack error";
            case 414: return "Operation refused by the lock";
            case 416: return "Scan failed";
            // Two codes share one text; getCode still tells them apart.
            case 502: case 505: return "Location disabled";
            // Codes without a case, such as the 400 the handshake reports, get this text.
            default: return "Unknown error";
        }
    }
}
