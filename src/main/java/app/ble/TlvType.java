package app.ble;

/**
 * Types definition for TLV encoding, comprising primitive and constructed
 */
public enum TlvType {
    /**
     * Each type is encoded as a single byte: 0x00 for primitive and 0x01 for constructed.
     */
    Primitive((byte) 0x00),
    Constructed((byte) 0x01);

    private final byte code;

    TlvType(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return this.code;
    }
}
