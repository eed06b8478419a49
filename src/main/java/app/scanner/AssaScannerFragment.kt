/*
 * Shows a reservation's mobile door key screen and keeps the key, BLE scanning and a log of door
 * openings in step with the Mobile Keys SDK. While the fragment is resumed, a Handler loop calls
 * updateEndpoint, which sends pending door events and asks the SDK for a key update. The SDK's
 * completed or failed callback reads the first key's label, syncs the reservation when the
 * credential part changes, sets the lock service code, starts or stops scanning and schedules the
 * next tick 5 or 30 seconds ahead. Openings reported by the tap trigger are added to mEventList,
 * submitted in snapshots, saved to shared preferences in onPause and restored in onResume. Buttons
 * dial, open a map, open menu links, refresh company and key data, or check the phone out through
 * background tasks whose results drive the loading screen and alert dialogs.
 */
package app.scanner

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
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
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.assaabloy.mobilekeys.api.MobileKey
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import interfaces.MobileKeysApiFacade
import constants.ResultCode
import constants.ScreenState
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
import notifications.ScanningNotification
import network.requests.CheckoutPhoneTask
import network.requests.CompanyInfoTask
import network.requests.ReservationInfoTask
import network.requests.SubmitDoorEventsTask
import app.ui.dynamicmenu.DynamicMenuSheet
import ui.TapOpeningTrigger
import com.google.gson.Gson
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Acts as its own SDK callback for endpoint updates, its own click listener for all five buttons,
 * and the listener of the tap opening trigger. The host activity must implement
 * MobileKeysApiFacade (onAttach enforces this) and is also cast to MainActivity in onCreate.
 */
