/*
 * Keeps the app running for a set time with a lock in range, printing each new screen text. The
 * main looper is advanced in 100 ms steps between real sleeps, so work the app schedules runs as
 * time passes.
 */
package it.cydenia.app

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import it.cydenia.app.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import lock.StandInLock
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android would (the Application from the manifest, then MainActivity) against the
 * running back-end stand-in, with the stand-in SALTO lock in range, types -Dcode if given, and prints the screen whenever it changes, for
 * -Dseconds (20 by default). Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        // Device.prepare runs before the activity is built, as in every test class here.
        Device.prepare()
        // A SALTO lock in front of the phone, so that the key screen's loop can open it.
        StandInLock("00:11:22:33:44:55", "0200", true, 2.toByte()).placeInRange(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var shown = ""
        // show prints only when the screen text differs from the last one printed, so an unchanged
        // screen adds nothing to the output.
        val show = { Device.screen(activity).let { if (it != shown) { shown = it; println("---- screen ----\n$it") } } }
        show()
        // Without -Dcode the app stays on the screen it starts on.
        System.getProperty("code")?.let { code ->
            activity.findViewById<EditText>(R.id.txt_reservation_code).setText(code)
            activity.findViewById<Button>(R.id.btn_reservation_code).performClick()
        }
        // The app's clock runs with the wall clock here, so its loops keep their real pace.
        val end = System.currentTimeMillis() + System.getProperty("seconds", "20").toInt() * 1000L
        while (System.currentTimeMillis() < end) {
            // Each pass runs the main looper's tasks due within 100 ms and prints any change. It
            // then sleeps 100 ms of real time, so that looper time and wall time advance together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            show()
            Thread.sleep(100)
        }
    }
}
