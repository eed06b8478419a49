/*
 * Checks the key screen that a SALTO101 reservation leads to. keyScreen from AppTest registers the
 * code and waits for ScannerFragment. The tests then read its labels and buttons, and follow the
 * lock loop through the events the server received and the log tag DOORKEY_APP. Some change the
 * stored reservation or the server's data under the app. The reservation lives in default shared
 * preferences under cydenia_reservation and outlasts a relaunch, so a second launch goes straight
 * to the key screen.
 */
package it.cydenia.app

import android.content.DialogInterface
import android.content.Intent
import android.preference.PreferenceManager
import app.scanner.RegisterPhoneFragment
import app.scanner.ScannerFragment
import com.google.gson.Gson
import cydenia.data.Reservation
import constants.ScreenState
import it.cydenia.app.activities.MainActivity
import it.cydenia.app.activities.WebViewActivity
import lock.StandInLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import org.robolectric.shadows.ShadowLog
import java.net.HttpURLConnection
import java.time.Duration
import java.net.URL

class SaltoScreenTest : AppTest() {
    /**
     * A getter, so every use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun saltoScreen(): MainActivity {
        return keyScreen("SALTO101", ScannerFragment::class.java).get()
    }

    /**
     * Each call takes the oldest started intent off Robolectric's queue, or gives null, so two
     * calls in a row read two different starts.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun saltoCodeLeadsToKeyScreenWhoseLoopOpensTheLockAndSubmits() {
        // The lock is put in range before the screen opens, so the loop's first pass can find it.
        StandInLock("00:11:22:33:44:55", "0200", true, 2.toByte()).placeInRange(app)
        val activity = saltoScreen()
        assertEquals("Hotel Mirador", text(activity, R.id.lbl_company_name))
        assertEquals("101", text(activity, R.id.lbl_door_number))
        assertTrue(text(activity, R.id.lbl_checkout_info).startsWith(activity.getString(R.string.prefix_checkout_info)))
        // The opening counts as submitted once the server's events hold SALTO101; up to 30 s of
        // real time are allowed.
        assertTrue(Device.waitFor(30) { eventsOnServer().contains("SALTO101") })

        // A fresh launch shows the key screen at once because the stored reservation is still
        // there.
        screenOf(launch(), ScannerFragment::class.java)
    }

    @Test
    fun aKeyFetchedAfterStartStartsTheLockLoop() {
        saltoScreen()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val stored = Gson().fromJson(prefs.getString("cydenia_reservation", null), Reservation::class.java)
        // The stored reservation loses its Salto key. commit writes synchronously, so the launch
        // below reads the key-less copy and has to fetch the key itself.
        stored.setSaltoKey(null)
        prefs.edit().putString("cydenia_reservation", Gson().toJson(stored)).commit()
        val activity = launch()
        screenOf(activity, ScannerFragment::class.java)
        // A ready status shows that the key fetched after start reached the loop.
        assertTrue(Device.waitFor { text(activity, R.id.lbl_status) == activity.getString(R.string.lbl_status_ready) })
    }

    @Test
    fun pausingWhileTheLockIsSoughtKeepsOneLoop() {
        val controller = keyScreen("SALTO101", ScannerFragment::class.java)
        val looper = shadowOf(Looper.getMainLooper())
        // no lock in range: each pass waits 10 s for one, then the next comes 3 s later
        looper.idleFor(Duration.ofSeconds(5))
        // Pausing and resuming 5 s into a search must not start a second loop beside the one still
        // waiting.
        controller.pause().resume()
        looper.idleFor(Duration.ofSeconds(20))
        // Clearing here keeps only the window that follows, which starts 25 s after the screen
        // opened.
        ShadowLog.clear()
        looper.idleFor(Duration.ofSeconds(65))
        // These times are on the looper's clock, not real time. At 13 s a pass, the 65 s after the
        // clear hold 65 / 13 = 5 failures; a second loop would log about twice as many.
        assertEquals(5, ShadowLog.getLogsForTag("DOORKEY_APP").count { it.msg == "startSalto:failure" })
    }

    @Test
    fun doorEventsRecordedWhileASubmitRunsAreSentOnce() {
        val controller = keyScreen("SALTO101", ScannerFragment::class.java)
        holdingRequests {
            pendingAcrossPause(controller, "SALTO101", "101", "2026-12-16 10:00:00")
            // another opening while that submit is on its way
            pendingAcrossPause(controller, "SALTO101", "101", "2026-12-16 10:00:00", "2026-12-16 10:00:05")
        }
        // The 10:00:05 event reaching the server shows that the later submit ran.
        assertTrue(Device.waitFor(30) { eventsOnServer().contains("10:00:05") })
        Device.waitFor(1) { false }
        // SALTO101 appears twice in the server's events, once per opening; if the 10:00:00 event
        // were sent again with the second batch, the count would be three. The count runs over the
        // raw text, so any other mention of the code there would raise it too.
        assertEquals(2, Regex("SALTO101").findAll(eventsOnServer()).count())
    }

    @Test
    fun buttonsCallShowTheWayAndOpenTheMenu() {
        val activity = saltoScreen()
        activity.findViewById<android.view.View>(R.id.btn_call).performClick()
        // The number comes from the company data, and !! fails the test if the click started
        // nothing.
        assertEquals("tel:+34 910 000 001", nextStarted()!!.data.toString())
        activity.findViewById<android.view.View>(R.id.btn_location).performClick()
        // The address goes into the geo query with + for its spaces.
        assertEquals("geo:0,0?q=Calle+Mayor+1+Madrid+28013+Spain", nextStarted()!!.data.toString())

        activity.findViewById<android.view.View>(R.id.btn_refresh).performClick()
        // After a refresh, the loading screen must be gone within waitFor's 10 s.
        assertTrue(Device.waitFor { activity.findFragment(ScreenState.LOADING) == null })

        activity.findViewById<android.view.View>(R.id.btn_web_view).performClick()
        Device.waitFor(1) { false }
        // The menu opens as a dialog holding list_dynamic_menu. Its two rows match the two menu
        // items the server has for SALTO101.
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        val items = sheet.findViewById<android.widget.LinearLayout>(R.id.list_dynamic_menu)
        assertEquals(2, items.childCount)
        // The first row opens WebViewActivity, with its URL in the cydenia_web_view_url extra.
        items.getChildAt(0).performClick()
        val web = nextStarted()!!
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals("https://example.com/mirador/services", web.getStringExtra("cydenia_web_view_url"))
    }

    @Test
    fun checkoutClearsTheStoredReservationAndReturnsToRegister() {
        val activity = saltoScreen()
        activity.findViewById<android.view.View>(R.id.btn_checkout).performClick()
        // Checkout asks for confirmation, and the positive button gives it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screenOf(activity, RegisterPhoneFragment::class.java, ScreenState.REGISTER)
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("cydenia_reservation", null))
    }

    @Test
    fun reservationTheServerNoLongerKnowsReturnsToRegister() {
        val activity = saltoScreen()
        // The server checks the reservation out directly, behind the app's back. Within 30 s of
        // real time the app must notice and drop its stored reservation. check fails with
        // IllegalStateException rather than an assertion error.
        val checkout = URL("http://127.0.0.1:8765/checkoutPhone?reservationCode=SALTO101").openConnection() as HttpURLConnection
        checkout.requestMethod = "POST"
        assertEquals(200, checkout.responseCode)
        check(Device.waitFor(30) { activity.findFragment(ScreenState.REGISTER) is RegisterPhoneFragment })
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("cydenia_reservation", null))
    }
}
