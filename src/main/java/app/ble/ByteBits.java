/*
 * Tests one bit of a byte; for example, isBitSet((byte) 0x04, 2) is true.
 */
package app.ble;

public class ByteBits {
    public static boolean isBitSet(byte b, int pos) {
        return 1 == (0x1 & (b >> pos));
    }
}
