/*
 * Checks how BleStack turns the audit stored in a session into a state-listener call. The test
 * writes audit bytes into the session's CODE_11 item, calls checkAccessStatus, and reads what the
 * listener recorded. Accepted results reach onSuccess with their code. The rest reach onFailure
 * with an error code and a connection flag.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleStackTest {
    private StatusPayload transition;
    private BleException error;
    private boolean connected;
    private BleStack stack;

    @Before
    public void setUp() throws BleException {
        stack = new BleStack(RuntimeEnvironment.getApplication(), null, new StateListener() {
            @Override
            public void onSuccess(StatusPayload payload) {
                transition = payload;
            }

            @Override
            public void onFailure(BleException exception, boolean isConnected) {
                error = exception;
                connected = isConnected;
            }
        }, new ConnectionState());
        // The session is rebuilt from JustinProtocolTest's key string, so that it holds the audit
        // item that checkAudit overwrites.
        stack.session = new ConnectionParams(JustinProtocolTest.KEY);
    }

    private void checkAudit(String audit) {
        stack.session.getItem(new ByteArrayValue(ByteArrayValue.CODE_11)).setValue(HexUtils.hexToBytes(audit));
        stack.checkAccessStatus();
    }

    @Test
    public void reportsAnAcceptedOrRejectedAuditAsATransition() {
        // A leading 02 or 03 becomes a transition with that same code, whatever bytes follow.
        checkAudit("02C101AA");
        assertEquals(2, transition.getPayload().getCode());
        checkAudit("03");
        assertEquals(3, transition.getPayload().getCode());
        assertNull(error);
    }

    @Test
    public void reportsOtherResultsAsTheirErrorCodes() {
        // Each pair maps an audit's result byte to the expected error code. The listener fields
        // are overwritten on every pass, so each assertion sees only the latest call.
        String[][] cases = {{"01", "414"}, {"05", "402"}, {"07", "400"}};
        for (String[] c : cases) {
            checkAudit(c[0]);
            assertEquals(Integer.parseInt(c[1]), error.getCode());
            assertFalse(connected);
        }
        // After setErrorCode(412), an empty audit reports 412 with the connected flag true. No
        // audit in this test is accepted, so transition stays null.
        stack.setErrorCode(412);
        checkAudit("");
        assertEquals(412, error.getCode());
        assertTrue(connected);
        assertNull(transition);
    }
}
