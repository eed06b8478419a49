/*
 * Shows a guest's reservation screen and, while the fragment is resumed, keeps trying to open the
 * lock over BLE with the reservation's key, queueing a door event for each opening. onResume
 * restores the queued events from preferences and calls syncEvents, which submits pending events
 * and refreshes the reservation from the server. It then either starts the openLock loop through
 * scheduleRetryPost or shows a blinking "updating" status until refreshCredentialId brings a key.
 * Each openLock pass posts the next one on handler and calls syncEvents again. onPause stops the
 * loop by clearing handler and stores the queue. Buttons run checkout, company refresh, dialing, a
 * maps search and a dynamic menu.
 */
package app.scanner

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import constants.ResultCode
import constants.ScreenState
import interfaces.NavigationListener
import app.ui.dynamicmenu.DynamicMenuSheet
import cydenia.data.Company
import cydenia.data.DoorEvent
import cydenia.data.DoorEventList
import cydenia.data.DynamicMenu
import cydenia.data.Reservation
import cydenia.data.ReservationInfo
import cydenia.data.StyleInfo
import it.cydenia.app.R
import it.cydenia.app.activities.MainActivity
import it.cydenia.app.activities.WebViewActivity
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import network.requests.CheckoutPhoneTask
import network.requests.CompanyInfoTask
import network.requests.ReservationInfoTask
import network.requests.SubmitDoorEventsTask
import com.google.gson.Gson
import app.ble.BleException
import app.ble.ConnectionParams
import app.ble.ProtocolStatus
import app.ble.LockCallback as SaltoCallback
import app.ble.LockConnection as SaltoSdk

/**
 * Needs the four arguments set by newInstance, a host that implements NavigationListener (checked
 * in onAttach) and an activity that is a MainActivity (cast in onCreate).
 */
class ScannerFragment : Fragment(), View.OnClickListener {
    private lateinit var statusLabel: TextView
    private lateinit var companyNameLabel: TextView
    private lateinit var doorNumberLabel: TextView
    private lateinit var checkoutInfoLabel: TextView
    private lateinit var checkoutButton: Button
    private lateinit var refreshButton: Button
    private lateinit var webViewButton: ImageButton
    /**
     * Queue of door events not yet accepted by the server. It is null until onResume loads it, and
     * onPause writes it back to preferences as JSON.
     */
    private var eventList: DoorEventList? = null
    private lateinit var preferences: SharedPreferences
    /**
     * Status text color while the key is still missing. It starts as the theme accent and may be
     * replaced by a style color in onCreateView.
     */
    private var accentColor: Int = 0
    /**
     * Status text color once a key is present. It defaults to black in onCreate and is taken from
     * the style in onCreateView.
     */
    private var readyTextColor: Int = 0
    /**
     * Captured in onCreate and used for dialogs, the lock connection and the network tasks.
     */
    private var fragmentContext: Context? = null
    private var facade: NavigationListener? = null
    private var mainActivity: MainActivity? = null
    private var reservation: Reservation? = null
    private var company: Company? = null
    private var styleInfo: StyleInfo? = null
    private var dynamicMenu: DynamicMenu? = null
    /**
     * Non-null only between onResume and onPause. scheduleRetryPost relies on this to end the
     * openLock loop.
     */
    private var handler: Handler? = null
    private var refreshDelay = 5000
    // True while a submit of the door events is in flight, so no second one sends them again.
    private var submittingEvents = false

    /**
     * Fades alpha from 0 to 1 in 50 ms after a 20 ms offset, reversing and repeating forever, so
     * the status flickers until clearAnimation is called when a key becomes available.
     */
    private fun createBlinkAnimation(): Animation {
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 50
        anim.startOffset = 20
        anim.repeatMode = Animation.REVERSE
        anim.repeatCount = Animation.INFINITE
        return anim
    }

    /**
     * A single shared instance, so removeCallbacks in scheduleRetryPost and onPause can find and
     * drop the pass that is pending.
     */
    private val refreshRunnable = Runnable { openLock() }

