package app.ble;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lock.StandInLock;

@RunWith(RobolectricTestRunner.class)
public class LockConnectionTest {

    @Test
    public void noLockInRangeFailsWith410() throws Exception {
        Application app = LockOpeningTest.prepare();
        List<String> outcomes = LockOpeningTest.open(app, new ArrayList<>());
        LockOpeningTest.idle();
        assertEquals("[F410]", outcomes.toString());
    }

    @Test
    public void secondConnectWhileOneRunsGives401() throws Exception {
        Application app = LockOpeningTest.prepare();
        new StandInLock("00:11:22:33:44:66", "0200", true, (byte) 2).placeInRange(app);
        List<String> outcomes = LockOpeningTest.open(app, new ArrayList<>());
        LockOpeningTest.open(app, outcomes);
        LockOpeningTest.idle();
        assertEquals("[F401, S2]", outcomes.toString());
    }
}
