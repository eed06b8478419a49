/*
 * Hosts one fragment container and moves the user between the register screen, a scanner screen
 * and an error overlay. At startup it reloads reservation, company, style and menu objects that
 * were saved as JSON in the default preferences. It then picks ScannerFragment for a SALTO
 * reservation, AssaScannerFragment once the MobileKeys endpoint is set up, or
 * RegisterPhoneFragment otherwise. While resumed, two broadcast receivers watch Bluetooth and
 * location state, adding an error overlay or showing a blocking location dialog. Fragments reach
 * the MobileKeys objects and the navigation callbacks through the interfaces this activity
 * implements.
 */
package it.cydenia.app.activities

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.appcompat.app.AppCompatActivity
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import constants.LockType
import constants.ScreenState
import app.scanner.AssaScannerFragment
import fragments.ErrorFragment
import app.scanner.RegisterPhoneFragment
import app.scanner.ScannerFragment
import interfaces.MobileKeysApiFacade
import interfaces.MobileKeysApiFactory
import interfaces.NavigationListener
import it.cydenia.app.R
import cydenia.data.Company
import cydenia.data.DynamicMenu
import cydenia.data.Reservation
import cydenia.data.StyleInfo
import androidx.core.content.res.ResourcesCompat
import com.google.gson.Gson

class MainActivity : AppCompatActivity(), MobileKeysApiFacade, ReaderConnectionListener, NavigationListener {

    /**
     * The lateinit fields are all assigned in onCreate, so nothing may read them before onCreate
     * runs.
     */
    private lateinit var preferences: SharedPreferences
    private lateinit var mobileKeysApiFactory: MobileKeysApiFactory
    private lateinit var readerConnectionController: ReaderConnectionController
    private lateinit var scanConfiguration: ScanConfiguration
    private lateinit var mobileKeys: MobileKeys
    private lateinit var readerConnectionCallback: ReaderConnectionCallback

    /**
     * These stay null until restoreState fills them from preferences or a setter assigns them;
     * each is passed to the scanner and register fragments.
     */
    private var reservation: Reservation? = null
    private var company: Company? = null
    private var styleInfo: StyleInfo? = null
    private var dynamicMenu: DynamicMenu? = null
    private var registerDynamicMenu: DynamicMenu? = null

    /**
     * Holds the one location dialog that onResume and locationStateReceiver share, so a new one
     * can replace the old one and a later check can dismiss it.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // The cast throws ClassCastException unless the Application subclass implements
        // MobileKeysApiFactory.
        mobileKeysApiFactory = this.application as MobileKeysApiFactory
        mobileKeys = mobileKeysApiFactory.mobileKeys
        readerConnectionController = mobileKeysApiFactory.readerConnectionController
        scanConfiguration = mobileKeysApiFactory.scanConfiguration

        // The startup screen is chosen before readerConnectionCallback is built; only onResume and
        // onPause use the callback, and both run after onCreate.
        checkStartupState()

        readerConnectionCallback = ReaderConnectionCallback(applicationContext)
    }

    override fun onPause() {
        super.onPause()
        // This must stay paired with onResume, which registers the same three receivers;
        // unregistering a receiver that is not registered throws.
        readerConnectionCallback.unregisterReceiver()

        this.unregisterReceiver(activeStateReceiver)
        this.unregisterReceiver(locationStateReceiver)
    }

    override fun onResume() {
        super.onResume()
        readerConnectionCallback.registerReceiver(this)
        this.registerReceiver(activeStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        this.registerReceiver(locationStateReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        // Bluetooth is checked again on each resume because the receivers were off while paused
        // and may have missed changes.
        checkBluetooth()

        // A location service is treated as unavailable only when both the GPS and the network
        // providers are off; otherwise any dialog still showing is dismissed.
        if (isLocationUnavailable()) {
            Log.d("DOORKEY_APP", "Location service not available")
            // The previous dialog is dismissed first, so repeated resumes never stack location
            // dialogs.
            dialog?.dismiss()
            dialog = AlertDialog.Builder(this@MainActivity)
                .setTitle(getString(R.string.dialog_title_checkout))
                .setMessage(R.string.dialog_msg_location_service_unavailable).setCancelable(false)
                .setPositiveButton(android.R.string.ok) { di, i -> openLocationSettings(this, di, i) }
                .setNegativeButton(android.R.string.cancel) { di, i -> exitActivity(this, di, i) }.create()
            dialog?.show()
        } else dialog?.takeIf { it.isShowing }?.dismiss()
    }

    /**
     * Unlike the two getters below, which return the fields captured in onCreate, this one reads
     * the factory on every call.
     */
    override fun getMobileKeys(): MobileKeys = mobileKeysApiFactory.mobileKeys

