/*
 * Collects a reservation code from the user and registers the phone against it through a chain of
 * network requests. Submitting shows the loading screen and runs RegisterPhoneTask, then
 * CompanyInfoTask, StyleInfoTask and DynamicMenuByReservationTask, one after another. Each
 * callback saves its result as JSON in the default shared preferences and passes it to the host
 * facade before starting the next request. The chain ends by calling onSaltoSetUpComplete or by
 * starting mobile keys endpoint setup, whose outcome returns to this fragment's MobileKeysCallback
 * methods. A dynamic menu passed in the arguments decides whether the web-view button is shown and
 * what it opens.
 */
package app.scanner

import constants.LockType
import constants.ResultCode
import constants.ScreenState
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import interfaces.MobileKeysApiFacade
import interfaces.NavigationListener
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.google.gson.Gson
import cydenia.data.Company
import cydenia.data.DynamicMenu
import cydenia.data.Reservation
import cydenia.data.StyleInfo
import it.cydenia.app.R
import it.cydenia.app.activities.MainActivity
import it.cydenia.app.activities.WebViewActivity
import app.ui.dynamicmenu.DynamicMenuSheet
import network.requests.CompanyInfoTask
import network.requests.DynamicMenuByReservationTask
import network.requests.RegisterPhoneTask
import network.requests.StyleInfoTask
import java.lang.ref.WeakReference

/**
 * The host activity must implement both MobileKeysApiFacade and NavigationListener, or onAttach
 * throws. onCreate also casts the host to MainActivity, which supplies the loading screen through
 * findFragment, addFragment and removeFragment.
 */
class RegisterPhoneFragment : androidx.fragment.app.Fragment(), MobileKeysCallback {

    private lateinit var preferences: android.content.SharedPreferences
    /**
     * Assigned in onAttach before any other lifecycle method runs. Every step of the request chain
     * pushes its result here, so the `!!` uses rely on attachment having succeeded.
     */
    private var apiFacade: MobileKeysApiFacade? = null
    private var navigationListener: NavigationListener? = null
    private var reservationCodeInput: EditText? = null
    /**
     * Captured in onCreate. appContext is its baseContext, and each task gets it wrapped in a
     * fresh WeakReference.
     */
    private var activity: androidx.fragment.app.FragmentActivity? = null
    private var appContext: android.content.Context? = null
    private var mainActivity: MainActivity? = null

    /**
     * Read only from the arguments, to configure the web-view button and handle its clicks. The
     * menu fetched by requestMenu goes to preferences and the facade, never into this field.
     */
    private var dynamicMenu : DynamicMenu? = null

    private lateinit var btnWebView: ImageButton


    /**
     * The stored door event list is cleared on every submit, even when the input is empty. An
     * empty code then does nothing more: no loading screen and no request.
     */
    private fun submitReservationCode() {
        hideKeyboard()
        resetDoorEventList()

        val content = reservationCodeInput!!.text.toString()
        if (content.isNotEmpty()) {
            // Display loading dialog
            var loadingFragment = mainActivity!!.findFragment(ScreenState.LOADING)
            if (loadingFragment == null) {
                val msg = getString(R.string.lbl_loading_msg)
                loadingFragment = LoadingFragment.newInstance(msg)
            }


            // The loading screen stays up until a callback removes it or the flow moves on.
            mainActivity!!.addFragment(loadingFragment, ScreenState.LOADING)

            val reference = WeakReference(appContext!!)
            // The callback keeps the typed code because it copies it onto the returned reservation
            // before saving.
            val callback = ReservationSubmitCallback(content, this)
            RegisterPhoneTask(reference, callback).execute(content)
        }
    }

