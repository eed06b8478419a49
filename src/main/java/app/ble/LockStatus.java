/*
 * Reads a flag byte: ByteBits.isBitSet at index 1 reports the secure flag, and index 0 gives
 * REMOTE when set and NEAR when clear.
 */
package app.ble;

public class LockStatus {
    private final byte flags;

    public LockStatus(byte flags) {
        this.flags = flags;
    }

    public boolean hasSecureFlag() {
        return ByteBits.isBitSet(this.flags, 1);
    }

    public LockStatus.Proximity proximity() {
        return ByteBits.isBitSet(this.flags, 0) ? LockStatus.Proximity.REMOTE : LockStatus.Proximity.NEAR;
    }

    public static enum Proximity {
        NEAR,
        REMOTE;
    }
}
