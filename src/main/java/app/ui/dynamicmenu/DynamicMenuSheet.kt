/*
 * Builds a dialog with one button per dynamic menu item read from its arguments. Tapping a button
 * starts an intent chosen by the item's type and then closes the dialog.
 */
package app.ui.dynamicmenu

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import cydenia.data.DynamicMenuItem
import it.cydenia.app.activities.WebViewActivity
import it.cydenia.app.R

/**
 * Lists the menu items passed as "cydenia_dynamic_menu_list"; a tap opens the item as the
 * single-item path of the screens does: type 0 in WebViewActivity, type 1 in an external viewer.
 */
class DynamicMenuSheet : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_dynamic_menu, container, false)
        val list = view.findViewById<LinearLayout>(R.id.list_dynamic_menu)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val items = arguments?.getSerializable("cydenia_dynamic_menu_list") as? ArrayList<DynamicMenuItem> ?: arrayListOf()
        for (item in items) {
            val button = Button(requireContext())
            // The button's label is the item's URL itself.
            button.text = item.url
            button.setOnClickListener { open(item) }
            list.addView(button)
        }
        return view
    }

    private fun open(item: DynamicMenuItem) {
        val intent = when (item.type) {
            0 -> Intent(activity, WebViewActivity::class.java).putExtra("cydenia_web_view_url", item.url)
            1 -> Intent(Intent.ACTION_VIEW, Uri.parse(item.url))
            else -> return
        }
        startActivity(intent)
        dismiss()
    }

    companion object {
        /**
         * Creates the sheet without arguments, so it lists nothing unless the caller sets them.
         */
        fun newInstance(): DynamicMenuSheet = DynamicMenuSheet()
    }
}