    /**
     * This is the last request of the chain, started by StyleCallback. Success and failure both
     * end in the same lock-provider branch, so a missing menu never blocks setup. When the result
     * is SUCCESS with a null menu, nothing is written, and any previously stored menu stays. Any
     * other result overwrites the stored menu with an empty string and clears it on the facade.
     */
    private fun requestMenu(reservation: Reservation) {

        val reference = WeakReference(appContext!!)
        val callback = object : DynamicMenuByReservationTask.DynamicMenuByReservationListener {

            override fun onResult(dynamicMenu: DynamicMenu?, resultCode: ResultCode) {
                // The chain ends once the user has left the screen.
                if (!isAdded) return
                when(resultCode){
                    ResultCode.SUCCESS -> {
                        dynamicMenu?.let {
                            val jsonSerializer = Gson()
                            val serialized = jsonSerializer.toJson(it)
                            writePreference("cydenia_dynamic_menu",serialized)
                            apiFacade!!.setDynamicMenu(it)
                        }
                        // For LockType.SALTO, setup completes through navigation. Any other
                        // provider starts endpointSetup with the invitation code, and its result
                        // comes back to handleMobileKeysTransactionCompleted or
                        // handleMobileKeysTransactionFailed.
                        if(LockType.SALTO.value==reservation.lockProvider){
                            navigationListener!!.onSaltoSetUpComplete()
                        }else{
                            val mobileKeys = apiFacade!!.getMobileKeys()
                            mobileKeys.endpointSetup(this@RegisterPhoneFragment,reservation.getInvitationCode())
                        }//end salto case
                    }else -> {
                        writePreference("cydenia_dynamic_menu","")
                        apiFacade!!.setDynamicMenu(null)

                        if(LockType.SALTO.value==reservation.lockProvider){
                            navigationListener!!.onSaltoSetUpComplete()
                        }else{
                            val mobileKeys = apiFacade!!.getMobileKeys()
                            mobileKeys.endpointSetup(this@RegisterPhoneFragment,reservation.getInvitationCode())
                        }
                    }
                }//end when

            }

        }

        // The menu is looked up by the reservation code stored on the reservation object.
        val menuTask = DynamicMenuByReservationTask(reference,callback)
        menuTask.execute(reservation.getReservationCode())


    }



    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    private fun hideKeyboard() {
        val currentFocusedView = activity!!.currentFocus
        if (currentFocusedView != null) {
            val imm = requireContext().getSystemService(
                android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.hideSoftInputFromWindow(currentFocusedView.windowToken, 0)
        }
    }


    /**
     * Returning false leaves the event unconsumed, so the EditText's default editor-action
     * handling still runs after a submit.
     */
    private fun onReservationCodeEditorAction(view: TextView,
                                              actionId: Int,
                                              keyEvent: KeyEvent?): Boolean {
        // keyEvent is null for IME actions, so either a hardware Enter key press (its key-down
        // alone) or the Done action triggers a submit.
        if ((keyEvent?.keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.action == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
            submitReservationCode()
        }
        return false
    }


    private fun onReservationButtonClick(view: View) {
        submitReservationCode()
    }



    /**
     * Picks the action by item count. With more than one item, for example three, the full list
     * opens in a DynamicMenuSheet. With exactly one item, type 0 opens its url in WebViewActivity,
     * type 1 opens it with ACTION_VIEW, and any other type does nothing. An empty list does
     * nothing.
     */
    private fun onWebViewButtonClick(view: View) {

        val menuItemList = dynamicMenu!!.items
        if (menuItemList.size > 1) {

            val dialog = DynamicMenuSheet.newInstance()
            val args = Bundle()

            args.putSerializable("cydenia_dynamic_menu_list",menuItemList)
            dialog.arguments = args
            // The fragment's own tag is reused as the sheet's fragment tag.
            dialog.show(this.requireActivity().supportFragmentManager, tag)
        }else if (menuItemList.size == 1) {

            var intent: android.content.Intent? = null
            when (menuItemList[0].type) {
                0 -> {
                    intent = android.content.Intent(getActivity(), WebViewActivity::class.java)
                    intent.putExtra("cydenia_web_view_url", menuItemList[0].url)
                }
                1 -> intent = android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse(menuItemList[0].url))
            }
            if (intent != null) {
                startActivity(intent)

            }
        }
    }

    /**
     * Writes an empty string under the key instead of removing it.
     */
    private fun resetDoorEventList(){
        Log.d("DOORKEY_APP", "Reset DoorEventList")
        writePreference("cydenia_door_event_list", "")
    }


    /**
     * The dialog cannot be cancelled by back or an outside tap, so the OK button is the only way
     * out. getButton returns the button only after show(), so the replacement listener has to be
     * set afterwards. Because the button's own click listener is replaced, the dialog's automatic
     * dismissal no longer happens, and onDismissClick dismisses it explicitly.
     */
    private fun showAlertDialog(title: String, message: String) {
        val builder = androidx.appcompat.app.AlertDialog.Builder(requireActivity())
            .setTitle(title)
            .setMessage(message)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok,
                android.content.DialogInterface.OnClickListener { dialog, id -> onAlertOkClick(dialog, id) })

        val dialog = builder.create()
        dialog.show()

        val button = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
        button.setOnClickListener { view -> onDismissClick(dialog, view) }
    }


