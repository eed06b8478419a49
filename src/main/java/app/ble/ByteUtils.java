/*
 * Static helpers for byte arrays: big-endian conversion to and from long, uppercase hex text,
 * prepending, copying, concatenation and rotation by one position.
 */
package app.ble;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ByteUtils {
    /**
     * Reads the bytes as an unsigned big-endian number, so {0x01, 0x02} gives 258 and an empty
     * array gives 0. With more than eight bytes the earlier ones are shifted out, leaving the last
     * eight.
     */
    public static long toLong(byte[] bytes) {
        long result = 0L;

        for (int i = 0; i < bytes.length; ++i) {
            result = result << 8;
            result += bytes[i] & 255;
        }

        return result;
    }

    public static String toHex(byte b) {
        return String.format("%02X", b & 255);
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(toHex(b));
        }

        return sb.toString();
    }

    public static byte[] prepend(byte valueToPrepend, byte[] tail) {
        byte[] result = new byte[1 + tail.length];
        System.arraycopy(tail, 0, result, 1, tail.length);
        result[0] = valueToPrepend;
        return result;
    }

    public static byte[] longToBytes(long value) {
        // ByteBuffer writes big-endian by default, so 1 becomes seven 0x00 bytes followed by 0x01.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(value);
        return buffer.array();
    }

    public static byte[] copyBytes(byte[] bytesToCopy) {
        byte[] copy = null;
        if (bytesToCopy != null) {
            copy = bytesToCopy.clone();
        }
        return copy;
    }

    /**
     * An empty array gives null, and a one-byte array comes back as the same instance. Longer
     * input gives a new array with the bytes moved by one position.
     */
    public static byte[] rotate(byte[] data, Side side) {
        byte[] rotated;

        if (data.length == 0) {
            // Original data is empty; nothing to do
            rotated = null;
        } else if (data.length == 1) {
            // Original data is only one byte; nothing to do
            rotated = data;
        } else if (side == Side.LEFT) {
            rotated = rotateLeft(data);
        } else {
            rotated = rotateRight(data);
        }

        return rotated;
    }

    /**
     * Moves the first byte to the end, so {1, 2, 3} becomes {2, 3, 1}.
     */
    private static byte[] rotateLeft(byte[] data) {
        int size = data.length;
        byte[] rotated = new byte[size];

        byte firstByte = data[0];
        System.arraycopy(data, 1, rotated, 0, size - 1);
        rotated[size - 1] = firstByte;

        return rotated;
    }

    /**
     * If one side is null the result is a copy of the other, and if both are null the result is
     * null.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        if (a == null) {
            return ByteUtils.copyBytes(b);
        }
        if (b == null) {
            return ByteUtils.copyBytes(a);
        }
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Moves the last byte to the front, so {1, 2, 3} becomes {3, 1, 2}.
     */
    private static byte[] rotateRight(byte[] data) {
        int size = data.length;
        byte[] rotated = new byte[size];

        byte lastByte = data[data.length - 1];
        System.arraycopy(data, 0, rotated, 1, size - 1);
        rotated[0] = lastByte;

        return rotated;
    }
}