class AssaScannerFragment : Fragment(), MobileKeysCallback, View.OnClickListener, TapOpeningTrigger.OpeningResultListener
{
    // Creates the handler that drives the refresh loop; onViewCreated runs before onResume, so the
    // handler exists by the time onResume posts the first tick and onPause removes it.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // With no Looper argument, Handler binds to the calling thread's looper, here the main
        // thread, so the ticks and the SDK view updates they lead to run on the UI thread.
        mHandler = Handler()
    }

    // Null until onViewCreated; onPause and onResume dereference it with !!.
    private var mHandler: Handler? = null

    private var mStatusLabel: TextView? = null
    private var mCompanyNameLabel: TextView? = null
    private var mDoorNumberLabel: TextView? = null
    private var mCheckoutInfoLabel: TextView? = null

    private var mCheckoutBtn: Button? = null
    private var mRefreshBtn: Button? = null
    private lateinit var mBtnWebView: ImageButton

    // True only between a startBleScanning that actually started scanning and the next
    // stopBleScanning; it guards against starting twice and blocks applyLockServiceCode while
    // scanning.
    private var mScanning = false
    // True while a submit of the door events is in flight, so no second one sends them again.
    private var mSubmittingEvents = false
    // Null until onResume restores it from preferences or creates an empty list. It is the live
    // list that onOpeningResult appends to and submitDoorEvents trims.
    private var mEventList: DoorEventList? = null
    // The default shared preferences, set in onCreate, that hold the persisted event list,
    // reservation and company as Gson JSON.
    private lateinit var mPref: SharedPreferences
    // Set to empty in onCreate so the first key label with a non-empty credential part triggers
    // syncReservation. It only changes after a successful sync, so a failed sync is retried on the
    // next key callback.
    private var mCredentialId: String? = null
    // Set by a successful reservation sync so onPause writes the updated reservation to
    // preferences once and then clears the flag.
    private var mReservationChanged = false
    // Colour of the status label while keys are updating, and of the status label as first laid
    // out when the style provides one. mReadyColor is the colour used once a key is available.
    // Both start from resources in onCreate and may be overridden by the style in onCreateView.
    private var mAccentColor = 0
    private var mReadyColor = 0

    // The repeating tick. The same Runnable instance is always posted so removeCallbacks can
    // cancel a pending tick before a new one is scheduled.
    private val mRemoveAndDelay = Runnable { onRefreshTick() }
    // Milliseconds until the next tick: 5000 while no key is present, 30000 once a key is found or
    // after a failed transaction.
    private var mRetryDelay = 5000

    // Captured in onCreate; used for dialogs and as the WeakReference handed to each background
    // task.
    private var mContext: Context? = null
    private var mServerAPI: MobileKeysApiFacade? = null

    private var mMainActivity: MainActivity ? = null

    private var mReservation: Reservation? = null
    private var mCompany: Company? = null
    private var mStyleInfo: StyleInfo? = null
    private var mDynamicMenu: DynamicMenu? = null

    // Created in onCreate with this fragment as its result listener. It is added to the SDK scan
    // configuration's opening triggers in onResume (only when endpoint setup is complete) and
    // removed in onPause.
    private var mRootOpeningTrigger: TapOpeningTrigger? = null

    companion object
    {
        /**
         * Method for creating AssaScannerFragment object with arguments
         * @return AssaScannerFragment object
         */
        fun newInstance(reservation: Reservation?,
                        company: Company?,
                        styleInfo: StyleInfo?,
                        dynamicMenu: DynamicMenu?): AssaScannerFragment
        {
            // Each argument is stored as a Serializable under its own key, and null values are
            // allowed. onCreate reads them back with the same keys, so both sides must change
            // together.
            val fragment = AssaScannerFragment()
            val arg = Bundle()

            arg.putSerializable("cydenia_reservation", reservation)
            arg.putSerializable("cydenia_company", company)
            arg.putSerializable("cydenia_style_info", styleInfo)
            arg.putSerializable("cydenia_dynamic_menu", dynamicMenu)

            fragment.arguments = arg

            return fragment
        }
    }

    /**
     * Method for creating blink Android animation
     * @return Animation object
     */
    private fun createBlinkAnimation(): Animation
    {
        // Alpha goes from 0 to 1 in 50 ms after a 20 ms offset, then reverses, repeating forever.
        // The status label therefore flashes until clearAnimation is called on it when a key
        // becomes available.
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 50
        anim.startOffset = 20
        anim.repeatMode = Animation.REVERSE
        anim.repeatCount = Animation.INFINITE

        return anim
    }

    /**
     * Method for checking BLE permissions before starting BLE scanning
     * @return Boolean
     */
    private fun hasBlePermissions(): Boolean
    {
        // Starts at true and is ANDed with each required permission, so one missing permission
        // makes the result false.
        var result = true
        // From Android 12 the three Bluetooth runtime permissions replace the location
        // requirement, and all three must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) // Android 12
        {
            result = result and (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)
            result = result and (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED)
            result = result and (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
        }
        else
        {
            // Below Android 12, either coarse or fine location satisfies this check. On Android 10
            // and 11 the next check additionally requires fine location. For example, on API 30
            // with only coarse granted, this line gives true but the next gives false.
            result = result and (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) // Android 10
            {
                result = result and (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            }
        }
        return result
    }

    /**
     * Method called by the handler timer for getting new Keys
     */
    private fun onRefreshTick()
    {
        // Each tick only triggers the endpoint update. The next tick is scheduled by the SDK
        // callback that follows, not here.
        updateEndpoint()
    }

    /**
     * Method to call when user clicks the Yes button on checkout alert dialog
     * @param dialog    dialog reference to dismiss after on confirm action executed
     */
    private fun onCheckoutConfirmed(dialog: DialogInterface, id: Int)
    {
        // Reuses a loading fragment the activity already holds, so repeated taps do not build new
        // ones. A new one is created with the checkout message only when none exists.
        var loadingFragment = mMainActivity!!.findFragment(ScreenState.LOADING)

        if (loadingFragment == null)
        {
            loadingFragment =
                LoadingFragment.newInstance(getString(R.string.lbl_checkout_msg))
        }

        mMainActivity!!.addFragment(loadingFragment, ScreenState.LOADING)

        // Only a weak reference to the context is handed to the task, so the task does not keep
        // the context alive while it runs.
        val contextRef = WeakReference(mContext!!)
        CheckoutPhoneTask (contextRef, object : CheckoutPhoneTask.CheckoutPhoneListener {

            override fun onResult(errorReason: ResultCode)
            {
                Log.d("ROOM_KEY_APP", "Success checkout: $errorReason")
                // The result callback does not check isAdded, unlike the reservation and company
                // callbacks.
                when(errorReason)
                {
                    // On both error branches the loading screen is removed before the alert is
                    // shown.
                    ResultCode.NO_INTERNET_CONNECTION ->
                    {
                        mMainActivity!!.removeFragment(ScreenState.LOADING)
                        showAlertDialog(
                            getString(R.string.dialog_title_no_internet_connection),
                            getString(R.string.dialog_msg_no_internet_connection)
                        )
                    }
                    ResultCode.SUCCESS ->
                    {
                        // After a successful checkout, the endpoint update triggers a key
                        // callback. If the SDK then reports that endpoint setup is no longer
                        // complete, handleMobileKeysTransactionCompleted calls
                        // onRegistrationReset; otherwise that callback decides what becomes of the
                        // loading screen.
                        updateEndpoint()
                    }
                    else ->
                    {
                        mMainActivity!!.removeFragment(ScreenState.LOADING)
                        showAlertDialog(
                            getString(R.string.dialog_title_internal_error),
                            getString(R.string.dialog_msg_internal_error)
                        )
                    }
                }

            }
        }).execute(mReservation!!.reservationCode)

        // The dialog is dismissed as soon as the task is started, without waiting for its result.
        dialog.dismiss()
    }

    /**
     * Method to call when user clicks the No button on checkout confirm dialog
     * @param dialog    dialog reference to dismiss after on cancel action executed
     */
    private fun onCheckoutCancelled(dialog: DialogInterface, id: Int)
    {
        dialog.dismiss()
    }

    /**
     * Method to change room label number
     */
    private fun updateRoomView(doorNumber: String)
    {
        Log.d("ROOM_KEY_APP", "Room View renewed")

        //Allow the use of up to 2 lines if the DoorNumber is too long.
        if (doorNumber.length > 15)
        {
            // The 15-character rule matches the one in onCreateView: a 16-character door number
            // gets two lines, while a 15-character one stays on one line.
            mDoorNumberLabel!!.maxLines = 2
        }
        else
        {
            mDoorNumberLabel!!.maxLines = 1
        }
        mDoorNumberLabel!!.text = doorNumber

        //Room View Theme
        val styleInfo = mStyleInfo
        if (styleInfo != null)
        {
            val labelColor = styleInfo.colorLabelDoorNumber
            // The style colour is a hex string without the leading "#", so "1A2B3C" becomes
            // "#1A2B3C". Color.parseColor throws IllegalArgumentException on a malformed value.
            if (labelColor.isNotEmpty())
            {
                mDoorNumberLabel!!.setTextColor(Color.parseColor("#" + labelColor))
                // Returns early so the black default below applies only when there is no style or
                // the style colour is empty.
                return
            }
        }

        // Black is set explicitly because the label may have been given a style colour earlier.
        mDoorNumberLabel!!.setTextColor(Color.BLACK)
    }

    /**
     * Method to reload reservation data after key data changes
     * @param newCredentialId String
     */
    private fun syncReservation(newCredentialId: String)
    {
        // Fetches fresh reservation data for the reservation code whenever a key label carries a
        // credential different from mCredentialId. Only check-in/check-out dates and times and
        // doorId are copied into the existing mReservation object.
        val contextRef = WeakReference(mContext!!)
        val task = ReservationInfoTask (contextRef,
            object : ReservationInfoTask.ReservationInfoListener {

                override fun onResult(reservationInfo: ReservationInfo?, errorReason: ResultCode)
                {
                    // A result that arrives after the user has left the screen is dropped.
                    if (!isAdded) return
                    when(errorReason)
                    {
                        ResultCode.SUCCESS ->
                        {
                            reservationInfo?.let {
                                // The new credential is recorded only here, so a failed or empty
                                // result leaves mCredentialId unchanged. The next key callback
                                // then sees the same difference and calls syncReservation again.
                                mCredentialId = newCredentialId
                                mReservation!!.checkInDate = it.checkInDate
                                mReservation!!.checkInTime = it.checkInTime
                                mReservation!!.checkOutDate = it.checkOutDate
                                mReservation!!.checkOutTime = it.checkOutTime
                                mReservation!!.doorId = it.doorId

                                val newDoorNumber = mReservation!!.doorBaseId

                                // Compares doorBaseId, read after the copy, with the label's
                                // current text, so the room view is redrawn only when the shown
                                // number actually changes.
                                if (newDoorNumber != mDoorNumberLabel!!.getText().toString())
                                {
                                    updateRoomView(newDoorNumber)
                                }

                                // CheckOut Info
                                val outDate = mReservation!!.formatCheckOutDate(requireContext())
                                val outTime = mReservation!!.formatCheckOutTime(requireContext())
                                val infoText =
                                    getString(R.string.prefix_checkout_info) + " " + outDate + " " + outTime
                                mCheckoutInfoLabel!!.text = infoText

                                // Marks the reservation for saving in onPause. Errors fall through
                                // to the empty else branch and change nothing.
                                mReservationChanged = true
                            }
                        }
                        else -> {}
                    }
                }
            })

        Log.d("ROOM_KEY_APP", "Credential ID changed")
        task.execute(mReservation!!.reservationCode)
    }

    /**
     * Method to apply a color to a button
     * @param button Button
     * @param frColor String HEX RGB value
     */
    private fun applyButtonColor(button: Button, frColor: String?)
    {
        // A null or empty colour leaves the button's layout text colour in place; otherwise the
        // value is a hex string without "#".
        if (frColor != null && !frColor.isEmpty())
        {
            button.setTextColor(Color.parseColor("#" + frColor))
        }
    }

    /**
     * Method to apply the Lock Service Code to scanning configuration
     * @param lockServiceCode Int
     */
    private fun applyLockServiceCode(lockServiceCode: Int?)
    {
        // While scanning, the new code is ignored. It takes effect only after stopBleScanning
        // clears mScanning: for example, if scanning started with code 16 and the label now gives
        // 17, the scan configuration keeps 16 until scanning stops.
        if (!mScanning)
        {
            Log.d("ROOM_KEY_APP", "New UUID set")
            val scanConfig = MobileKeysApi.getInstance().readerConnectionController.scanConfiguration
            // The configuration is replaced with a one-element array, so only the code from the
            // first key's label is scanned for.
            scanConfig.setLockServiceCodes(intArrayOf(lockServiceCode!!))
        }
    }

    /**
     * Method for displaying alert dialog with native style
     * @param title alert dialog title
     * @param message alert dialog description string
     */
    private fun showAlertDialog(title: String, message: String)
    {
        // The dialog cannot be cancelled with back or an outside tap; only the OK button closes
        // it.
        val dialog = AlertDialog.Builder(mContext!!)
            .setTitle(title)
            .setMessage(message)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> onAlertOk() }
            .create()
        dialog.show()

        // getButton returns the button only after show() has run, hence the order. The replaced
        // click listener takes over from the builder's listener and just dismisses the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { view ->  dismissDialog(dialog, view) }
    }

    /**
     * Method to call when user clicks ok button on alert dialog
     */
    private fun onAlertOk()
    {
        // The click listener set on the positive button after show() dismisses the dialog
    }

    /**
     * Method to dismiss the Dialog on button ok click
     */
    private fun dismissDialog(dialog: AlertDialog, view: View)
    {
        dialog.dismiss()
    }
    
    /**
     * Method for attaching the fragment to the MobileKeysApiFacade context
     */
    override fun onAttach(context: Context)
    {
        super.onAttach(context)
        // Fails fast on attach, so every later mServerAPI!! can rely on the facade being present.
        if (context is MobileKeysApiFacade)
        {
            mServerAPI = context
        }
        else
        {
            throw IllegalArgumentException("Error: attaching to context that doesn't implement MobileKeysApiFacade")
        }
    }

    /**
     * Method for creating the fragment objects
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Declares that this fragment takes part in the activity's options menu.
        setHasOptionsMenu(true)

        val arg = arguments
        if (arg != null)
        {
            // The reservation and company are read with non-nullable casts, while the style and
            // menu are read as nullable.
            mReservation = arg.getSerializable("cydenia_reservation") as Reservation
            mCompany = arg.getSerializable("cydenia_company") as Company
            mStyleInfo = arg.getSerializable("cydenia_style_info") as StyleInfo?
            mDynamicMenu = arg.getSerializable("cydenia_dynamic_menu") as DynamicMenu?
        }

        mContext = context
        // The trigger is built here but only takes effect once onResume adds it to the scan
        // configuration.
        mRootOpeningTrigger = TapOpeningTrigger(requireActivity(), this)
        // The host activity is used for adding, finding and removing the loading fragment by
        // ScreenState.
        mMainActivity = activity as MainActivity?
        mPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Resets the per-instance sync state, so a fresh fragment re-syncs the reservation on its
        // first key.
        mCredentialId = ""
        mReservationChanged = false
        mAccentColor = ResourcesCompat.getColor(resources, R.color.colorAccent, null)
        mReadyColor = ResourcesCompat.getColor(resources, android.R.color.black, null)
    }

    /**
     * Method for checking the Mobile Key tables
     * @see com.assaabloy.mobilekeys.api.MobileKeysCallback
     */
    override fun handleMobileKeysTransactionCompleted()
    {
        Log.d("ROOM_KEY_APP", "Mobile Keys Transaction complete")

        // When the SDK reports that endpoint setup is no longer complete, the else branch hands
        // control to onRegistrationReset and no further tick is scheduled from here.
        if (mServerAPI!!.isEndpointSetupComplete)
        {
            // Listing keys can throw. Both caught exceptions fall back to an empty list, which
            // takes the no-key branch: scanning stops and retries come at 5 seconds.
            val keys = try
            {
                val list = mServerAPI!!.mobileKeys.listMobileKeys()
                Log.d("ROOM_KEY_APP", "Length keys: " + list.size)
                list
            }
            catch (ex : MobileKeysException)
            {
                Log.e("ROOM_KEY_APP", "Key List exception" , ex)
                listOf<MobileKey>()
            }
            catch (ex : NullPointerException)
            {
                Log.e("ROOM_KEY_APP", "Key List exception" , ex)
                listOf<MobileKey>()
            }

            Log.d("ROOM_KEY_APP", "Updating endpoint")

            // isResumed guards the view updates and the scan below, since this callback can arrive
            // after the fragment is paused or detached; onResume does the same on its return.
            if (isResumed && keys.isNotEmpty())
            {
                Log.d("ROOM_KEY_APP", "Key available on callback")
                // Once a key exists, the loop slows to 30 seconds between updates.
                mRetryDelay = 30000

                // stop loading view and show main scanner view
                mCheckoutBtn!!.isEnabled = true
                mRefreshBtn!!.isEnabled = true

                mStatusLabel!!.text = getString(R.string.lbl_status_ready)
                mStatusLabel!!.clearAnimation()
                mStatusLabel!!.setTextColor(mReadyColor)
                mMainActivity!!.removeFragment(ScreenState.LOADING)

                // UUID
                val data = keys[0].label

                Log.d("ROOM_KEY_APP", "Label: $data")

                // The label is split on ":" with trailing empty parts dropped. Index 1 is the lock
                // service code and index 2 the credential id. For example, "x:0x10:abc" gives a
                // lock service code of 16 and the credential "abc".
                val part = data.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (p in part)
                {
                    Log.d("ROOM_KEY_APP", "data:$p")
                }
                // Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal, so "0x10",
                // "#10" and "020" all give 16. It throws NumberFormatException on anything else.
                val lockServiceCode = Integer.decode(part[1])

                // CredentialIdNew
                val newCredentialId = part[2]

                Log.d("ROOM_KEY_APP", "UUID: $lockServiceCode")
                Log.d("ROOM_KEY_APP", "CredentialIdNew: $newCredentialId, CredentialIDOld: $mCredentialId")

                // Compares by value (Kotlin !=), so only a changed credential triggers a server
                // round trip.
                if (mCredentialId != newCredentialId)
                {
                    syncReservation(newCredentialId)
                }

                // START BLE scan
                applyLockServiceCode(lockServiceCode)
                // Scanning starts only when the BLE permissions are granted and it is not already
                // running. If permissions are missing, the next key callback tries again.
                startBleScanning()
            }
            else
            {
                // stop the BLE scanning until a key is available
                mRetryDelay = 5000
                // Also reached when the fragment is not resumed, so a late callback stops any
                // scanning this fragment started.
                stopBleScanning()
            }

            // restart the timer loop
            Log.d("ROOM_KEY_APP", "Remove and delay: $mRetryDelay")
            // Each completed key update schedules the next tick, which calls updateEndpoint and
            // leads back here. A pending tick is replaced, so one loop runs. The loop ends when
            // the session is no longer logged in or the fragment is not resumed; onResume posts
            // it again.
            mHandler!!.removeCallbacks(mRemoveAndDelay)
            // Removing first guarantees that at most one tick is pending, even when several SDK
            // callbacks arrive.
            if (isResumed) mHandler!!.postDelayed(mRemoveAndDelay, mRetryDelay.toLong())
        }
        else
        {
            Log.d("ROOM_KEY_APP", "Checkout")
            // Registration reset is delegated to the host facade; this branch neither touches the
            // view nor reschedules the loop.
            mServerAPI!!.onRegistrationReset()
        }
    }

    /**
     * Method for checking the Mobile Key tables, if error occurs
     * @param mobileKeysException connection error
     * @see com.assaabloy.mobilekeys.api.MobileKeysCallback
     */
    override fun handleMobileKeysTransactionFailed(mobileKeysException: MobileKeysException)
    {
        Log.d("ROOM_KEY_APP", "Mobile Keys Transaction failed")

        // A failed transaction always slows the loop to 30 seconds, whether or not a key is
        // present, which spaces out retries against a failing server.
        mRetryDelay = 30000
        Log.d("ROOM_KEY_APP", "Remove and delay: $mRetryDelay")

        var keys = try
        {
            val list = mServerAPI!!.mobileKeys.listMobileKeys()
            Log.d("ROOM_KEY_APP", "Length keys: " + list.size)
            list
        }
        catch (ex : MobileKeysException)
        {
            Log.e("ROOM_KEY_APP", "Key List exception" , ex)
            listOf<MobileKey>()
        }
        catch (ex : NullPointerException)
        {
            Log.e("ROOM_KEY_APP", "Key List exception" , ex)
            listOf<MobileKey>()
        }

        // Unlike the completed path, this branch neither re-enables the checkout and refresh
        // buttons nor logs the label parts. It otherwise parses the first key's label the same
        // way.
        if (isResumed && keys.isNotEmpty())
        {
            mStatusLabel!!.text = getString(R.string.lbl_status_ready)
            mStatusLabel!!.clearAnimation()
            mStatusLabel!!.setTextColor(mReadyColor)
            mMainActivity!!.removeFragment(ScreenState.LOADING)

            // UUID
            val data = keys[0].label

            val part = data.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val lockServiceCode = Integer.decode(part[1])

            // CredentialIdNew
            val newCredentialId = part[2]

            Log.d("ROOM_KEY_APP", "UUID: $lockServiceCode")
            Log.d("ROOM_KEY_APP", "CredentialIdNew: $newCredentialId, CredentialIDOld: $mCredentialId")

            if (mCredentialId != newCredentialId)
            {
                syncReservation(newCredentialId)
            }

            // START BLE scan
            applyLockServiceCode(lockServiceCode)
            startBleScanning()
        }
        else
        {
            stopBleScanning()
        }

        // Only ENDPOINT_NOT_SETUP changes state, by resetting registration through the facade. The
        // other codes are logged only, and the loop below keeps retrying.
        when (mobileKeysException.errorCode)
        {
            MobileKeysApiErrorCode.ENDPOINT_NOT_SETUP ->
            {
                Log.e("ROOM_KEY_APP", "Endpoint not setup")
                mServerAPI!!.onRegistrationReset()
            }
            MobileKeysApiErrorCode.INTERNAL_ERROR -> Log.e("ROOM_KEY_APP", "Internal Error")
            MobileKeysApiErrorCode.INVALID_INVITATION_CODE -> Log.e("ROOM_KEY_APP", "Invalid invitation code")
            MobileKeysApiErrorCode.DEVICE_SETUP_FAILED -> Log.e("ROOM_KEY_APP", "Device setup failed")
            MobileKeysApiErrorCode.SERVER_UNREACHABLE -> Log.e("ROOM_KEY_APP", "Server unreachable")
            MobileKeysApiErrorCode.SDK_INCOMPATIBLE -> Log.e("ROOM_KEY_APP", "SDK incompatible")
            MobileKeysApiErrorCode.SDK_BUSY -> Log.e("ROOM_KEY_APP", "SDK busy")
            MobileKeysApiErrorCode.DEVICE_NOT_ELIGIBLE -> Log.e("ROOM_KEY_APP", "Device not eligible")
            else -> Log.e("ROOM_KEY_APP", mobileKeysException.causeMessage)
        }

        // restart the timer loop, as on completion
        mHandler!!.removeCallbacks(mRemoveAndDelay)
        // Rescheduled after the error handling, so even the ENDPOINT_NOT_SETUP case keeps ticking
        // while the fragment is resumed.
        if (isResumed) mHandler!!.postDelayed(mRemoveAndDelay, mRetryDelay.toLong())
    }

    /**
     * Method for creating and initializing the main view of the fragment
     * @param inflater Inflater
     * @param container View Group
     * @param savedInstanceState bundle info
     * @return View of the fragment
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // Inflated without attaching to the container; the fragment manager adds the returned
        // view.
        val view: View = inflater.inflate(R.layout.fragment_scanner_assa, container, false)

        val assaScannerView =
            view.findViewById<RelativeLayout>(R.id.layout_scanner_fragment)

        mCheckoutBtn = view.findViewById(R.id.btn_checkout)
        mRefreshBtn = view.findViewById(R.id.btn_refresh)

        mBtnWebView = view.findViewById(R.id.btn_web_view)

        val locationBtn = view.findViewById<Button>(R.id.btn_location)
        val callBtn = view.findViewById<Button>(R.id.btn_call)

        mCheckoutBtn!!.setOnClickListener(this)
        mRefreshBtn!!.setOnClickListener(this)
        mBtnWebView.setOnClickListener(this)
        locationBtn.setOnClickListener(this)
        callBtn.setOnClickListener(this)

        val company = mCompany
        // Without a reservation or company, the company, door, status and checkout labels stay
        // unassigned.
        if (company == null || mReservation == null)
        {
            Log.e("ROOM_KEY_APP", "Reservation or Company Obj NULL")
        }
        else
        {
            mCompanyNameLabel = view.findViewById(R.id.lbl_company_name)
            mCompanyNameLabel!!.text = company.name

            mDoorNumberLabel = view.findViewById(R.id.lbl_door_number)
            // Initial room view. The same length rule is used by updateRoomView when a sync
            // changes the door number.
            val doorNumber = mReservation!!.doorBaseId
            //Allow the use of up to 2 lines if the DoorNumber is too long.
            if (doorNumber.length > 15)
            {
                mDoorNumberLabel!!.maxLines = 2
            }
            else
            {
                mDoorNumberLabel!!.maxLines = 1
            }
            mDoorNumberLabel!!.text = doorNumber

            mStatusLabel = view.findViewById(R.id.lbl_status)

            // CheckOut Info
            mCheckoutInfoLabel = view.findViewById(R.id.lbl_checkout_info)

            val outDate = mReservation!!.formatCheckOutDate(requireContext())
            val outTime = mReservation!!.formatCheckOutTime(requireContext())
            val infoText = getString(R.string.prefix_checkout_info) + " " + outDate + " " + outTime
            mCheckoutInfoLabel!!.text = infoText
        }

        // All styling is skipped when no StyleInfo was passed, leaving layout defaults and the
        // resource colours from onCreate.
        mStyleInfo?.let {
            var frColor = it.colorButtonAddress
            applyButtonColor(locationBtn, frColor)

            frColor = it.colorButtonRefresh
            applyButtonColor(mRefreshBtn!!, frColor)

            frColor = it.colorButtonCall
            applyButtonColor(callBtn, frColor)

            frColor = it.colorButtonCheckOut
            applyButtonColor(mCheckoutBtn!!, frColor)

            // Room View Theme
            frColor = it.colorLabelDoorNumber
            if (frColor.isNotEmpty())
            {
                mDoorNumberLabel!!.setTextColor(Color.parseColor("#" + frColor))
            }

            // CheckOut Info Label Theme
            frColor = it.colorLabelCheckoutInfo
            if (frColor.isNotEmpty())
            {
                mCheckoutInfoLabel!!.setTextColor(Color.parseColor("#" + frColor))
            }

            // Status Role Theme
            frColor = it.colorLabelPlacePhoneOnReaderActive
            if (frColor.isNotEmpty())
            {
                // This style colour becomes the accent colour, used immediately for the status
                // label and by onResume while no key is present.
                mAccentColor = Color.parseColor("#" + frColor)
                mStatusLabel!!.setTextColor(mAccentColor)
            }

            // Status Ready Theme
            frColor = it.colorLabelPlacePhoneOnReaderUpdating
            if (frColor.isNotEmpty())
            {
                // This style colour becomes the ready colour, applied in onResume and the key
                // callbacks once a key is available.
                mReadyColor = Color.parseColor("#" + frColor)
            }

            // Background Image Theme
            var base64Str: String? = it.imageBackground
            if (base64Str != null && !base64Str.isEmpty())
            {
                // Base64.DEFAULT decoding throws IllegalArgumentException on malformed input. A
                // byte array that is not a decodable image makes decodeByteArray return null, and
                // the background is then left unchanged.
                val base64 = Base64.decode(base64Str, Base64.DEFAULT)
                val bitmap: Bitmap? = BitmapFactory.decodeByteArray(base64, 0, base64.size)
                if (bitmap != null)
                {
                    assaScannerView.background = BitmapDrawable(resources, bitmap)
                }
            }

            base64Str = it.imageHeader
            if (base64Str != null && !base64Str.isEmpty())
            {
                val companyNameImgView = view.findViewById<ImageView>(R.id.img_company_name)
                val base64 = Base64.decode(base64Str, Base64.DEFAULT)
                val bitmap: Bitmap? = BitmapFactory.decodeByteArray(base64, 0, base64.size)
                if (bitmap != null)
                {
                    companyNameImgView.setImageDrawable(BitmapDrawable(resources, bitmap))
                    companyNameImgView.visibility = View.VISIBLE
                    // A decoded header image replaces the company name text, which is hidden with
                    // GONE so it takes no space.
                    mCompanyNameLabel!!.visibility = View.GONE
                }
            }
        }

        // Becomes true only when the menu exists, is enabled and has at least one item; only then
        // is the web view button shown and given its icon.
        var drawable = false
        mDynamicMenu?.let {
            if (it.isEnabled)
            {
                val urls = it.items
                if(urls.isNotEmpty()) {
                    mBtnWebView.visibility = View.VISIBLE
                    drawable = true
                }
            }
        }

        if (drawable)
        {
            val buttonIcon = mDynamicMenu!!.image

            // An empty icon string keeps the button's layout image; the menu stays reachable
            // either way.
            if (buttonIcon.isNotEmpty())
            {
                val base64 = Base64.decode(buttonIcon, Base64.DEFAULT)
                val bitmap: Bitmap? = BitmapFactory.decodeByteArray(base64, 0, base64.size)
                if (bitmap != null) {
                    mBtnWebView.setImageDrawable(BitmapDrawable(resources, bitmap))
                }
            }
        }
        else
        {
            // Hidden with GONE when there is no usable menu, so onClick's btn_web_view branch can
            // only run when mDynamicMenu is non-null.
            mBtnWebView.visibility = View.GONE
        }

        return view
    }

    /**
     * Method when user click on a button
     * @param v View
     */
    override fun onClick(v: View)
    {
        val intent: Intent?

        when (v.id)
        {
            R.id.btn_call ->
            {
                val phone = mCompany!!.phone
                // ACTION_DIAL only opens the dialer with the number filled in; no call is placed
                // without the user.
                if (phone.isNotEmpty()) //Do nothing if no phone number
                {
                    intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:" + phone)
                }
                else
                {
                    return
                }

                startActivity(intent)
            }
            R.id.btn_checkout ->
            {
                val alert = AlertDialog.Builder(mContext!!)
                alert.setTitle(getString(R.string.dialog_title_checkout))
                alert.setMessage(R.string.dialog_msg_checkout)
                // OK starts the checkout through onCheckoutConfirmed; Cancel only dismisses the
                // dialog.
                alert.setPositiveButton(android.R.string.ok) { dialog, id -> onCheckoutConfirmed(dialog, id) }
                alert.setNegativeButton(android.R.string.cancel) { dialog, id -> onCheckoutCancelled(dialog, id) }

                val dialog: Dialog = alert.create()
                dialog.show()
            }
            R.id.btn_location ->
            {
                val company = mCompany!!

                val state : String = company.country
                val city : String = company.city
                val address : String = company.street
                val zip : String = company.zipCode

                // The parts are joined with spaces in the order zip, city, street, country. For
                // example, zip "10100", city "Turin", street "Via Roma 1", country "Italy" give
                // "10100 Turin Via Roma 1 Italy".
                val fullAddress =  zip + " " + city + " " + address + " " + state

                var uri: Uri? = null

                try
                {
                    // The address is URL-encoded into the q parameter of a geo URI with 0,0
                    // coordinates, so a maps app resolves it by search.
                    uri =
                        Uri.parse(java.lang.String.format("geo:0,0?q=%s", URLEncoder.encode(fullAddress, "UTF-8")))
                }
                catch (ignored: UnsupportedEncodingException) {
                }

                // If encoding ever threw, uri would still be null here and the intent would be
                // built without data.
                intent = Intent(Intent.ACTION_VIEW, uri)

                startActivity(intent)
            }
            R.id.btn_refresh ->
            {
                // Reuses an existing loading fragment, or creates one with the loading message.
                var loadingFragment = mMainActivity!!.findFragment(ScreenState.LOADING)

                if (loadingFragment == null)
                {
                    loadingFragment =
                        LoadingFragment.newInstance(getString(R.string.lbl_loading_msg))
                }

                mMainActivity!!.addFragment(loadingFragment, ScreenState.LOADING)

                // Both requests start together. Company errors remove the loading screen and show
                // an alert; the key callback also removes it when a key is present.
                fetchCompany()
                updateEndpoint()
            }
            R.id.btn_web_view ->
            {
                val urls = mDynamicMenu!!.items

                // With several items, the whole list goes to a bottom sheet. With exactly one, it
                // opens directly: type 0 in the in-app WebViewActivity, type 1 through an
                // ACTION_VIEW intent. Any other type, or no items, does nothing.
                if (urls.count() > 1)
                {
                    val sheet = DynamicMenuSheet.newInstance()
                    val arg = Bundle()
                    arg.putSerializable("cydenia_dynamic_menu_list", mDynamicMenu!!.items)
                    sheet.arguments = arg
                    sheet.show(requireActivity().supportFragmentManager, tag)
                }
                else if(urls.count() == 1)
                {
                    if(urls[0].type == 0) {
                        intent = Intent(activity, WebViewActivity::class.java)
                        intent.putExtra("cydenia_web_view_url", urls[0].url)
                        startActivity(intent)
                    }
                    else if(urls[0].type == 1) {
                        val uri = Uri.parse(urls[0].url)
                        intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Method for START the BLE scanning of mobile key
     */
    private fun startBleScanning()
    {
        if (hasBlePermissions() && !mScanning)
        {
            Log.d("ROOM_KEY_APP", "Starting BLE service")
            // Foreground scanning needs a notification, which ScanningNotification builds for the
            // current context.
            MobileKeysApi.getInstance().readerConnectionController
                .startForegroundScanning(ScanningNotification().create(requireContext()))
            // Set only after the start call returns, so if startForegroundScanning throws,
            // mScanning stays false and a later callback tries again.
            mScanning = true
        }
    }

    /**
     * Method for STOP the BLE scanning of mobile key
     */
    private fun stopBleScanning()
    {
        // Stops only scanning this fragment marked as started, so repeated calls are harmless.
        if (mScanning)
        {
            Log.d("ROOM_KEY_APP", "Stopping BLE service")
            MobileKeysApi.getInstance().readerConnectionController.stopScanning()
            mScanning = false
        }
    }

    /**
     * Method for storing a string value in the shared preferences
     */
    private fun putPreference(key: String, value: String)
    {
        val editor = mPref.edit()
        editor.putString(key, value)
        // apply() writes asynchronously; the in-memory preferences are updated at once, so a later
        // getString in the same process sees the value.
        editor.apply()
    }

    /**
     * Method for submitting the stored door events
     */
    private fun submitDoorEvents()
    {
        val contextRef = WeakReference(mContext!!)
        // The events sent now: those recorded while the request runs are appended after them.
        val sent = DoorEventList(ArrayList(mEventList!!.events))
        mSubmittingEvents = true
        SubmitDoorEventsTask(contextRef, object : SubmitDoorEventsTask.SubmitDoorEventsListener {
            override fun onResult(errorReason: ResultCode)
            {
                Log.d("ROOM_KEY_APP", "Door event list submitted: $errorReason")
                // Cleared before the result is handled, so the next tick may submit again whatever
                // is still in the list.
                mSubmittingEvents = false
                when(errorReason)
                {
                    ResultCode.SUCCESS ->
                    {
                        // The sent events are removed only after a successful submission.
                        // Otherwise they stay, are resent on the next tick and are persisted in
                        // onPause.
                        mEventList!!.events.subList(0, sent.events.size).clear()
                    }
                    else -> {}
                }
            }
        }).execute(sent)
    }

    /**
     * Method for submitting pending door events and requesting a key update
     */
    private fun updateEndpoint()
    {
        // Sending events for opening
        if (mEventList!!.events.size > 0 && !mSubmittingEvents)
        {
            Log.d("ROOM_KEY_APP", "Events to submit: ${mEventList!!.events.size}")
            submitDoorEvents()
        }

        // Get key update
        mServerAPI!!.mobileKeys.endpointUpdate(this)
    }

    /**
     * Method for reloading the company data
     */
    private fun fetchCompany() {
        // Called from the refresh button; the company is fetched by the reservation's company id.
        val contextRef = WeakReference(mContext!!)
        CompanyInfoTask (contextRef, object : CompanyInfoTask.CompanyInfoListener {
            override fun onResult(
                company: Company?,
                errorReason: ResultCode
            ) {
                // Results arriving after the fragment is detached are dropped, because the view
                // and getString would no longer be usable.
                if (!isAdded) return
                when(errorReason) {
                    ResultCode.SUCCESS -> {
                        // A success with no company changes nothing.
                        company ?: return

                        mCompany = company
                        mCompanyNameLabel!!.text = mCompany!!.name

                        //Persist data
                        val companyJson = Gson().toJson(company)
                        // Saved under the company key as Gson JSON so the updated company is
                        // available from preferences later.
                        putPreference("cydenia_company", companyJson)
                    }
                    ResultCode.NO_INTERNET_CONNECTION -> {
                        mMainActivity!!.removeFragment(ScreenState.LOADING)
                        showAlertDialog(
                            getString(R.string.dialog_title_no_internet_connection),
                            getString(R.string.dialog_msg_no_internet_connection)
                        )
                    }
                    else -> {
                        mMainActivity!!.removeFragment(ScreenState.LOADING)
                        showAlertDialog(
                            getString(R.string.dialog_title_internal_error),
                            getString(R.string.dialog_msg_internal_error)
                        )
                    }
                }
            }
        }).execute(mReservation!!.companyID.toString())
    }

    /**
     * Method for STOP the Android Handler when fragment is paused
     */
    override fun onPause()
    {
        super.onPause()
        Log.d("ROOM_KEY_APP", "onPause()")

        // Cancels the pending tick; a callback already in progress sees isResumed false and does
        // not repost, so the loop stays stopped until onResume.
        mHandler!!.removeCallbacks(mRemoveAndDelay)
        // The opening trigger is removed so openings are no longer reported while paused; onResume
        // adds it back.
        mServerAPI!!.scanConfiguration.rootOpeningTrigger.remove(mRootOpeningTrigger)
        stopBleScanning()

        // Storing door event list
        val eventListJson = Gson().toJson(mEventList)
        putPreference("cydenia_door_event_list", eventListJson)
        Log.d("ROOM_KEY_APP", "Event List stored, size:" + mEventList!!.events.size)

        // Storing reservation
        if (mReservationChanged)
        {
            // The reservation is written only after a successful sync changed it, and the flag is
            // cleared so the next pause skips the write.
            val resvJson = Gson().toJson(mReservation)
            putPreference("cydenia_reservation", resvJson)
            mReservationChanged = false
        }

        val styleInfo = mStyleInfo
        if (styleInfo != null) {
            // Blanks the style images on the StyleInfo object held here, so a later onCreateView
            // that reads this same object finds them empty and keeps the layout defaults.
            styleInfo.imageBackground = ""
            styleInfo.imageHeader = ""
        }
    }

    /**
     * Method for START the Android Handler again when fragment is resumed
     */
    override fun onResume()
    {
        super.onResume()
        Log.d("ROOM_KEY_APP", "onResume(), delay: $mRetryDelay")

        // The opening trigger is registered only once endpoint setup is complete.
        if (mServerAPI!!.isEndpointSetupComplete)
        {
            mServerAPI!!.scanConfiguration.rootOpeningTrigger.add(mRootOpeningTrigger)
        }

        // Same key lookup as the SDK callbacks: a lookup exception counts as no key.
        val keys = try
        {
            val list = mServerAPI!!.mobileKeys.listMobileKeys()
            Log.d("ROOM_KEY_APP", "Length keys: " + list.size)
            list
        }
        catch (ex : MobileKeysException)
        {
            Log.e("ROOM_KEY_APP", "Key List exception" , ex)
            listOf<MobileKey>()
        }
        catch (ex : NullPointerException)
        {
            Log.e("ROOM_KEY_APP", "Key List exception" , ex)
            listOf<MobileKey>()
        }

        // This branch mirrors the completed callback, but it checks isAdded instead of isResumed
        // and is the only place that starts the status label blinking.
        if (isAdded && keys.isNotEmpty())
        {
            Log.d("ROOM_KEY_APP", "Key available on startup")
            // increase delay since key is available
            mRetryDelay = 30000

            mStatusLabel!!.text = getString(R.string.lbl_status_ready)
            mStatusLabel!!.clearAnimation()
            mStatusLabel!!.setTextColor(mReadyColor)
            mMainActivity!!.removeFragment(ScreenState.LOADING)

            mCheckoutBtn!!.isEnabled = true
            mRefreshBtn!!.isEnabled = true

            // UUID
            val data = keys[0].label

            Log.d("ROOM_KEY_APP", "Label: $data")

            val part = data.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (p in part)
            {
                Log.d("ROOM_KEY_APP", "data:$p")
            }
            // Same label layout as in the callbacks: index 1 is the lock service code, decoded
            // with Integer.decode, and index 2 is the credential id.
            val lockServiceCode = Integer.decode(part[1])

            // CredentialIdNew
            val newCredentialId = part[2]

            Log.d("ROOM_KEY_APP", "UUID: $lockServiceCode")
            Log.d("ROOM_KEY_APP", "CredentialIdNew: $newCredentialId, CredentialIDOld: $mCredentialId")

            if (mCredentialId != newCredentialId)
            {
                syncReservation(newCredentialId)
            }

            // save UUID and START BLE scan
            applyLockServiceCode(lockServiceCode)
            startBleScanning()
        }
        else
        {
            Log.d("ROOM_KEY_APP", "Key NOT available on startup")
            // shorter retry delay while no key is available
            mRetryDelay = 5000

            // animate status label
            mStatusLabel!!.text = getString(R.string.lbl_status_updating)
            // The blink keeps running until a key callback or the next resume clears it.
            mStatusLabel!!.startAnimation(createBlinkAnimation())
            mStatusLabel!!.setTextColor(mAccentColor)

            // stop the ble scanning during retries
            stopBleScanning()
        }

        // restart the timer loop
        mHandler!!.postDelayed(mRemoveAndDelay, mRetryDelay.toLong())

        // Restore Door Event List

        val eventListJson = mPref.getString("cydenia_door_event_list", "")!!
        // An empty or missing saved string gives an empty list; otherwise the saved list,
        // including unsent events, becomes the live list.
        if (eventListJson.isNotEmpty())
        {
            mEventList = Gson().fromJson(eventListJson, DoorEventList::class.java)
            Log.d("ROOM_KEY_APP", "Event List loaded, size:" + mEventList!!.events.size)
        }
        else
        {
            Log.d("ROOM_KEY_APP", "Event List loaded, EMPTY")
            mEventList = DoorEventList(mutableListOf())
        }
    }

    // Called by the tap opening trigger with the outcome. Both successful and failed openings are
    // recorded.
    override fun onOpeningResult(opened: Boolean) {
        Log.d("ROOM_KEY_APP", "Lock opened")

        // get current timestamp
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // The timestamp uses the device's default time zone with English digits, in "yyyy-MM-dd
        // HH:mm:ss" form.
        val now: String = sdf.format(Date());
        val doorId = mReservation!!.doorBaseId
        val reservationId = mReservation!!.reservationCode

        // Each event is queued for the next tick's submission and stays in the list until a submit
        // of it succeeds.
        mEventList!!.events.add(DoorEvent(opened, doorId, reservationId, now))
        Log.d("ROOM_KEY_APP", "Event List length: " + mEventList!!.events.size)
    }
}
