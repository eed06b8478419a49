/*
 * Adapts the Mobile Keys opening callback to a one-method listener and reduces the opening status
 * to a Boolean.
 */
package ui

import android.app.Activity
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger

/**
 * Added to the root opening trigger: hands each opening's result to the listener on the activity's
 * UI thread, true when the door opened.
 */
class TapOpeningTrigger(private val activity: Activity, private val listener: OpeningResultListener) : OpeningTrigger {

    interface OpeningResultListener {
        fun onOpeningResult(opened: Boolean)
    }

    override fun onOpening(result: OpeningResult) {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise. Every status other than SUCCESS reports false.
        activity.runOnUiThread { listener.onOpeningResult(result.openingStatus == OpeningStatus.SUCCESS) }
    }
}
