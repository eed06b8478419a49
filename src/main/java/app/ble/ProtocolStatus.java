/*
 * Holds an integer status code that cannot change; it prints as ProtocolStatus(code=N) for logs.
 */
package app.ble;

/**
 * The result of a lock operation; code 2 means the door was opened.
 */
public class ProtocolStatus {
    private final int code;

    public ProtocolStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "ProtocolStatus(code=" + code + ")";
    }
}
