/*
 * Shows a loading screen. Its message travels in the fragment arguments, so it comes back when the
 * system recreates the fragment.
 */
package app.scanner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import it.cydenia.app.R

/**
 * Covers the screen with a message while a request runs; added and removed under ScreenState.LOADING.
 */
class LoadingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_loading, container, false)
        // A fragment created without newInstance has no arguments, so the label gets null and
        // shows no text.
        view.findViewById<TextView>(R.id.lbl_loading).text = arguments?.getString("cydenia_loading_msg")
        return view
    }

    companion object {
        /**
         * Use this instead of the constructor: fragments need a no-argument constructor, so the
         * message goes into the arguments bundle.
         */
        fun newInstance(message: String): LoadingFragment {
            val fragment = LoadingFragment()
            val args = Bundle()
            args.putString("cydenia_loading_msg", message)
            fragment.arguments = args
            return fragment
        }
    }
}
