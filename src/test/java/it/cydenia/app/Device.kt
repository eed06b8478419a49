/*
 * Shapes the Robolectric phone for the app's tests and gives them two probes. prepare declares BLE
 * hardware, grants the Bluetooth and location permissions, and switches the adapter and both
 * location providers on or off. It also binds JustinBleService and resets the registries. waitFor
 * drives the main looper and the app's clock until a condition holds, and screen turns what an
 * activity shows into text. Calling prepare again mid-test, as the location test does, changes the
 * radios but also repeats the binding and the reset.
 */
package it.cydenia.app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import app.ble.CoordinatorRegistry
import app.ble.TransportRegistry
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The phone the app runs on under Robolectric: its features, radios and permissions, and what its screen shows. */
object Device {
    fun prepare(bluetoothOn: Boolean = true, locationOn: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        // With BLE declared and these permissions granted, the app's feature and permission checks
        // pass without any prompt.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(bluetoothOn)
        val location = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Both providers follow locationOn, so a check of either one sees the same state.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn)
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationOn)
        // Robolectric binds no service by itself: hand the lock stack its service, and clear what
        // an earlier test left in the stack's statics.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, JustinBleService::class.java),
            Robolectric.setupService(JustinBleService::class.java).onBind(null))
        // get(null) reads a static field. If coordinators is renamed, getDeclaredField throws
        // NoSuchFieldException, and if the field is no longer a map, the cast fails.
        CoordinatorRegistry::class.java.getDeclaredField("coordinators").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        TransportRegistry.setEnabled(TransportRegistry.TransportType.BLE, false)
    }

    /**
     * Runs the main looper until [done] holds, letting background tasks finish and the app's clock
     * run 200 ms a step; false after [seconds] of real time.
     */
    fun waitFor(seconds: Int = 10, done: () -> Boolean): Boolean {
        // seconds * 1000L is a Long product, so the deadline cannot overflow Int. Tests use
        // waitFor(1) { false } as a one-second pause that always ends false.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            // Each step moves the paused main looper's clock 200 ms and runs what is then due, and
            // the sleep gives real background threads time. done is tested after the step, so even
            // a condition that already holds costs one step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The texts on the screen, one view a line, then the dialog that shows, if any. */
    fun screen(activity: Activity): String {
        val lines = mutableListOf<String>()
        fun walk(v: View) {
            // isShown is false when this view or any ancestor is not visible, so a hidden group
            // drops its whole subtree.
            if (!v.isShown) return
            // TextView is tested first, so buttons and edit texts are listed under their own class
            // names. A blank text is skipped, an ImageButton always reads as menu, and views of
            // other kinds add nothing.
            when (v) {
                is TextView -> if (v.text.isNotEmpty()) lines += "[${v.javaClass.simpleName}] ${v.text}"
                is ImageButton -> lines += "[ImageButton] menu"
                is ViewGroup -> for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
        }
        walk(activity.window.decorView)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Only the latest alert dialog counts, and only while it is showing.
        if (dialog != null && dialog.isShowing) lines += "[Dialog] ${shadowOf(dialog).title}: ${shadowOf(dialog).message}"
        return lines.joinToString("\n")
    }
}
