/*
 * Runs end-to-end scenarios for the key screen reached with the test's registration code. Each
 * test registers through the UI and waits for the scanner fragment. It then drives the Mobile Keys
 * API: issuing a key moves the status from updating to ready, playOpening plays an opening at a
 * reader, and the server is polled for submitted events. The tests also cover the web-view button,
 * pause and resume around a key update, destroying the screen while a request is held, and
 * checkout.
 */
package it.cydenia.app

import app.scanner.AssaScannerFragment
import app.scanner.RegisterPhoneFragment
import constants.ScreenState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import android.content.DialogInterface
import android.view.View
import it.cydenia.app.activities.WebViewActivity
import java.net.HttpURLConnection
import java.net.URL

class AssaScreenTest : AppTest() {

    @Test
    fun assaCodeSetsUpEndpointAndKeyOpensAndIsSubmitted() {
        val activity = launch()
        register(activity, "ASSA202")
        screenOf(activity, AssaScannerFragment::class.java)
        assertEquals("Albergo Centrale", text(activity, R.id.lbl_company_name))
        assertEquals("202", text(activity, R.id.lbl_door_number))
        assertEquals(activity.getString(R.string.lbl_status_updating), text(activity, R.id.lbl_status))

        mobileKeys.issueMobileKey("Room 202:26:cred-1")
        assertTrue(Device.waitFor { text(activity, R.id.lbl_status) == activity.getString(R.string.lbl_status_ready) })
        // playOpening returns null when no reader scans for the given lock service code, so
        // non-null here means scanning started once the key was ready.
        assertNotNull("scanning for lock service code 26", readers.playOpening(26))
        assertTrue(Device.waitFor { eventsOnServer().contains("ASSA202") })

        activity.findViewById<View>(R.id.btn_web_view).performClick()
        // The started intent has to carry the URL under the extra name that WebViewActivity reads.
        val web = shadowOf(activity.application).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals("https://example.com/centrale/info", web.getStringExtra("cydenia_web_view_url"))
    }

    @Test
    fun aKeyUpdateEndingWhilePausedLeavesScanningToTheResume() {
        val controller = keyScreen("ASSA202", AssaScannerFragment::class.java)
        val screen = screenOf(controller.get(), AssaScannerFragment::class.java)
        mobileKeys.issueMobileKey("Room 202:26:cred-1")
        assertTrue(Device.waitFor { text(controller.get(), R.id.lbl_status) == controller.get().getString(R.string.lbl_status_ready) })
        controller.pause()
        // the key update that a tick started before the pause ends now
        mobileKeys.endpointUpdate(screen)
        // A condition that never holds makes waitFor just let the app run until its timeout.
        Device.waitFor(1) { false }
        // While paused no reader scans, and resume alone starts scanning again.
        assertNull(readers.playOpening(26))
        controller.resume()
        assertNotNull(readers.playOpening(26))
    }

    @Test
    fun leavingTheScreenWhileTheReservationIsFetchedDropsTheAnswer() {
        val controller = keyScreen("ASSA202", AssaScannerFragment::class.java)
        // Requests queued inside the block run only after the activity is destroyed, so their
        // answers reach a screen that is gone.
        holdingRequests {
            // a new key makes the screen fetch the reservation again
            mobileKeys.issueMobileKey("Room 202:26:cred-2")
            Device.waitFor { text(controller.get(), R.id.lbl_status) == controller.get().getString(R.string.lbl_status_ready) }
            controller.pause().stop().destroy()
        }
        // No assertion follows: the test passes when handling the late answer throws nothing.
        Device.waitFor(2) { false }
    }

    @Test
    fun checkoutAndEndpointRemovalReturnToRegisterScreen() {
        val activity = launch()
        register(activity, "ASSA202")
        screenOf(activity, AssaScannerFragment::class.java)
        activity.findViewById<View>(R.id.btn_checkout).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The back end answers 410 for the reservation once checkout has gone through, and this
        // polls for that status.
        assertTrue(Device.waitFor { URL("http://127.0.0.1:8765/reservationInfo?bookingCode=ASSA202").openConnection()
            .let { (it as HttpURLConnection).responseCode == 410 } })
        // The credential service revokes the endpoint once the hotel has checked the guest out.
        mobileKeys.removeEndpoint()
        // The register fragment is expected in the REGISTER slot only after the endpoint removal.
        screenOf(activity, RegisterPhoneFragment::class.java, ScreenState.REGISTER)
    }
}