    private fun onAlertOkClick(dialog: android.content.DialogInterface, which: Int) {}


    private fun onDismissClick(dialog: androidx.appcompat.app.AlertDialog, view: View) {
        dialog.dismiss()
    }


    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so
     * later reads in the chain see the value immediately.
     */
    private fun writePreference(key: String, value: String) {
        val editor = preferences.edit()
        editor.putString(key, value)
        editor.apply()
    }


    /**
     * Whenever the facade reports endpoint setup as complete, the completion is forwarded again on
     * each resume. This covers a setup that finished while the fragment was not resumed.
     */
    override fun onResume() {
        super.onResume()
        if (apiFacade!!.isEndpointSetupComplete) {
            apiFacade!!.onEndpointSetUpComplete()
        }
    }

    /**
     * After this method returns normally, both apiFacade and navigationListener are non-null,
     * because either missing interface throws IllegalArgumentException.
     */
    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        if (context is MobileKeysApiFacade) {
            apiFacade = context
        } else {
            throw IllegalArgumentException(
                "Error: attaching to context that doesn't implement MobileKeysApiFacade")
        }
        if (context is NavigationListener) {
            navigationListener = context
        } else {
            throw IllegalArgumentException(
                "Error: attaching to context that doesn't implement MobileKeysApiFacade")
        }
    }


    /**
     * appContext stays null if the fragment has no activity yet. The cast to MainActivity? throws
     * ClassCastException for any other host type.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity()
        if (activity != null) {
            appContext = activity!!.baseContext
        }
        preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(
            requireContext())
        mainActivity = activity as MainActivity?

        val args = arguments
        if(args!=null){
            // The value is null when newInstance was given a null menu.
            dynamicMenu = args.getSerializable("cydenia_register_dynamic_menu") as DynamicMenu?
        }
    }


    /**
     * Setup success is forwarded only while the fragment is still attached.
     */
    override fun handleMobileKeysTransactionCompleted() {
        if(isAdded){
            apiFacade!!.onEndpointSetUpComplete()
        }
    }


    override fun handleMobileKeysTransactionFailed(mobileKeysException: MobileKeysException) {
        // The loading screen gives way to an error dialog, and the code can be sent again.
        Log.e("DOORKEY_APP", "Endpoint setup failed: " + mobileKeysException.errorCode, mobileKeysException)
        if (isAdded) {
            mainActivity!!.removeFragment(ScreenState.LOADING)
            showAlertDialog(getString(R.string.dialog_title_internal_error), getString(R.string.dialog_msg_internal_error))
        }
    }


    /**
     * The web-view button is shown only when the menu exists, is enabled and has at least one
     * item; otherwise it is GONE.
     */
    override fun onCreateView(inflater: android.view.LayoutInflater,
                              container: android.view.ViewGroup?,
                              savedInstanceState: android.os.Bundle?): android.view.View? {

        val rootView = inflater.inflate(R.layout.fragment_register_phone, container, false)

        reservationCodeInput = rootView.findViewById(R.id.txt_reservation_code)
        reservationCodeInput!!.setOnEditorActionListener { v, actionId, event ->
            onReservationCodeEditorAction(
                v, actionId, event)
        }

        val reservationButton = rootView.findViewById<Button>(R.id.btn_reservation_code)
        reservationButton.setOnClickListener { view -> onReservationButtonClick(view) }

        btnWebView = rootView.findViewById(R.id.btn_web_view)

        if(dynamicMenu!=null && dynamicMenu!!.isEnabled && dynamicMenu!!.items.isNotEmpty()){
            btnWebView.visibility = View.VISIBLE

            val image = dynamicMenu!!.image
            if (image.isNotEmpty()) {
                // The menu image is Base64 text. If the decoded bytes do not form a bitmap,
                // decodeByteArray returns null and the button keeps its layout image.
                val decodedBytes = Base64.decode(image, Base64.DEFAULT)
                val menuImg = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)

                if(menuImg!=null){
                    btnWebView.setImageDrawable(BitmapDrawable(resources, menuImg))
                }
            }//image isn't empty

        }else{
            btnWebView.visibility = View.GONE
        }

        // The listener is attached even while the button is GONE, but a hidden button receives no
        // clicks.
        btnWebView.setOnClickListener { view -> onWebViewButtonClick(view) }

        return rootView
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * First link of the chain. It holds a strong reference to the fragment until the registration
     * task reports back.
     */
    private class ReservationSubmitCallback(private val reservationCode: String,
                                            private val fragment: RegisterPhoneFragment) : RegisterPhoneTask.RegisterPhoneListener {

        override fun onResult(reservation: Reservation?, resultCode: ResultCode) {
            // The chain ends once the user has left the screen.
            if (!fragment.isAdded) return
            val title: String
            val message: String
            when (resultCode) {
                ResultCode.SUCCESS -> {
                    if (reservation != null) {
                        // Storing the typed code on the reservation makes it part of the saved
                        // JSON and of the object given to the facade.
                        reservation.setReservationCode(this.reservationCode)
                        // Prepare reservation object for writing to preferences
                        val serializer = Gson()
                        val jsonReservation = serializer.toJson(reservation)
                        fragment.writePreference("cydenia_reservation", jsonReservation)
                        fragment.apiFacade!!.setReservation(reservation)

                        // Check for a valid invitation code or Salto key

                        val invalidAssaReservation = LockType.ASSA.value==reservation.lockProvider && reservation.invitationCode.isNullOrEmpty()
                        val invalidSaltoReservation = LockType.SALTO.value==reservation.lockProvider && reservation.saltoKey.isNullOrEmpty()

                        // After this dialog the chain stops, before the company request below.
                        if (invalidAssaReservation || invalidSaltoReservation) {
                            fragment.mainActivity!!.removeFragment(ScreenState.LOADING)
                            title = fragment.getString(R.string.dialog_title_invalid_reservation_code)
                            message = fragment.getString(
                                R.string.dialog_msg_invalid_reservation_code)
                            fragment.showAlertDialog(title, message)
                            return
                        }

                        // Retrieve company information
                        val reference = WeakReference(fragment.appContext!!)
                        val companyCallback = CompanyCallback(fragment, reservationCode, reservation)
                        val companyTask = CompanyInfoTask(reference, companyCallback)
                        companyTask.execute(reservation.companyID.toString())
                    }
                }
                ResultCode.NO_INTERNET_CONNECTION -> {
                    fragment.mainActivity!!.removeFragment(ScreenState.LOADING)
                    title = fragment.getString(R.string.dialog_title_no_internet_connection)
                    message = fragment.getString(R.string.dialog_msg_no_internet_connection)
                    fragment.showAlertDialog(title, message)
                }
                ResultCode.INVALID_RESERVATION_CODE -> {
                    fragment.mainActivity!!.removeFragment(ScreenState.LOADING)
                    title = fragment.getString(R.string.dialog_title_invalid_reservation_code)
                    message = fragment.getString(
                        R.string.dialog_msg_invalid_reservation_code)
                    fragment.showAlertDialog(title, message)
                }
                ResultCode.INTERNAL_ERROR -> {
                    fragment.mainActivity!!.removeFragment(ScreenState.LOADING)
                    title = fragment.getString(R.string.dialog_title_internal_error)
                    message = fragment.getString(R.string.dialog_msg_internal_error)
                    fragment.showAlertDialog(title, message)
                }
                else -> {}
            }
        }


        /**
         * Second link of the chain. On success with a company, it saves the company and starts the
         * style request with the originally typed code. NO_INTERNET_CONNECTION gets its own
         * dialog, and every other non-success result falls back to the internal-error dialog.
         */
        private class CompanyCallback(private val fragment: RegisterPhoneFragment,
                                      private val reservationCode: String,
                                      private val reservation: Reservation) : CompanyInfoTask.CompanyInfoListener {

            override fun onResult(company: Company?, resultCode: ResultCode) {
                if (!fragment.isAdded) return
                when (resultCode) {
                    ResultCode.SUCCESS -> {
                        if (company != null) {
                            // Prepare company object for writing to preferences
                            val serializer = Gson()
                            val jsonCompany = serializer.toJson(company)
                            fragment.writePreference("cydenia_company", jsonCompany)
                            fragment.apiFacade!!.setCompany(company)

                            val reference = WeakReference(fragment.appContext!!)
                            val styleCallback = StyleCallback(fragment, reservation)
                            val styleTask = StyleInfoTask(reference, styleCallback)
                            styleTask.execute(reservationCode)
                        }
                    }
                    ResultCode.NO_INTERNET_CONNECTION -> {
                        fragment.mainActivity!!.removeFragment(ScreenState.LOADING)
                        val title = fragment.getString(R.string.dialog_title_no_internet_connection)
                        val message = fragment.getString(R.string.dialog_msg_no_internet_connection)
                        fragment.showAlertDialog(title, message)
                    }
                    else -> {
                        // Any other result is reported as an internal error
                        fragment.mainActivity!!.removeFragment(ScreenState.LOADING)
                        val title = fragment.getString(R.string.dialog_title_internal_error)
                        val message = fragment.getString(R.string.dialog_msg_internal_error)
                        fragment.showAlertDialog(title, message)
                    }
                }
            }


            /**
             * Third link of the chain. A failed style request does not stop it: the stored style
             * is set to an empty string, the facade gets null, and the menu request still runs. On
             * SUCCESS the facade receives styleInfo even when it is null, but preferences are
             * written only for a non-null value.
             */
            private class StyleCallback(private val fragment: RegisterPhoneFragment,
                                        private val reservation: Reservation) : StyleInfoTask.StyleInfoListener {

                override fun onResult(styleInfo: StyleInfo?, resultCode: ResultCode) {
                    if (!fragment.isAdded) return
                    if (resultCode == ResultCode.SUCCESS) {
                        // Prepare style info object for writing to preferences
                        if (styleInfo != null) {
                            val serializer = Gson()
                            val jsonStyle = serializer.toJson(styleInfo)
                            fragment.writePreference("cydenia_style_info", jsonStyle)
                        }
                        fragment.apiFacade!!.setStyleInfo(styleInfo)
                    } else {
                        fragment.writePreference("cydenia_style_info", "")
                        fragment.apiFacade!!.setStyleInfo(null)
                    }


                    fragment.requestMenu(reservation)

                }
            }//end StyleCallback class
        }
    }

    companion object {

        /**
         * The menu may be null. It is stored under the same key that onCreate reads back.
         */
        fun newInstance(menu: DynamicMenu?): RegisterPhoneFragment {
            val fragment = RegisterPhoneFragment()
            val args = Bundle()
            args.putSerializable("cydenia_register_dynamic_menu",menu)
            fragment.arguments = args
            return fragment
        }

    }
}
