/*
 * Exposes the three Mobile Keys objects as read-only properties, so the implementer decides how
 * each one is obtained.
 */
package interfaces

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

/**
 * Implemented by the Application: hands out the process-wide Mobile Keys objects.
 */
interface MobileKeysApiFactory {
    val mobileKeys: MobileKeys
    val readerConnectionController: ReaderConnectionController
    val scanConfiguration: ScanConfiguration
}
