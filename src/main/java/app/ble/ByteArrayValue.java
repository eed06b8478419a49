/*
 * Wraps a byte array as a comparable value. compareTo orders by the unsigned big-endian number
 * from ByteUtils.toLong, while equals and hashCode use the exact bytes. As a result, {0x00, 0x01}
 * and {0x01} compare as 0 yet are not equal.
 */
package app.ble;

import java.util.Arrays;

public class ByteArrayValue implements Comparable<ByteArrayValue> {
    public static final byte[] CODE_0 = new byte[]{0};
    public static final byte[] CODE_1 = new byte[]{1};
    public static final byte[] CODE_2 = new byte[]{2};
    public static final byte[] CODE_3 = new byte[]{3};
    @Deprecated
    public static final byte[] CODE_10 = new byte[]{10};
    public static final byte[] CODE_11 = new byte[]{11};
    public static final byte[] CODE_16 = new byte[]{16};
    /**
     * This field is public and mutable, so changing it while the object is in a hashed collection
     * changes its hash.
     */
    public byte[] value;

    public ByteArrayValue(byte[] value) {
        this.value = value;
    }

    public int compareTo(ByteArrayValue other) {
        long thisLong = ByteUtils.toLong(this.value);
        long otherLong = ByteUtils.toLong(other.value);
        if (thisLong < otherLong) {
            return -1;
        } else {
            return thisLong > otherLong ? 1 : 0;
        }
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (!(obj instanceof ByteArrayValue)) {
            return false;
        } else {
            ByteArrayValue other = (ByteArrayValue) obj;
            return Arrays.equals(this.value, other.value);
        }
    }

    public int hashCode() {
        byte[] bytes = this.value;
        int length = bytes.length;
        int hashcode = 1;

        for (int i = 0; i < length; ++i) {
            // Bytes are added as signed values, so 0xFF contributes -1; equal arrays always give
            // equal hashes.
            hashcode = hashcode * 17 + bytes[i];
        }
        return hashcode;
    }

    public String toString() {
        return this.value == null ? "" : ByteUtils.toHexString(this.value);
    }
}
