/*
 * Maps one result byte to ACCEPTED or REJECTED by searching the enum for the matching code.
 */
package app.ble;

/**
 * The result bytes of a lock operation that end it as a finished event.
 */
public class ResponseCode {

    public enum Status {
        ACCEPTED((byte) 0x02),
        REJECTED((byte) 0x03);

        private final byte code;

        Status(byte code) {
            this.code = code;
        }
    }

    /**
     * Returns null for a byte that is neither ACCEPTED nor REJECTED.
     */
    public static Status fromByte(byte code) {
        // A linear search over the constants; for example, 0x02 yields ACCEPTED.
        for (Status status : Status.values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }
}
