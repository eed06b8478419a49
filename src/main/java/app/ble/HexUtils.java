/*
 * Converts even-length hex strings in either case into bytes, two characters per byte.
 */
package app.ble;

public class HexUtils {

    public static boolean isHex(String s) {
        // null, or an odd length such as "abc", fails.
        return s != null && s.length() % 2 == 0 && s.matches("[0-9a-fA-F]*");
    }

    /**
     * @throws IllegalArgumentException if the string is not an even number of hex digits
     */
    public static byte[] hexToBytes(String s) {
        if (!isHex(s)) {
            throw new IllegalArgumentException("Not a hex string: " + s);
        }
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // For example "0aFF" gives 0x0A and (byte) 0xFF, which is -1.
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte hexToByte(String s) {
        return hexToBytes(s)[0];
    }
}
