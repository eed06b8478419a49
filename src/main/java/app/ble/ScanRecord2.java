package app.ble;

import android.util.SparseArray;

/**
 * One AD structure of an advertisement: its type and its data.
 */
public class ScanRecord2 {
    private final int type;
    private final byte[] data;

    private ScanRecord2(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Splits the raw advertisement into its AD structures, keyed by type; a zero length ends it.
     */
    public static SparseArray<ScanRecord2> parse(byte[] bytes) {
        SparseArray<ScanRecord2> records = new SparseArray<>();
        int i = 0;
        while (bytes != null && i < bytes.length) {
            int length = bytes[i] & 0xFF;
            if (length == 0 || i + 1 + length > bytes.length) break;
            int type = bytes[i + 1] & 0xFF;
            byte[] data = new byte[length - 1];
            System.arraycopy(bytes, i + 2, data, 0, data.length);
            records.put(type, new ScanRecord2(type, data));
            i += 1 + length;
        }
        return records;
    }

    public static int txPowerOf(ScanRecord2 record) {
        return record.data.length > 0 ? record.data[0] : 0;
    }

    public static byte[] bytesOf(ScanRecord2 record) {
        return record.data;
    }

    public static ManufacturerData manufacturerDataOf(ScanRecord2 record) {
        return record.data.length < 5 ? null : new ManufacturerData(record.data);
    }

    @Override
    public String toString() {
        return type + ":" + ByteUtils.toHexString(data);
    }
}
