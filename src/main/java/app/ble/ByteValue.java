/*
 * Holds a value reduced to one unsigned byte, so add wraps: 200 plus 100 gives 44, and of(-1)
 * gives 255.
 */
package app.ble;

/**
 * An unsigned byte, 0 to 255.
 */
public class ByteValue {
    private final int value;

    private ByteValue(int value) {
        this.value = value & 0xFF;
    }

    public static ByteValue of(int value) {
        return new ByteValue(value);
    }

    public ByteValue add(ByteValue other) {
        return of(value + other.value);
    }

    public int intValue() {
        return value;
    }

    public byte byteValue() {
        return (byte) value;
    }
}
