/*
 * Drives Iso7816Layer as a card reader would, with hex APDUs in and hex responses out, and checks
 * what the layer reports through the static HceSettings hooks. setUp installs a key retriever that
 * yields the key only for LOOKUP and grants the write right. It also records listener calls in
 * fields and selects the stack with version 0100. HceSettings is static, so every setUp has to
 * install these hooks again.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.saltosystems.justinmobile.sdk.hce.HceSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HceTest {
    /** The reader's OPEN: a UID, looked up as the UID and its CRC bytes. */
    private static final String OPEN = "000102030405060708";
    /**
     * OPEN's leading 00 is the open command and the rest is the UID that JustinProtocolTest uses.
     * LOOKUP is that UID followed by the CRC bytes that test derives.
     */
    private static final String LOOKUP = "0102030405060708D46D";

    private CardSession key;
    private ProtocolStatus status;
    private BleException error;
    private CardSession changed;
    private String selected;
    private Iso7816Layer layer;

    @Before
    public void setUp() throws BleException {
        key = new ConnectionParams(JustinProtocolTest.KEY);
        HceSettings.setKeyRetriever(id -> LOOKUP.equals(id) ? key : null);
        HceSettings.setWriteRight(true);
        HceSettings.setSessionListener(new AuditingCallback() {
            @Override
            public void onKeyChanged(CardSession k, String idk) {
                changed = k;
            }

            @Override
            public void onEvent(ProtocolStatus protocol, String idk) {
                status = protocol;
                selected = idk;
            }

            @Override
            public void onError(BleException exception, String idk) {
                error = exception;
            }
        });
        layer = select("0100");
    }

    /** The reader's SELECT by AID; the AID's last two bytes announce the stack version. */
    private static Iso7816Layer select(String version) {
        // Lc 07 announces the AID's seven bytes. The detector picks the stack from them, so
        // select("0200") yields a stack that answers OPEN differently from 0100.
        return new Iso7816Layer(new StackVersionDetector().detect(HexUtils.hexToBytes("00A4040007F000000000" + version)));
    }

    private String send(String apdu) {
        return ByteUtils.toHexString(layer.processCommand(HexUtils.hexToBytes(apdu)));
    }

    /** A whole request in one APDU, with Le. */
    private String simple(String data, String le) {
        // Lc is the data length in bytes, half its hex length. For example, simple("0205", "01")
        // sends 00C20000, then 02, then 0205, then 01.
        return send(String.format("00C20000%02X%s%s", data.length() / 2, data, le));
    }

    @Test
    public void answersAReadersSessionAndReportsItsStatus() {
        assertEquals("009000", simple(OPEN, "FF"));
        // WRITE TAG 8 of 128 bytes in one APDU, Lc 0x82
        assertEquals("009000", simple("0308" + "AB".repeat(128), "FF"));
        // WRITE TAG 8 split over two APDUs
        assertEquals("9000", send("10C20000020308"));
        assertEquals("009000", simple("BEEF", "FF"));
        // READ TAG 5 answers 00CAFE, one byte an APDU
        assertEquals("006102", simple("0205", "01"));
        // The 6102 ending the previous answer says two bytes are waiting. Each GET RESPONSE with
        // Le 01 takes one, and the last one answers 9000.
        assertEquals("CA6101", send("00C0000001"));
        assertEquals("FE9000", send("00C0000001"));
        assertEquals("009000", simple("030B00C101AA", "FF"));
        // As in JustinProtocolTest, command 0102 turns the audit's leading byte from 00 into 02,
        // giving the 02C101AA asserted below.
        assertEquals("009000", simple("0102", "FF"));

        // onDataReceived ends the session. The listener then reports result 2, the lookup string
        // that found the key, and that same key.
        layer.onDataReceived();
        assertEquals(2, status.getCode());
        assertEquals(LOOKUP, selected);
        assertSame(key, changed);
        assertEquals("02C101AA", key.getItem(new ByteArrayValue(ByteArrayValue.CODE_11)).getHexValue());
        assertEquals("BEEF", key.getItem(new ByteArrayValue(new byte[]{8})).getHexValue());
    }

    @Test
    public void reportsOtherResultsAsErrors() {
        // With setErrorCode(413), result 07 reports 413, where BleStackTest without it gets 400.
        // Results 01 and 05 keep 414 and 402.
        layer.setErrorCode(413);
        String[][] cases = {{"01", "414"}, {"05", "402"}, {"07", "413"}};
        for (String[] c : cases) {
            // Each pass opens a new session on the same layer, which shows that the layer takes a
            // fresh OPEN after onDataReceived.
            simple(OPEN, "FF");
            simple("01" + c[0], "FF");
            layer.onDataReceived();
            assertEquals(Integer.parseInt(c[1]), error.getCode());
        }
        assertNull(status);
    }

    @Test
    public void answersMalformedApdusWithTheErrorResponse() {
        // A two-byte APDU is malformed. It is answered 6F00, and the layer answers nothing else
        // afterwards.
        assertEquals("6F00", send("00C2"));
        // the stack is released: nothing is answered until a new layer is built
        assertEquals("6F00", simple(OPEN, "FF"));
        layer = select("0100");
        // A fresh 0100 layer also answers 6F00 to a GET RESPONSE when no data is pending.
        assertEquals("6F00", send("00C0000001"));
        layer = select("0200");
        assertEquals("6F00", simple(OPEN, "FF"));
    }
}
