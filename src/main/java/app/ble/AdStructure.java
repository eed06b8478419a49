/*
 * Splits a raw BLE advertisement into length-type-data records keyed by type, then gives typed
 * views of one record's data: transmit power, the raw bytes or manufacturer data.
 */
package app.ble;

import android.util.SparseArray;

/**
 * One AD structure of an advertisement: its type and its data.
 */
public class AdStructure {
    private final int type;
    private final byte[] data;

    private AdStructure(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Splits the raw advertisement into its AD structures, keyed by type; a zero length ends it.
     */
    public static SparseArray<AdStructure> parse(byte[] bytes) {
        // Each record is one length byte, one type byte and length minus one data bytes; for
        // example {0x02,0x01,0x06} gives type 1 with data {0x06} and moves i on by 3.
        SparseArray<AdStructure> records = new SparseArray<>();
        int i = 0;
        while (bytes != null && i < bytes.length) {
            int length = bytes[i] & 0xFF;
            // A record running past the end stops parsing and keeps the records before it; a
            // repeated type replaces the earlier record in the array.
            if (length == 0 || i + 1 + length > bytes.length) break;
            int type = bytes[i + 1] & 0xFF;
            byte[] data = new byte[length - 1];
            System.arraycopy(bytes, i + 2, data, 0, data.length);
            records.put(type, new AdStructure(type, data));
            i += 1 + length;
        }
        return records;
    }

    public static int txPowerOf(AdStructure record) {
        // The first data byte is read as a signed value, so 0xF4 gives -12; a record with no data
        // gives 0.
        return record.data.length > 0 ? record.data[0] : 0;
    }

    public static byte[] bytesOf(AdStructure record) {
        // Returns the record's own array, so changes made by the caller change the record.
        return record.data;
    }

    public static ManufacturerData manufacturerDataOf(AdStructure record) {
        return record.data.length < 5 ? null : new ManufacturerData(record.data);
    }

    @Override
    public String toString() {
        return type + ":" + ByteUtils.toHexString(data);
    }
}
