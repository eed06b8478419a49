/*
 * Drives the registration screen of MainActivity through AppTest's helpers and checks which
 * fragment sits under which ScreenState tag and which alert dialog shows. register(activity, code)
 * enters a code, and the answer comes from the BackendServer held in server; some tests stop or
 * replace it to change what it answers. Other tests send the radio broadcasts the app listens for,
 * or end the activity while a request is out.
 */
package it.cydenia.app

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.location.LocationManager
import android.preference.PreferenceManager
import app.scanner.LoadingFragment
import app.scanner.RegisterPhoneFragment
import backend.BackendServer
import it.cydenia.app.activities.MainActivity
import org.robolectric.Robolectric
import java.nio.file.Files
import java.nio.file.Path
import constants.ScreenState
import fragments.ErrorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class RegisterScreenTest : AppTest() {

    @Test
    fun startsOnRegisterScreenAndReportsCodesItCannotUse() {
        val activity = launch()
        screenOf(activity, RegisterPhoneFragment::class.java, ScreenState.REGISTER)

        // An empty code is dropped before any request: after a one-second pause there is neither a
        // loading screen nor a dialog.
        register(activity, "")
        Device.waitFor(1) { false }
        assertNull(activity.findFragment(ScreenState.LOADING))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // NOSUCHCODE reaches the server and comes back invalid, which shows its dialog and takes
        // the loading screen down.
        register(activity, "NOSUCHCODE")
        assertEquals(activity.getString(R.string.dialog_title_invalid_reservation_code), dialogTitle())
        assertNull(activity.findFragment(ScreenState.LOADING))

        // With the server stopped, even SALTO101, a code the data knows, fails as no internet
        // connection. waitFor's false is ignored here, because the title check after it fails
        // anyway if loading never ended.
        server.stop()
        register(activity, "SALTO101")
        Device.waitFor { activity.findFragment(ScreenState.LOADING) == null }
        assertEquals(activity.getString(R.string.dialog_title_no_internet_connection), dialogTitle())
    }

    @Test
    fun reservationWithoutItsInvitationCodeStopsTheChain() {
        server.stop()
        // A copy of backend-data.json, with every quoted ABCD-EFGH-IJKL-MNOP turned into JSON
        // null, feeds a new server on port 8765. The old server is stopped first so that port is
        // free.
        val data = Files.createTempFile("backend", ".json")
        Files.writeString(data, Files.readString(Path.of("stubs/backend/backend-data.json"))
            .replace("\"ABCD-EFGH-IJKL-MNOP\"", "null"))
        server = BackendServer(8765, data)
        val activity = launch()
        register(activity, "ASSA202")
        assertEquals(activity.getString(R.string.dialog_title_invalid_reservation_code), dialogTitle())
        // Two seconds later no company has been stored and the same dialog still shows, so nothing
        // after the failed check ran.
        Device.waitFor(2) { false }
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("cydenia_company", null))
        assertEquals(activity.getString(R.string.dialog_title_invalid_reservation_code), dialogTitle())
    }

    @Test
    fun failedEndpointSetupShowsAnErrorInsteadOfLoading() {
        val activity = launch()
        val fragment = screenOf(activity, RegisterPhoneFragment::class.java, ScreenState.REGISTER)
        // A loading screen is put up by hand so the test can see the failure take it down.
        activity.addFragment(LoadingFragment.newInstance("Loading"), ScreenState.LOADING)
        // The SDK reports the setup's failure to the screen that asked for it.
        mobileKeys.endpointSetup(fragment, "")
        assertEquals(activity.getString(R.string.dialog_title_internal_error), dialogTitle())
        assertNull(activity.findFragment(ScreenState.LOADING))
    }

    @Test
    fun leavingTheScreenWhileARegistrationRunsEndsItsChain() {
        // The activity is built here rather than with launch, so the test holds the controller and
        // can end the activity's lifecycle itself.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        holdingRequests {
            register(controller.get(), "NOSUCHCODE")
            // The activity is destroyed inside holdingRequests, after the NOSUCHCODE request. That
            // code otherwise brings the invalid-code dialog, so having no dialog two seconds on
            // shows that the answer reached no screen.
            controller.pause().stop().destroy()
        }
        Device.waitFor(2) { false }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun bluetoothOffShowsErrorScreenUntilItTurnsOn() {
        val activity = launch()
        assertNull(activity.findFragment(ScreenState.ERROR))
        // Only the broadcast reports a change; the adapter that prepare enabled is left as it is.
        fun bluetooth(state: Int) = RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))

        // A turning-off state is already enough to bring the error screen, and a turning-on state
        // to remove it.
        bluetooth(BluetoothAdapter.STATE_TURNING_OFF)
        assertTrue(Device.waitFor { activity.findFragment(ScreenState.ERROR) is ErrorFragment })
        bluetooth(BluetoothAdapter.STATE_TURNING_ON)
        assertTrue(Device.waitFor { activity.findFragment(ScreenState.ERROR) == null })
    }

    @Test
    fun locationOffShowsLocationDialog() {
        val activity = launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // prepare switches both providers off and repeats its other setup; the broadcast then
        // tells the app, and the test expects the location-unavailable message in the dialog.
        Device.prepare(locationOn = false)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        Device.waitFor(1) { false }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.dialog_msg_location_service_unavailable), shadowOf(dialog).message.toString())
    }
}