    /**
     * Needs eventList (set in onResume) and reservation to be non-null. The timestamp uses a fixed
     * English locale, so the pattern is filled with the same digits and format on every device.
     */
    private fun recordLockOpened() {
        Log.d("DOORKEY_APP", "Lock opened")
        val date = Date()
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        val dateStr = formatter.format(date)
        // The event carries the door label and reservation code that were current at the moment of
        // opening.
        val event = DoorEvent(true,
            reservation!!.doorBaseId,
            reservation!!.reservationCode,
            dateStr)
        eventList!!.events.add(event)
        Log.d("DOORKEY_APP", "Event List length: ${eventList!!.events.size}")
    }

    /**
     * One pass of the lock loop. The failure, success and exception paths each reschedule the pass
     * through scheduleRetryPost, so the loop continues until handler is cleared or the fragment is
     * no longer added and visible.
     */
    private fun openLock() {
        try {
            // Returning here skips both the reschedule and syncEvents, so a pass that finds the
            // fragment hidden ends the loop until onResume starts it again.
            if (!isAdded || !isVisible) {
                return
            }
            // A missing key throws here. The catch below logs it and reschedules, so the next pass
            // tries again after refreshCredentialId may have filled the key.
            val doorCode = reservation!!.saltoKey!!
            val params = ConnectionParams(doorCode)
            val salto = SaltoSdk.getInstance(fragmentContext)
            // The callbacks record the opening and schedule the next pass. They may run after
            // connect returns.
            salto.connect(params, object : SaltoCallback {
                override fun onStart() {
                }
                override fun onFailure(e: BleException) {
                    Log.d("DOORKEY_APP", "startSalto:failure", e)
                    scheduleRetryPost()
                }
                override fun onSuccess(status: ProtocolStatus) {
                    // Code 2 means the door was opened
                    if (status.code == 2) {
                        recordLockOpened()
                    }
                    Log.d("DOORKEY_APP", "startSalto:success, $status")
                    scheduleRetryPost()
                }
            })
        } catch (e: Exception) {
            Log.e("DOORKEY_APP", "startSalto:exception", e)
            scheduleRetryPost()
        }
        // Runs after connect returns, not after its callbacks. An event recorded by this pass is
        // sent now only if it is already in the queue, and otherwise on a later pass.
        syncEvents()
    }

    /**
     * Labels longer than 15 characters get two lines. A 16-character label gets maxLines 2, and a
     * 15-character one gets 1.
     */
    private fun setDoorNumberText(label: String) {
        Log.d("DOORKEY_APP", "Room View renewed")
        if (label.length > 15) {
            doorNumberLabel.maxLines = 2
        } else {
            doorNumberLabel.maxLines = 1
        }
        doorNumberLabel.text = label
        // The style stores the color as hex without a leading '#'. For example, "1A2B3C" is parsed
        // as "#1A2B3C". Without a style color, the label is black.
        if (styleInfo != null && styleInfo!!.colorLabelDoorNumber.isNotEmpty()) {
            doorNumberLabel.setTextColor(Color.parseColor("#" + styleInfo!!.colorLabelDoorNumber))
        } else {
            doorNumberLabel.setTextColor(Color.BLACK)
        }
    }

