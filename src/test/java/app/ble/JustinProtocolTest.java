/*
 * Exercises LinkStack one command at a time, with hex commands in and hex answers out, over a key
 * parsed from KEY; the other test classes reuse KEY. The KeySource returns whatever the test put
 * in found and records the lookup string it was asked for. Answers start with a status byte: 00
 * when the command succeeds, and 01 or 02 in the refusals the tests name. Any data read follows
 * that byte.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JustinProtocolTest {
    /**
     * Tags 0, 1 (an id) and 2 (16 bytes), then through tag 3 the tags 5 (readable without
     * security), 6 (writable), 7 (readable) and 8 (writable without security).
     */
    static final String KEY = "C00101C1080102030405060708C21000112233445566778899AABBCCDDEEFF"
            + "C30514C502CAFE" + "C30508C6020000" + "C30504C7020000" + "C30528C8020000";
    private static final String UID = "0102030405060708";

    private CardSession key;
    private Pair<CardSession, Boolean> found;
    private String lookup;
    private LinkStack stack;

    @Before
    public void setUp() throws BleException {
        key = new ConnectionParams(KEY);
        stack = new LinkStack(new CoordinatorCallbacks() {
        }, new KeySource() {
            @Override
            public Pair<CardSession, Boolean> getKeyWithWriteRight(String responseAsHex) {
                lookup = responseAsHex;
                // A null found plays a lookup that fails, as in the first case of
                // answersNotFoundAndDropsTheKeyWhenTheLookupFails.
                return found;
            }

            @Override
            public CardSession getKey() {
                return key;
            }
        });
    }

    private String send(String command) {
        return ByteUtils.toHexString(stack.send(HexUtils.hexToBytes(command)));
    }

    private String audit() {
        return key.getItem(new ByteArrayValue(ByteArrayValue.CODE_11)).getHexValue();
    }

    @Test
    public void answersALockSessionOnAKeyString() {
        assertTrue(key.isValid());
        // Reading tag 1 answers 00 followed by the id bytes from the key string, even before any
        // open.
        assertEquals("000102030405060708", send("0201"));
        assertEquals("00CAFE", send("0205"));
        assertEquals("00", send("030B00AABB"));
        assertEquals("00", send("0102"));
        assertEquals("02AABB", audit());

        found = new Pair<>(key, true);
        // found holds the key with the open flag true, so the open is accepted and tag 5 can still
        // be read after it.
        assertEquals("00", send("00" + UID));
        // UID, then the first and last bytes of its CRC-16/X-25 (0x6DD4, low byte first)
        assertEquals(UID + "D46D", lookup);
        assertEquals("00CAFE", send("0205"));
    }

    @Test
    public void answersGenericErrorOutsideTheCommandsState() {
        // Each of these is answered 01. An unknown command byte 09 gets no answer and throws
        // StackStateException instead.
        assertEquals("01", send("00" + UID));
        assertEquals("01", send("01"));
        assertEquals("01", send("0201"));
        assertEquals("01", send("00" + UID + "FF"));
        // After these refusals the tag-1 read answers normally, so the refusals leave the stack
        // usable.
        assertEquals("000102030405060708", send("0201"));
        assertThrows(StackStateException.class, () -> send("09"));
    }

    @Test
    public void answersNotFoundAndDropsTheKeyWhenTheLookupFails() throws BleException {
        // the lookup throws, or finds no key
        for (Pair<CardSession, Boolean> miss : Arrays.asList(null, new Pair<CardSession, Boolean>(null, true))) {
            // setUp rebuilds the key and the stack on each pass, so the second case does not start
            // from the state the first one left.
            setUp();
            found = miss;
            send("0100");
            // The open is answered 02 and the stack is dropped, so the next command throws instead
            // of answering.
            assertEquals("02", send("00" + UID));
            assertThrows(StackStateException.class, () -> send("0201"));
        }
    }

    @Test
    public void keysParsedTwiceHoldEqualCharacteristics() throws BleException {
        ByteArrayValue tag = new ByteArrayValue(new byte[]{5});
        GattCharacteristic first = key.getItem(tag);
        GattCharacteristic second = new ConnectionParams(KEY).getItem(new ByteArrayValue(new byte[]{5}));
        // Equality has to compare content, because the two characteristics come from separate
        // parses of the same string.
        assertEquals(first, second);
    }

    @Test
    public void serialExecutorRunsOnAfterATaskThrows() {
        SerialExecutor executor = new SerialExecutor();
        assertThrows(IllegalStateException.class, () -> executor.execute(() -> {
            throw new IllegalStateException();
        }));
        boolean[] ran = {false};
        // The task runs before execute returns, which is why ran[0] is already true. The exception
        // thrown earlier left the executor working.
        executor.execute(() -> ran[0] = true);
        assertTrue(ran[0]);
    }

    @Test
    public void checksTagPermissionsOutsideASession() {
        // Going by the key's tags: 9 is absent and 6 can only be written, so both reads get 02.
        // Tag 7 needs security and gets 01 outside a session.
        assertEquals("02", send("0209"));
        assertEquals("02", send("0206"));
        assertEquals("01", send("0207"));
        // Writes to 6 and 1 get 01 and the write to read-only 5 gets 02. Only tag 8, writable
        // without security, is stored.
        assertEquals("01", send("0306BEEF"));
        assertEquals("01", send("0301BEEF"));
        assertEquals("02", send("0305BEEF"));
        assertEquals("00", send("0308BEEF"));
        assertEquals("BEEF", key.getItem(new ByteArrayValue(new byte[]{8})).getHexValue());
    }

    @Test
    public void refusesWritesWithoutTheOpenFlagButTheAudit() {
        send("0100");
        found = new Pair<>(key, false);
        assertEquals("00", send("00" + UID));
        // With the open flag false, even tag 8 is refused with 02, yet the audit tag 0B still
        // takes its write.
        assertEquals("02", send("0308BEEF"));
        assertEquals("00", send("030B02AA"));
        assertEquals("02AA", audit());
    }

    @Test
    public void turnsALegacyAuditIntoABerAudit() {
        String stackChange = "0A0B0C0D0E0F10111213141516";
        String user = "202122232425262728292A2B2C2D2E2F";
        // Tag 0A takes 13 bytes of stack change followed by 16 user bytes. The audit then holds
        // 00, a C2 entry of length 0D (13) and a C1 entry of length 10 (16).
        assertEquals("00", send("030A" + stackChange + user));
        assertEquals("00C20D" + stackChange + "C110" + user, audit());
        // Without the user bytes the write throws StackStateException instead of answering.
        assertThrows(StackStateException.class, () -> send("030A" + stackChange));
    }

    @Test
    public void rejectsKeyStringsWithoutTheSystemTags() throws BleException {
        for (String bad : new String[]{"C00101C10101", "C0", "ZZ"}) {
            // A key without the C2 tag, a truncated key and a non-hex string all fail with 402
            // when parsed.
            assertEquals(402, assertThrows(BleException.class, () -> new ConnectionParams(bad)).getCode());
        }
        // A one-byte C2 value parses, but isValid is false; KEY's C2 holds 16 bytes.
        assertFalse(new ConnectionParams("C00101C10101C20101").isValid());
    }
}
