/*
 * Computes a 16-bit CRC over a whole byte array with a reflected, table-driven algorithm. crc16
 * builds a 256-entry table from polynomial 0x8408. computeCrc then starts from the inverted
 * initial value, folds in each byte, inverts the result and returns it low byte first.
 */
package app.ble;

import java.nio.ByteBuffer;

/**
 * Table based CRC-16 calculation using the reflected polynomial 0x8408.
 */
public class Crc16 {

    private static int polynomial = 0x8408;
    private static int initialValue = 0x0000;

    /**
     * Computes the CRC-16 of the given data.
     *
     * @param data
     *            The data to be used for CRC calculation
     * @return The CRC-16 as two bytes, low byte first
     */
    public static byte[] crc16(final byte[] data) {
        int[] table = buildTable(polynomial);
        return computeCrc(table, initialValue, data, 0, data.length);
    }

    private static byte[] computeCrc(int[] table, int crcValue, byte[] data,
                                     int offset, int length) {
        // Inverting 0x0000 gives a starting register of 0xffff. With empty data the register stays
        // 0xffff, and the final inversion returns {0x00, 0x00}.
        int crc = ~crcValue & 0xffff;
        for (int i : data) {
            // Each step shifts the register right by eight bits and XORs in the table entry
            // indexed by the low register byte XOR the data byte. The 0xff mask undoes the sign
            // extension of the byte.
            crc = (crc & 0xffff) >>> 8 & 0xffff & 0xffff ^ table[(i ^ (crc & 0xff)) & 0xff]
                    & 0xffff;
        }
        crc = crc ^ 0xffff;
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.put((byte) (crc & 0xff));
        bb.put((byte) (crc >>> 8 & 0xff));

        return bb.array();
    }

    private static int[] buildTable(int polynomial) {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            int tempValue = i;
            for (int j = 0; j < 8; j++) {
                if ((tempValue & 0x00000001) == 1) {
                    // Entry 1, for example, passes through 0x8408, 0x4204, 0x2102, 0x1081, 0x8C48,
                    // 0x4624 and 0x2312, and ends at 0x1189.
                    tempValue = ((tempValue & 0xFFFF) >>> 1 & 0xFFFF) ^ (polynomial & 0xFFFF);
                } else {
                    tempValue = (tempValue & 0xFFFF) >>> 1;
                }
            }
            table[i] = tempValue & 0xFFFF;
        }
        return table;
    }
}