    /**
     * Fetches the reservation's current data by its code. On success it copies check-in/out, door
     * and key into the existing reservation, persists it and updates the labels.
     * INVALID_RESERVATION clears the stored registration and returns to registration. Any other
     * result leaves the current data unchanged.
     */
    private fun refreshCredentialId() {
        val weakContext = WeakReference(fragmentContext!!)
        val listener = object : ReservationInfoTask.ReservationInfoListener {
            override fun onResult(reservationInfo: ReservationInfo?, result: ResultCode) {
                // A result that arrives after the user has left the screen is dropped.
                if (!isAdded) return
                when (result) {
                    ResultCode.SUCCESS -> {
                        if (reservationInfo != null) {
                            // Taken before the key is overwritten, so the no-key-to-key transition
                            // below can be detected.
                            val hadKey = !reservation!!.saltoKey.isNullOrEmpty()
                            reservation!!.checkInDate = reservationInfo.checkInDate
                            reservation!!.checkInTime = reservationInfo.checkInTime
                            reservation!!.checkOutDate = reservationInfo.checkOutDate
                            reservation!!.checkOutTime = reservationInfo.checkOutTime
                            reservation!!.doorId = reservationInfo.doorId
                            reservation!!.saltoKey = reservationInfo.saltoKey
                            val serializer = Gson()
                            val reservationData = serializer.toJson(reservation)
                            // Stored so that the refreshed reservation, including a new key, is
                            // what a later launch restores.
                            savePreference("cydenia_reservation", reservationData)
                            val doorLabel = reservation!!.doorBaseId
                            val currentDoor = doorNumberLabel.text.toString()
                            // The label is redrawn only when the door label actually changed,
                            // which avoids resetting line count and color on every pass.
                            if (doorLabel != currentDoor) {
                                setDoorNumberText(doorLabel)
                            }
                            val checkoutDate = reservation!!.formatCheckOutDate(requireContext())
                            val checkoutTime = reservation!!.formatCheckOutTime(requireContext())
                            val prefix = getString(R.string.prefix_checkout_info)
                            val checkoutLabel = "$prefix $checkoutDate $checkoutTime"
                            checkoutInfoLabel.text = checkoutLabel
                            // A key that arrives now starts the lock loop that onResume could not.
                            if (!hadKey && !reservation!!.saltoKey.isNullOrEmpty()) {
                                statusLabel.text = getString(R.string.lbl_status_ready)
                                statusLabel.clearAnimation()
                                statusLabel.setTextColor(readyTextColor)
                                scheduleRetryPost()
                            }
                        }
                    }
                    ResultCode.INVALID_RESERVATION -> {
                        // Removes company, reservation, style and menu data but leaves the stored
                        // door event list in place.
                        preferences.edit {
                            this.remove("cydenia_company")
                            this.remove("cydenia_reservation")
                            this.remove("cydenia_style_info")
                            this.remove("cydenia_dynamic_menu")
                        }
                        // The loading screen is removed before the host resets registration
                        // through the facade.
                        mainActivity!!.removeFragment(ScreenState.LOADING)
                        facade!!.onRegistrationReset()
                    }
                    else -> {
                    }
                }
            }
        }
        Log.d("DOORKEY_APP", "Credential ID changed")
        val task = ReservationInfoTask(weakContext, listener)
        val id = reservation!!.reservationCode
        task.execute(id)
    }

    /**
     * A null or empty color keeps the button's layout color. Otherwise the hex is prefixed with
     * '#' and parsed, and malformed hex makes Color.parseColor throw IllegalArgumentException.
     */
    private fun setButtonColor(button: Button, colorString: String?) {
        if(!colorString.isNullOrEmpty()) {
            button.setTextColor(Color.parseColor("#$colorString"))
        }
    }

