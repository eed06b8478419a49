/*
 * Wraps raw audit bytes and reads the first byte as the result, turned into an unsigned
 * ProtocolStatus.
 */
package app.ble;

/**
 * The audit value a lock leaves in a key: a result byte followed by the audit entries.
 */
public class StatusPayload {
    private final byte[] data;

    public StatusPayload(byte[] data) {
        this.data = data;
    }

    public byte[] toByteArray() {
        return data;
    }

    /**
     * The result byte, or null when there is none.
     */
    public Byte getStatus() {
        return data == null || data.length == 0 ? null : data[0];
    }

    public ProtocolStatus getPayload() {
        // The mask & 0xFF keeps the byte unsigned: a result byte of 0xFE becomes code 254, not -2.
        return new ProtocolStatus(getStatus() & 0xFF);
    }
}
