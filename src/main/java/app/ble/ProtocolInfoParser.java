/*
 * Turns the raw protocol info bytes a lock announces into a hex string through ByteUtils.
 */
package app.ble;

/**
 * Reads the protocol info a lock announces: its protocol version, e.g. 0200.
 */
public class ProtocolInfoParser {

    public static String parse(byte[] info) {
        return ByteUtils.toHexString(info);
    }
}