    /**
     * Shows a non-cancelable alert that only the OK button closes.
     */
    private fun showDialog(title: String, message: String) {
        val alertDialog = AlertDialog.Builder(fragmentContext!!).setTitle(title).setMessage(message)
            .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // empty
            }.create()
        alertDialog.show()
        // getButton returns the button only after show(), so the OK listener is replaced at this
        // point and its click dismisses the dialog.
        val buttonOK = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        buttonOK.setOnClickListener {
            alertDialog.dismiss()
        }
    }

    /**
     * The delay is always 3000 ms. When handler is null (after onPause) this does nothing, which
     * ends the openLock loop. A pass already pending is replaced, so only one loop runs.
     */
    private fun scheduleRetryPost() {
        handler?.removeCallbacks(refreshRunnable)
        handler?.postDelayed(refreshRunnable, 3000)
    }

    /**
     * Uses the KTX edit block with its default commit = false, so the write is applied
     * asynchronously.
     */
    private fun savePreference(key: String, value: String?) {
        preferences.edit { putString(key, value) }
    }

    /**
     * Sends a snapshot of the queue and marks a submit as in flight. The listener clears the flag
     * on any result, so the next syncEvents can retry.
     */
    private fun submitDoorEvents() {
        val weakContext = WeakReference(fragmentContext!!)
        // The events sent now: those recorded while the request runs are appended after them.
        val sent = DoorEventList(ArrayList(eventList!!.events))
        submittingEvents = true
        val listener = object : SubmitDoorEventsTask.SubmitDoorEventsListener {
            override fun onResult(result: ResultCode) {
                Log.d("DOORKEY_APP", "Door event list submitted: $result")
                submittingEvents = false
                when (result) {
                    ResultCode.SUCCESS -> {
                        // The sent events are removed only on SUCCESS. On any other result they
                        // stay queued for the next syncEvents.
                        eventList!!.events.subList(0, sent.events.size).clear()
                    }
                    else -> {
                    }
                }
            }
        }
        val task = SubmitDoorEventsTask(weakContext, listener)
        task.execute(sent)
    }

    /**
     * Submits the queue only when it is non-empty and no submit is running, then always refreshes
     * the reservation. It is called from onResume, each openLock pass, the refresh button and a
     * successful checkout.
     */
    private fun syncEvents() {
        if (eventList!!.events.size > 0 && !submittingEvents) {
            Log.d("DOORKEY_APP", "Events to submit: ${eventList!!.events.size}")
            submitDoorEvents()
        }
        refreshCredentialId()
    }

    /**
     * Loads the company by the reservation's companyID, sent as a string. On success with data, it
     * replaces the company, updates the name label, stores it and removes the loading screen.
     * Failure results remove the loading screen and show an error dialog.
     */
    private fun fetchCompany() {
        val weakContext = WeakReference(fragmentContext!!)
        val listener = object : CompanyInfoTask.CompanyInfoListener {
            override fun onResult(result: Company?, status: ResultCode) {
                // A result arriving after the fragment is detached is ignored, since getString and
                // the views need an attached fragment.
                if (!isAdded) return
                when (status) {
                    ResultCode.SUCCESS -> {
                        if (result != null) {
                            company = result
                            companyNameLabel.text = company!!.name
                            val serializer = Gson()
                            val companyData = serializer.toJson(result)
                            savePreference("cydenia_company", companyData)
                            mainActivity!!.removeFragment(ScreenState.LOADING)
                        }
                    }
                    ResultCode.NO_INTERNET_CONNECTION -> {
                        mainActivity!!.removeFragment(ScreenState.LOADING)
                        showDialog(
                            getString(R.string.dialog_title_no_internet_connection),
                            getString(R.string.dialog_msg_no_internet_connection)
                        )
                    }
                    else -> {
                        mainActivity!!.removeFragment(ScreenState.LOADING)
                        showDialog(
                            getString(R.string.dialog_title_internal_error),
                            getString(R.string.dialog_msg_internal_error)
                        )
                    }
                }
            }
        }
        val task = CompanyInfoTask(weakContext, listener)
        task.execute(reservation!!.companyID.toString())
    }

    /**
     * Attaching to a host that is not a NavigationListener throws, because checkout and invalid
     * reservations reset registration through facade.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is NavigationListener) {
            facade = context
        } else {
            throw IllegalArgumentException("Error: attaching to context that doesn't implement MobileKeysApiFacade")
        }
    }

    /**
     * Reads the four arguments put by newInstance. Reservation and company use non-null casts, so
     * a null value for either makes the cast throw. Style and menu may be null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (arguments != null) {
            reservation =
                arguments!!.getSerializable("cydenia_reservation") as Reservation
            company =
                arguments!!.getSerializable("cydenia_company") as Company
            styleInfo =
                arguments!!.getSerializable("cydenia_style_info") as StyleInfo?
            dynamicMenu =
                arguments!!.getSerializable("cydenia_dynamic_menu") as DynamicMenu?
        }
        fragmentContext = context
        mainActivity = activity as MainActivity?
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Default status colors: accent while updating and black when ready. Both may be
        // overridden by the style in onCreateView.
        accentColor = ResourcesCompat.getColor(resources, R.color.colorAccent, null)
        readyTextColor = ResourcesCompat.getColor(resources, android.R.color.black, null)
    }

    /**
     * Inflates the layout, binds all five buttons to onClick, fills the labels from company and
     * reservation, then applies the optional style colors and images and the optional menu button.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_scanner_salto, container, false)
        val root = view.findViewById<RelativeLayout>(R.id.layout_scanner_fragment)
        checkoutButton = view.findViewById(R.id.btn_checkout)
        refreshButton = view.findViewById(R.id.btn_refresh)
        webViewButton = view.findViewById(R.id.btn_web_view)
        val addressButton = view.findViewById<Button>(R.id.btn_location)
        val callButton = view.findViewById<Button>(R.id.btn_call)
        checkoutButton.setOnClickListener(this)
        refreshButton.setOnClickListener(this)
        webViewButton.setOnClickListener(this)
        addressButton.setOnClickListener(this)
        callButton.setOnClickListener(this)
        if (company != null && reservation != null) {
            companyNameLabel = view.findViewById(R.id.lbl_company_name)
            companyNameLabel.text = company!!.name
            doorNumberLabel = view.findViewById(R.id.lbl_door_number)
            val doorText = reservation!!.doorBaseId
            // Uses the same 15-character line rule as setDoorNumberText.
            if (doorText.length > 15) {
                doorNumberLabel.maxLines = 2
            } else {
                doorNumberLabel.maxLines = 1
            }
            doorNumberLabel.text = doorText
            statusLabel = view.findViewById(R.id.lbl_status)
            checkoutInfoLabel = view.findViewById(R.id.lbl_checkout_info)
            val checkoutDate = reservation!!.formatCheckOutDate(requireContext())
            val checkoutTime = reservation!!.formatCheckOutTime(requireContext())
            val prefix = getString(R.string.prefix_checkout_info)
            val checkoutLabel = "$prefix $checkoutDate $checkoutTime"
            checkoutInfoLabel.text = checkoutLabel
        } else {
            Log.e("DOORKEY_APP", "Reservation or Company Obj NULL")
        }
        // Style
        if (styleInfo != null) {
            // Each button color comes from the style and is applied only when non-empty, through
            // setButtonColor.
            var colorString = styleInfo!!.colorButtonAddress
            setButtonColor(addressButton, colorString)
            colorString = styleInfo!!.colorButtonRefresh
            setButtonColor(refreshButton, colorString)
            colorString = styleInfo!!.colorButtonCall
            setButtonColor(callButton, colorString)
            colorString = styleInfo!!.colorButtonCheckOut
            setButtonColor(checkoutButton, colorString)
            colorString = styleInfo!!.colorLabelDoorNumber
            if (colorString.isNotEmpty()) {
                doorNumberLabel.setTextColor(Color.parseColor("#$colorString"))
            }
            colorString = styleInfo!!.colorLabelCheckoutInfo
            if (colorString.isNotEmpty()) {
                checkoutInfoLabel.setTextColor(Color.parseColor("#$colorString"))
            }
            colorString = styleInfo!!.colorLabelPlacePhoneOnReaderUpdating
            if (colorString.isNotEmpty()) {
                // This replaces accentColor as well, so later "updating" states in onResume use
                // the style color too.
                accentColor = Color.parseColor("#$colorString")
                statusLabel.setTextColor(accentColor)
            }
            readyTextColor = Color.parseColor("#" + styleInfo!!.colorLabelPlacePhoneOnReaderActive)
            var stylePict = styleInfo!!.imageBackground
            if (stylePict != null && stylePict.isNotEmpty()) {
                // Style images are Base64 strings. decodeByteArray returns null for bytes it
                // cannot decode, and in that case the layout's background is kept.
                val decodedString = Base64.decode(stylePict, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                if (bitmap != null) {
                    val backgroundDrawable: Drawable = BitmapDrawable(resources, bitmap)
                    root.background = backgroundDrawable
                }
            }
            stylePict = styleInfo!!.imageHeader
            if (stylePict != null && stylePict.isNotEmpty()) {
                val headerImage = view.findViewById<ImageView>(R.id.img_company_name)
                val decodedString = Base64.decode(stylePict, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                if (bitmap != null) {
                    val headerDrawable: Drawable = BitmapDrawable(resources, bitmap)
                    headerImage.setImageDrawable(headerDrawable)
                    headerImage.visibility = View.VISIBLE
                    // A decoded header image takes the company name's place, so the text label is
                    // hidden.
                    companyNameLabel.visibility = View.GONE
                }
            }
        }
        // Menu
        if (dynamicMenu != null && dynamicMenu!!.isEnabled && dynamicMenu!!.items.isNotEmpty()) {
            webViewButton.visibility = View.VISIBLE
            val menuPict = dynamicMenu!!.image
            if (menuPict.isNotEmpty()) {
                val decodedString = Base64.decode(menuPict, Base64.DEFAULT)
                // A menu image that fails to decode leaves the button's default image.
                val bitmap: Bitmap? = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                if (bitmap != null) {
                    val menuDrawable: Drawable = BitmapDrawable(resources, bitmap)
                    webViewButton.setImageDrawable(menuDrawable)
                }
            }
        } else {
            webViewButton.visibility = View.GONE
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Branches that finish their own work return early. Call, location and a single menu item set
     * i and fall through to startActivity at the end.
     */
    override fun onClick(v: View) {
        val i: Intent
        when (v.id) {
            R.id.btn_checkout -> {
                val builder = AlertDialog.Builder(fragmentContext!!)
                builder.setTitle(getString(R.string.dialog_title_checkout))
                builder.setMessage(R.string.dialog_msg_checkout)
                // On confirmation, shows a loading screen (reusing an existing one) and sends the
                // checkout request for the reservation code.
                builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
                    // Show loading
                    var loadingFragment = mainActivity!!.findFragment(ScreenState.LOADING)
                    if (loadingFragment == null) {
                        val msg = getString(R.string.lbl_checkout_msg)
                        loadingFragment = LoadingFragment.newInstance(msg)
                    }
                    mainActivity!!.addFragment(loadingFragment, ScreenState.LOADING)

                    // Create the listener object
                    val weakContext = WeakReference(fragmentContext!!)
                    val listener = object : CheckoutPhoneTask.CheckoutPhoneListener {
                        override fun onResult(result: ResultCode) {
                            Log.d("DOORKEY_APP", "Success checkout: $result")
                            when (result) {
                                ResultCode.NO_INTERNET_CONNECTION -> {
                                    mainActivity!!.removeFragment(ScreenState.LOADING)
                                    showDialog(
                                        getString(R.string.dialog_title_no_internet_connection),
                                        getString(R.string.dialog_msg_no_internet_connection)
                                    )
                                }
                                // The queue is synced once more before the stored registration is
                                // cleared and the host resets, so pending events get a last submit
                                // attempt.
                                ResultCode.SUCCESS -> {
                                    syncEvents()
                                    preferences.edit {
                                        this.remove("cydenia_company")
                                        this.remove("cydenia_reservation")
                                        this.remove("cydenia_style_info")
                                        this.remove("cydenia_dynamic_menu")
                                    }
                                    mainActivity!!.removeFragment(ScreenState.LOADING)
                                    facade!!.onRegistrationReset()
                                }
                                else -> {
                                    mainActivity!!.removeFragment(ScreenState.LOADING)
                                    showDialog(
                                        getString(R.string.dialog_title_internal_error),
                                        getString(R.string.dialog_msg_internal_error)
                                    )
                                }
                            }
                        }
                    }

                    val task = CheckoutPhoneTask(weakContext, listener)
                    task.execute(reservation!!.reservationCode)
                    dialog.dismiss()
                }
                builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                val dialog: AlertDialog = builder.create()
                dialog.show()
                return
            }
            // Shows the loading screen, which fetchCompany removes when its result arrives, and
            // also syncs events and the reservation.
            R.id.btn_refresh -> {
                var loadingFragment = mainActivity!!.findFragment(ScreenState.LOADING)
                if (loadingFragment == null) {
                    val loadingMsg = getString(R.string.lbl_loading_msg)
                    loadingFragment = LoadingFragment.newInstance(loadingMsg)
                }
                mainActivity!!.addFragment(loadingFragment, ScreenState.LOADING)
                fetchCompany()
                syncEvents()
                return
            }
            // ACTION_DIAL only opens the dialer with the number filled in. An empty phone number
            // does nothing.
            R.id.btn_call -> {
                val phone = company!!.phone
                if (phone.isNotEmpty()) {
                    i = Intent(Intent.ACTION_DIAL)
                    i.data = Uri.parse("tel:$phone")
                } else {
                    return
                }
            }
            R.id.btn_location -> {
                var uri: Uri? = null
                // Street, city, zip code and country are joined with spaces and URL-encoded into a
                // geo query, so a maps app searches for the address text instead of using the 0,0
                // coordinates.
                val address =
                    company!!.street + " " + company!!.city + " " + company!!.zipCode + " " + company!!.country
                try {
                    val url = String.format("geo:0,0?q=%s", URLEncoder.encode(address, "UTF-8"))
                    uri = Uri.parse(url)
                } catch (ex: UnsupportedEncodingException) {
                    // empty
                }
                i = Intent(Intent.ACTION_VIEW, uri)
            }
            R.id.btn_web_view -> {
                // More than one item opens a bottom sheet listing all of them. With exactly one
                // item, type 0 opens its URL in WebViewActivity, type 1 hands it to any app
                // through ACTION_VIEW, and other types do nothing.
                val menuCount = dynamicMenu!!.items.size
                if (menuCount > 1) {
                    val sheet = DynamicMenuSheet.newInstance()
                    val bundle = Bundle()
                    bundle.putSerializable("cydenia_dynamic_menu_list", dynamicMenu!!.items)
                    sheet.arguments = bundle
                    sheet.show(requireActivity().supportFragmentManager, tag)
                    return
                }
                if (menuCount == 1) {
                    // Only one menu item present, open it!
                    val item = dynamicMenu!!.items[0]
                    if (item.type == 0) {
                        i = Intent(activity, WebViewActivity::class.java)
                        i.putExtra("cydenia_web_view_url", item.url)
                    } else if (item.type == 1) {
                        val uri = Uri.parse(item.url)
                        i = Intent(Intent.ACTION_VIEW, uri)
                    } else {
                        return
                    }
                } else {
                    return
                }
            }
            else -> return
        }
        startActivity(i)
    }

    /**
     * Drops the pending pass and clears handler, so a lock callback that arrives later calls
     * scheduleRetryPost without effect. The queue is then stored for the next onResume.
     */
    override fun onPause() {
        super.onPause()
        Log.d("DOORKEY_APP","onPause()")
        handler?.removeCallbacks(refreshRunnable)
        handler = null
        val serializer = Gson()
        val eventListData = serializer.toJson(eventList)
        savePreference("cydenia_door_event_list", eventListData)
        Log.d("DOORKEY_APP", "Event List stored, size:${eventList!!.events.size}")
        // Blanks the Base64 images held in styleInfo. onCreateView skips empty images, so a
        // recreated view shows none.
        styleInfo?.apply {
            imageBackground = ""
            imageHeader = ""
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d("DOORKEY_APP", "onResume(), delay: $refreshDelay")
        // The no-argument Handler binds to the current thread's looper, which for onResume is the
        // main thread, so openLock runs on the UI thread.
        if (handler == null) {
            handler = Handler()
        }

        // Restores the queue stored by onPause. When nothing is stored, the queue starts as a new
        // empty list.
        val eventListData = preferences.getString("cydenia_door_event_list", "")
        if (eventListData!!.isNotEmpty()) {
            val serializer = Gson()
            eventList = serializer.fromJson(eventListData, DoorEventList::class.java)
            Log.d("DOORKEY_APP", "Event List loaded, size:${eventList!!.events.size}")
        } else {
            Log.d("DOORKEY_APP", "Event List loaded, EMPTY")
            eventList = DoorEventList(ArrayList())
        }
        // Runs before the key check, so a key fetched by this call can start the loop through
        // refreshCredentialId's no-key-to-key branch.
        syncEvents()

        // This branch starts the openLock loop. Without a key, the status blinks "updating" until
        // refreshCredentialId fetches one and starts the loop.
        if (isAdded && !reservation!!.saltoKey.isNullOrEmpty()) {
            Log.d("DOORKEY_APP", "Key available on startup")
            refreshDelay = 30000
            statusLabel.text = getString(R.string.lbl_status_ready)
            statusLabel.clearAnimation()
            statusLabel.setTextColor(readyTextColor)
            // With a key present, the loading screen is removed and checkout and refresh are
            // enabled before the first lock pass is scheduled.
            mainActivity!!.removeFragment(ScreenState.LOADING)
            checkoutButton.isEnabled = true
            refreshButton.isEnabled = true
            scheduleRetryPost()
        } else {
            Log.d("DOORKEY_APP", "Key NOT available on startup")
            refreshDelay = 5000
            // Without a key, the status blinks in accentColor. No pass is scheduled from here.
            statusLabel.text = getString(R.string.lbl_status_updating)
            statusLabel.startAnimation(createBlinkAnimation())
            statusLabel.setTextColor(accentColor)
        }
    }

    companion object {
        /**
         * Packs the four objects into the arguments under the keys that onCreate reads.
         * Reservation and company must be non-null for onCreate's casts to succeed.
         */
        fun newInstance(reservation: Reservation?, company: Company?, styleInfo: StyleInfo?, dynamicMenu: DynamicMenu?): ScannerFragment {
            val fragment = ScannerFragment()
            val args = Bundle()
            args.putSerializable("cydenia_reservation", reservation)
            args.putSerializable("cydenia_company", company)
            args.putSerializable("cydenia_style_info", styleInfo)
            args.putSerializable("cydenia_dynamic_menu", dynamicMenu)
            fragment.arguments = args
            return fragment
        }
    }
}
