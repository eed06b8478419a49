/*
 * A static error screen inflated from a layout, with no arguments or state of its own.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import it.cydenia.app.R

/**
 * Covers the screen while Bluetooth is off; MainActivity adds and removes it under ScreenState.ERROR.
 */
class ErrorFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_error, container, false)

    companion object {
        // Nothing is passed in, so every instance looks the same.
        fun newInstance(): ErrorFragment = ErrorFragment()
    }
}
