/*
 * Covers LockConnection's scanning and exclusivity rules through LockOpeningTest's helpers. Each
 * test prepares the device and opens through a connection. It then lets 11 seconds of main-looper
 * time pass and compares the recorded outcomes.
 */
package app.ble;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import lock.StandInLock;

@RunWith(RobolectricTestRunner.class)
public class LockConnectionTest {

    @Test
    public void noLockInRangeFailsWith410() throws Exception {
        Application app = LockOpeningTest.prepare();
        List<String> outcomes = LockOpeningTest.open(LockConnection.getInstance(app), new ArrayList<>());
        LockOpeningTest.idle();
        // With no lock placed, the scan ends within the idle period with a single failure 410.
        assertEquals("[F410]", outcomes.toString());
    }

    @Test
    public void pausingAnActivityStopsTheScan() throws Exception {
        Application app = LockOpeningTest.prepare();
        List<String> outcomes = LockOpeningTest.open(LockConnection.getInstance(app), new ArrayList<>());
        ShadowBluetoothLeScanner scanner = shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getBluetoothLeScanner());
        // A scan callback is registered as soon as connect is called. Pausing any activity
        // unregisters it, yet the connection still fails with 410 after the idle period.
        assertEquals(1, scanner.getScanCallbacks().size());
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertEquals(0, scanner.getScanCallbacks().size());
        LockOpeningTest.idle();
        assertEquals("[F410]", outcomes.toString());
    }

    @Test
    public void secondConnectWhileOneRunsGives401() throws Exception {
        Application app = LockOpeningTest.prepare();
        new StandInLock("00:11:22:33:44:66", "0200", true, (byte) 2).placeInRange(app);
        List<String> outcomes = LockOpeningTest.open(LockConnection.getInstance(app), new ArrayList<>());
        // The second open on the shared instance is refused at once with 401, so F401 is recorded
        // before the lock's S2.
        LockOpeningTest.open(LockConnection.getInstance(app), outcomes);
        // another instance, before any operation of its own, is turned away without throwing
        LockOpeningTest.open(new LockConnection(app), outcomes);
        // The separate instance adds nothing to outcomes, so three opens leave only two entries.
        LockOpeningTest.idle();
        assertEquals("[F401, S2]", outcomes.toString());
    }
}