    override fun getReaderConnectionController(): ReaderConnectionController = readerConnectionController

    override fun getScanConfiguration(): ScanConfiguration = scanConfiguration

    //region State management
    /**
     * This is the common startup navigation procedure.
     */
    private fun checkStartupState() {
        // If isEndpointSetupComplete throws, the register screen is shown with the error, so the
        // code can be sent again.
        try {
            Log.d("DOORKEY_APP", "Application onStartUpComplete()")
            // restoreState must run before the branch, because the choice depends on the restored
            // reservation.
            restoreState()
            // If reservation.lockProvider equals LockType.SALTO.value, the MobileKeys endpoint is
            // never queried and the Salto scanner opens. Otherwise a completed endpoint leads to
            // AssaScannerFragment, and anything else to the register screen.
            if (null != reservation && reservation!!.lockProvider == LockType.SALTO.value) onSaltoSetUpComplete()
            // First ensure that MobileKeys endpoint is setup
            else if (mobileKeys.isEndpointSetupComplete) onEndpointSetUpComplete()
            else replaceFragment(findFragment(ScreenState.REGISTER) ?: RegisterPhoneFragment.newInstance(registerDynamicMenu), ScreenState.REGISTER)
        } catch (e: MobileKeysException) {
            Log.e("DOORKEY_APP", "Application startup failed", e)
            // Maps the SDK error code to a short message, for example SERVER_UNREACHABLE gives
            // "Server unreachable"; codes not listed fall back to a generic text.
            val alertMessage = when (e.errorCode) {
                MobileKeysApiErrorCode.INTERNAL_ERROR -> "Internal error"
                MobileKeysApiErrorCode.INVALID_INVITATION_CODE -> "Invalid invitation code"
                MobileKeysApiErrorCode.DEVICE_SETUP_FAILED -> "Setup failed"
                MobileKeysApiErrorCode.SERVER_UNREACHABLE -> "Server unreachable"
                MobileKeysApiErrorCode.SDK_INCOMPATIBLE -> "Incompatible"
                MobileKeysApiErrorCode.SDK_BUSY -> "SDK busy"
                MobileKeysApiErrorCode.DEVICE_NOT_ELIGIBLE -> "Not eligible"
                MobileKeysApiErrorCode.ENDPOINT_NOT_SETUP -> "Not setup"
                else -> "Mobile Keys error"
            }
            Log.e("DOORKEY_APP", alertMessage)
            // The register screen is installed before the alert, so after OK the user can enter
            // the code again.
            onRegisterRequested()
            AlertDialog.Builder(this).setTitle(R.string.dialog_title_internal_error).setMessage(alertMessage)
                .setPositiveButton(android.R.string.ok, null).show()
        }
    }

    private fun restoreState() {
        if (null == reservation) {
            // A missing key leaves the field null and is only logged; the Gson parse happens only
            // when text is stored.
            val sReservation = preferences.getString("cydenia_reservation", "")
            if (sReservation!!.isNotEmpty()) reservation = Gson().fromJson(sReservation, Reservation::class.java)
            else Log.e("DOORKEY_APP", "Critical ERROR, no reservation Obj")
        }

        // Each field is loaded only while null, so a value already set through a setter takes
        // priority over the stored one.
        if (null == company) {
            val sCompany = preferences.getString("cydenia_company", "")
            if (sCompany!!.isNotEmpty()) company = Gson().fromJson(sCompany, Company::class.java)
            else Log.e("DOORKEY_APP", "Critical ERROR, no reservation Obj")
        }

        if (null == styleInfo) {
            val sStyleInfo = preferences.getString("cydenia_style_info", "")
            styleInfo = if (sStyleInfo!!.isNotEmpty()) Gson().fromJson(sStyleInfo, StyleInfo::class.java) else null
        }

        if (null == dynamicMenu) {
            val sDynamicMenu = preferences.getString("cydenia_dynamic_menu", "")
            dynamicMenu = if (sDynamicMenu!!.isNotEmpty()) Gson().fromJson(sDynamicMenu, DynamicMenu::class.java) else null
        }

        if (null == registerDynamicMenu) {
            val sRegisterDynamicMenu = preferences.getString("cydenia_register_dynamic_menu", "")
            registerDynamicMenu = if (sRegisterDynamicMenu!!.isNotEmpty()) Gson().fromJson(sRegisterDynamicMenu, DynamicMenu::class.java) else null
        }
    }

