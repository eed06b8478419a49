/*
 * Read-only view over a lock response of at least five bytes. Bytes 0 and 1 form the header, byte
 * 2 is the status and byte 4 is the lock status.
 */
package app.ble;

public class ResponseFrame {
    private final byte[] data;

    public ResponseFrame(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Null argument");
        }

        // Rejecting shorter data here keeps the fixed-index getters below within bounds.
        if (data.length < 5) {
            throw new IllegalArgumentException("Invalid data length");
        }

        this.data = data;
    }

    public byte getStatusByte() {
        return data[2];
    }

    public LockStatus getLockStatus() {
        return new LockStatus(data[4]);
    }

    public boolean hasValidHeader() {
        return data[0] == (byte) 0x99 && data[1] == 0x01;
    }

    public boolean isNear() {
        return this.getLockStatus().proximity() == LockStatus.Proximity.NEAR;
    }
}
