/*
 * Supplies the Mobile Keys objects by asking the library's singleton on every property read;
 * nothing is cached here.
 */
package it.cydenia.app

import android.app.Application
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import interfaces.MobileKeysApiFactory

/**
 * The application object, created by Android from the manifest; MainActivity takes the Mobile Keys
 * objects from it.
 */
class CydeniaApplication : Application(), MobileKeysApiFactory {
    override val mobileKeys: MobileKeys
        get() = MobileKeysApi.getInstance().mobileKeys
    override val readerConnectionController: ReaderConnectionController
        get() = MobileKeysApi.getInstance().readerConnectionController
    /**
     * Reached through readerConnectionController on each read, so it always follows the
     * singleton's current controller.
     */
    override val scanConfiguration: ScanConfiguration
        get() = readerConnectionController.scanConfiguration
}