    /**
     * These setters only change in-memory fields; this class never writes them back to
     * preferences.
     */
    override fun setCompany(company: Company?) {
        this.company = company
    }

    override fun setStyleInfo(styleInfo: StyleInfo?) {
        this.styleInfo = styleInfo
    }

    override fun setDynamicMenu(dynamicMenu: DynamicMenu?) {
        this.dynamicMenu = dynamicMenu
    }

    override fun setReservation(reservation: Reservation?) {
        this.reservation = reservation
    }

    /**
     * registerDynamicMenu is kept, so the register screen shown next still gets its menu.
     */
    override fun onRegistrationReset() {
        reservation = null
        company = null
        styleInfo = null
        dynamicMenu = null
        // An existing register fragment is reused if the manager still holds one with that tag.
        replaceFragment(findFragment(ScreenState.REGISTER) ?: RegisterPhoneFragment.newInstance(registerDynamicMenu), ScreenState.REGISTER)
    }

    //endregion

    //region SystemStateMonitoring

    private val activeStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action != null && action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // A missing extra reads as BluetoothAdapter.ERROR. Only the two transition states
                // below are handled; STATE_OFF, STATE_ON and others are ignored.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                when (state) {
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        Log.d("DOORKEY_APP", "Bluetooth TURNING OFF")
                        // The tag lookup stops a second overlay from being added when several
                        // turning-off broadcasts arrive.
                        if (findFragment(ScreenState.ERROR) == null) addFragment(ErrorFragment.newInstance(), ScreenState.ERROR)
                    }
                    BluetoothAdapter.STATE_TURNING_ON -> {
                        Log.d("DOORKEY_APP", "Bluetooth TURNING ON")
                        // Removal also resets the status bar colour, even when no overlay is
                        // present.
                        removeFragment(ScreenState.ERROR)
                    }
                }
            }
        }
    }
    //endregion

    private fun checkBluetooth() {
        // Without the BLE feature the app cannot work, so a non-cancelable dialog closes it.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Check if bluetooth is enabled
            val manager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = manager.adapter
            // A null adapter is handled the same way as a disabled one and shows the error
            // overlay.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) removeFragment(ScreenState.ERROR)
            else if (findFragment(ScreenState.ERROR) == null) addFragment(ErrorFragment.newInstance(), ScreenState.ERROR)
        } else AlertDialog.Builder(this@MainActivity).setTitle(R.string.alert_title_bluetooth_unavailable)
            .setMessage(R.string.alert_msg_bluetooth_unavailable).setCancelable(false)
            .setPositiveButton(android.R.string.ok) { di, i -> exitApp(this@MainActivity, di, i) }.show()
    }

    //region ReaderConnectionListener implementation
    override fun onReaderConnectionClosed(reader: Reader, openingResult: OpeningResult) {
        // The three reader callbacks only log; none of them changes the screen.
        Log.d("DOORKEY_APP", "READER connection closed: " + openingResult.openingStatus)
    }

    override fun onReaderConnectionFailed(reader: Reader, openingType: OpeningType, openingStatus: OpeningStatus) {
        Log.d("DOORKEY_APP", "READER connection failed: $openingType $openingStatus")
    }

    override fun onReaderConnectionOpened(reader: Reader, openingType: OpeningType) {
        Log.d("DOORKEY_APP", "READER connection open: $openingType")
    }
    //endregion

    private fun replaceFragment(fragment: Fragment, tag: ScreenState) {
        Log.d("DOORKEY_APP", "replaceFragment: ${tag.toString()}, ${fragment}")
        // replace removes every fragment in the container, including an error overlay added by
        // addFragment.
        supportFragmentManager.beginTransaction().replace(R.id.container_fragment, fragment, tag.toString()).commit()
    }

    fun addFragment(fragment: Fragment?, tag: ScreenState) {
        Log.d("DOORKEY_APP", "addFragment: ${tag.toString()}, ${fragment!!}")
        applyStatusBarColor(R.color.colorAccent)
        // add stacks the fragment on top of the current screen, so that screen survives under the
        // error overlay; the accent status bar colour marks the overlay state.
        supportFragmentManager.beginTransaction().add(R.id.container_fragment, fragment, tag.toString()).commit()
    }

    fun removeFragment(tag: ScreenState) {
        Log.d("DOORKEY_APP", "removeFragment: $tag")
        // The primaryDark colour is applied even when no fragment with this tag exists.
        applyStatusBarColor(R.color.colorPrimaryDark)
        supportFragmentManager.findFragmentByTag(tag.toString())?.let { supportFragmentManager.beginTransaction().remove(it).commit() }
    }

    fun findFragment(tag: ScreenState): Fragment? = supportFragmentManager.findFragmentByTag(tag.toString())

    fun isLocationUnavailable(): Boolean {
        val locationManager: LocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsEnabled = false
        var networkEnabled = false
        try {
            // A provider query that throws leaves its flag false and counts as disabled.
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {

        }

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {

        }

        // Returns true only when both flags are false; one enabled provider is enough.
        return !gpsEnabled && !networkEnabled
    }


    private fun openLocationSettings(activity: MainActivity, di: DialogInterface, i: Int) {
        // The dialog is not dismissed here; onResume or the location receiver hides it once a
        // provider is back.
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    private fun exitActivity(activity: MainActivity, di: DialogInterface, i: Int) {
        // Cancel finishes only this activity, while exitApp also ends the process.
        activity.finish()
    }

    private fun exitApp(activity: MainActivity, di: DialogInterface, i: Int) {
        di.dismiss()
        activity.finish()
        // Runs after finish and terminates the whole process.
        System.exit(0)
    }

    private fun applyStatusBarColor(color: Int) {
        // The flag is needed for statusBarColor to take effect on the window.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ResourcesCompat.getColor(this.resources, color, null)
    }

    //region LocationStateMonitoring
    private val locationStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action != null && action == LocationManager.PROVIDERS_CHANGED_ACTION) {
                Log.d("DOORKEY_APP", "Location Service Changed")

                // Uses the same logic as onResume, so a provider change while resumed opens or
                // closes the single shared dialog.
                if (isLocationUnavailable()) {
                    Log.d("DOORKEY_APP", "Location service not available")
                    dialog?.dismiss()
                    dialog = AlertDialog.Builder(this@MainActivity)
                        .setTitle(getString(R.string.dialog_title_checkout))
                        .setMessage(R.string.dialog_msg_location_service_unavailable).setCancelable(false)
                        .setPositiveButton(android.R.string.ok) { di, i -> openLocationSettings(this@MainActivity, di, i) }
                        .setNegativeButton(android.R.string.cancel) { di, i -> exitActivity(this@MainActivity, di, i) }.create()
                    dialog?.show()
                } else dialog?.takeIf { it.isShowing }?.dismiss()
            }
        }
    }
    //endregion

    override fun isEndpointSetupComplete(): Boolean {
        return try {
            // A MobileKeysException is logged and reported as false instead of being rethrown to
            // the caller.
            mobileKeys.isEndpointSetupComplete
        } catch (e: MobileKeysException) {
            Log.e("DOORKEY_APP", "isEndpointSetUpComplete() error", e)
            false
        }
    }

    override fun onEndpointSetUpComplete() {
        Log.d("DOORKEY_APP", "Application onEndpointSetUpComplete()")

        // A scanner fragment already tagged SCANNER is reused with the arguments it was first
        // created with; the current fields are passed only when a new one is built.
        replaceFragment(findFragment(ScreenState.SCANNER) ?: AssaScannerFragment.newInstance(reservation, company, styleInfo, dynamicMenu), ScreenState.SCANNER)
    }

    override fun onSaltoSetUpComplete() {
        Log.d("DOORKEY_APP", "Application onSaltoSetUpComplete()")
        // restoreState is called again here, so the fields are loaded even when this method is
        // reached from outside checkStartupState.
        restoreState()
        replaceFragment(findFragment(ScreenState.SCANNER) ?: ScannerFragment.newInstance(reservation, company, styleInfo, dynamicMenu), ScreenState.SCANNER)
    }

    override fun onRegisterRequested() {
        // Reuses an existing register fragment, otherwise builds a new one with
        // registerDynamicMenu.
        replaceFragment(findFragment(ScreenState.REGISTER) ?: RegisterPhoneFragment.newInstance(registerDynamicMenu), ScreenState.REGISTER)
    }
}
