/*
 * Treats byte arrays as unsigned big-endian numbers for masking, OR and shifts, always returning
 * an array as long as the first argument.
 */
package app.ble;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Bitwise operations on big-endian byte arrays; results keep the length of their input.
 */
public class BitOps {

    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * mask here, and b in orBytes, must be at least as long as the first array, or indexing
     * throws.
     */
    public static byte[] applyMask(byte[] bytes, byte[] mask) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = (byte) (bytes[i] & mask[i]);
        }
        return result;
    }

    public static byte[] orBytes(byte[] a, byte[] b) {
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] | b[i]);
        }
        return result;
    }

    public static byte[] shiftLeft(byte[] bytes, int bits) {
        return fit(new BigInteger(1, bytes).shiftLeft(bits), bytes.length);
    }

    public static byte[] shiftRight(byte[] bytes, int bits) {
        return fit(new BigInteger(1, bytes).shiftRight(bits), bytes.length);
    }

    /**
     * Keeps the low length bytes right-aligned, dropping overflow and the sign byte of
     * toByteArray; for example {0x80} shifted left by 1 is 256, raw {0x01,0x00}, result {0x00}.
     */
    private static byte[] fit(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        byte[] result = new byte[length];
        int n = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - n, result, length - n, n);
        return result;
    }
}
