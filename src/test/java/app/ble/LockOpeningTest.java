/*
 * Runs one opening test per parameter row, placing a lock before each opening and recording each
 * outcome as F plus the error code or S plus the status code. It also supplies prepare, open and
 * idle to LockConnectionTest. All openings in a row go through LockConnection.getInstance, so each
 * must finish within idle before the next one starts.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.cydenia.app.Device;
import lock.StandInLock;

/**
 * SaltoSdk.connect as ScannerFragment calls it, against a stand-in lock of each version and
 * advertisement kind: the lock's result byte decides onSuccess or the error code (the 0200 result
 * bytes are BleStackTest's).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LockOpeningTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0} bluenet={1}")
    public static List<Object[]> locks() {
        byte[] one = {2};
        // Only the first row varies the result byte. Bytes 2 and 3 succeed with their own codes,
        // while 1, 5 and 9 fail with 414, 402 and 400. Every 0300 row fails with 412, whatever the
        // advertisement kind.
        return Arrays.asList(new Object[][]{{"0100", true, new byte[]{2, 3, 1, 5, 9}, "[S2, S3, F414, F402, F400]"},
                {"0200", true, one, "[S2]"}, {"0100", false, one, "[S2]"}, {"0200", false, one, "[S2]"},
                {"0300", true, one, "[F412]"}, {"0300", false, one, "[F412]"}});
    }

    private final String version;
    private final boolean bluenet;
    private final byte[] results;
    private final String expected;

    public LockOpeningTest(String version, boolean bluenet, byte[] results, String expected) {
        this.version = version;
        this.bluenet = bluenet;
        this.results = results;
        this.expected = expected;
    }

    static Application prepare() {
        Device.INSTANCE.prepare(true, true);
        return RuntimeEnvironment.getApplication();
    }

    static List<String> open(LockConnection connection, List<String> outcomes) throws Exception {
        connection.connect(new ConnectionParams(JustinProtocolTest.KEY), new LockCallback() {
            public void onStart() {}

            public void onFailure(BleException e) {
                // Failures and successes go to the same list, so its order is the order in which
                // the callbacks arrived.
                outcomes.add("F" + e.getCode());
            }

            public void onSuccess(ProtocolStatus status) {
                outcomes.add("S" + status.getCode());
            }
        });
        return outcomes;
    }

    static void idle() {
        // Eleven seconds of main-looper time is enough for a connection with no lock in range to
        // end with 410, so every open has finished when idle returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    @Test
    public void opensWithTheLocksResult() throws Exception {
        Application app = prepare();
        List<String> outcomes = new ArrayList<>();
        for (byte result : results) {
            new StandInLock("00:11:22:33:44:55", version, bluenet, result).placeInRange(app);
            open(LockConnection.getInstance(app), outcomes);
            // Without idling here, the next open on the shared instance would be refused with 401,
            // as LockConnectionTest shows.
            idle();
        }
        assertEquals(expected, outcomes.toString());
    }
}
