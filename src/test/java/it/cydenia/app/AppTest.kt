/*
 * Gives each subclass test a running back end, a Mobile Keys endpoint and a prepared device, plus
 * the helpers that drive MainActivity through them. The back end starts before every test and
 * stops after it. Most helpers poll with Device.waitFor to allow for asynchronous work. screenOf
 * fails with a dump of the screen when the awaited fragment does not appear, while dialogTitle
 * returns null.
 */
package it.cydenia.app

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import constants.ScreenState
import it.cydenia.app.activities.MainActivity
import android.preference.PreferenceManager
import com.google.gson.Gson
import cydenia.data.DoorEvent
import cydenia.data.DoorEventList
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.net.URL
import java.nio.file.Path

/** The app started as Android starts it, against the back-end stand-in on url_authority's port. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: BackendServer
    /**
     * Both are getters, so every use reads the current instance from MobileKeysApi.
     */
    val mobileKeys get() = MobileKeysApi.getInstance().mobileKeys
    val readers get() = MobileKeysApi.getInstance().readerConnectionController

    @Before
    fun startBackEnd() {
        // The port has to match the one the app's requests go to, and eventsOnServer reads from
        // the same port.
        server = BackendServer(8765, Path.of("stubs/backend/backend-data.json"))
        // The Mobile Keys stand-in lives as long as the process: drop the endpoint of an earlier test.
        mobileKeys.removeEndpoint()
        // Starts a fresh endpoint update after the removal; the callback ignores both outcomes.
        mobileKeys.endpointUpdate(object : MobileKeysCallback {
            override fun handleMobileKeysTransactionCompleted() {}
            override fun handleMobileKeysTransactionFailed(e: MobileKeysException) {}
        })
        Device.prepare()
    }

    @After
    fun stopBackEnd() = server.stop()

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun register(activity: MainActivity, code: String) {
        activity.findViewById<EditText>(R.id.txt_reservation_code).setText(code)
        activity.findViewById<Button>(R.id.btn_reservation_code).performClick()
    }

    /** The app started and [code] registered, once its key screen of [type] shows. */
    fun keyScreen(code: String, type: Class<*>): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also {
            // The controller is returned so that tests can pause, resume or destroy the activity
            // once the key screen shows.
            register(it.get(), code)
            screenOf(it.get(), type)
        }

    fun <T> screenOf(activity: MainActivity, type: Class<T>, state: ScreenState = ScreenState.SCANNER): T {
        // Both conditions must hold: the fragment for state has the type, and the loading fragment
        // is gone. Otherwise the check fails with the screen dump.
        check(Device.waitFor { type.isInstance(activity.findFragment(state)) && activity.findFragment(ScreenState.LOADING) == null }) {
            "no ${type.simpleName}:\n" + Device.screen(activity)
        }
        return type.cast(activity.findFragment(state))
    }

    fun text(activity: MainActivity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun dialogTitle(): String? {
        // The result of the wait is ignored, so when no dialog shows in time, the latest dialog's
        // title is returned anyway, or null if there is none.
        Device.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }
    }

    /**
     * Tests search this text for the registration code to see that door events reached the server.
     */
    fun eventsOnServer(): String = URL("http://127.0.0.1:8765/submitDoorEvents").readText()

    /** Pauses the app, stores [dates] as the door openings that it has still to send, and resumes it. */
    fun pendingAcrossPause(controller: ActivityController<MainActivity>, code: String, door: String, vararg dates: String) {
        controller.pause()
        val events = dates.map { DoorEvent(true, door, code, it) }.toMutableList()
        // commit writes synchronously, so the list is stored before resume lets the app read it.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
            .putString("cydenia_door_event_list", Gson().toJson(DoorEventList(events))).commit()
        controller.resume()
    }

    /** Runs [block] while the app's requests are held, then sends them, as a slow network would. */
    fun holdingRequests(block: () -> Unit) {
        val held = mutableListOf<Runnable>()
        // AsyncTask work is collected here instead of running, so requests made in block get no
        // answer until block has finished.
        ShadowPausedAsyncTask.overrideExecutor { held += it }
        try {
            block()
        } finally {
            // reset runs even when block throws, so later code gets the normal executor back. The
            // held tasks then run on the test thread.
            ShadowPausedAsyncTask.reset()
        }
        held.forEach { it.run() }
    }
}
