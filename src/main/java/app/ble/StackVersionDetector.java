/*
 * Detects the stack version from an ISO 7816-4 SELECT by AID command. The CLA, INS, P1, P2 and Lc
 * bytes and the exact length are validated first. Then the last two bytes are compared with the
 * 0100 code. Any failure, including a null array, is logged at debug level and reported as
 * STACK_UNKNOWN, so detect never throws.
 */
package app.ble;

import java.util.Arrays;

public class StackVersionDetector {
    private final Logger LOG = LoggerFactory.getLogger(StackVersionDetector.class);

    public enum StackVersion {
        STACK_UNKNOWN("FFFF"),
        STACK_0100("0100");

        private final String hexCode;

        StackVersion(String s) {
            hexCode = s;
        }

        /**
         * Gives the status word answered for each version: 90 00 for STACK_0100 and 6F 00 for
         * anything else.
         */
        public byte[] getStatusBytes() {
            if (this == STACK_0100) {
                return new byte[]{(byte) 0x90, 0x00};
            } else {
                return new byte[]{0x6f, 0x00};
            }
        }
    }

    private byte[] extractStatusWord(byte[] capdu) {
        byte[] statusWord = new byte[2];
        // Copies the final two bytes. The length check in parseSelectAid guarantees at least six
        // bytes by this point.
        System.arraycopy(capdu, capdu.length - 2, statusWord, 0, statusWord.length);
        return statusWord;
    }

    private StackVersion parseSelectAid(byte[] data) {
        if (data.length < 5) {
            throw new RuntimeException("Invalid ISO-7816-4 packet length");
        }

        // CLA byte
        if (data[0] != 0x00) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet");
        }

        // INS byte
        if (data[1] != (byte) 0xA4) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet");
        }

        // P1 byte
        if (data[2] != 0x04) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID P1 byte");
        }

        // P2 byte
        if (data[3] != 0x00) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID P2 byte");
        }

        // get LC byte
        int lc = (data[4] & 0xFF);
        if (lc < 1) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID Lc byte");
        }

        // The packet must be exactly the header plus Lc data bytes, with no Le byte; for example,
        // Lc 7 requires 12 bytes.
        if (data.length != 5 + lc) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet length");
        }

        byte[] sw = extractStatusWord(data);
        // "0100" converts to {01, 00}, so a packet whose last two bytes are 01 00 is STACK_0100.
        if (Arrays.equals(sw, HexUtils.hexToBytes(StackVersion.STACK_0100.hexCode))) {
            LOG.logInfo("Select stack version is 0100");
            return StackVersion.STACK_0100;
        } else {
            LOG.logInfo("Unknown stack version announced: " + ByteUtils.toHexString(sw));
            return StackVersion.STACK_UNKNOWN;
        }
    }

    public StackVersion detect(byte[] data) {
        try {
            return parseSelectAid(data);
        } catch (Exception e) {
            LOG.logDebug("Error determining stack version: " + e.getLocalizedMessage());
        }

        return StackVersion.STACK_UNKNOWN;
    }
}
