package com.assaabloy.mobilekeys.api;

import android.app.Notification;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

/**
 * Stand-in for the Mobile Keys SDK's ReaderConnectionController and the BLE readers: scanning for
 * the configured lock service codes. playOpening plays a reader's side.
 */
public class ReaderConnectionController {
    private final ScanConfiguration scanConfiguration = new ScanConfiguration();
    private boolean scanning;

    ReaderConnectionController() {
    }

    public ScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }

    /**
     * The notification is ignored and no BLE scan runs in this stub: only a flag is set, which
     * playOpening checks. The SDK starts a foreground scanning service that shows this
     * notification.
     */
    public void startForegroundScanning(Notification notification) {
        scanning = true;
    }

    public void stopScanning() {
        scanning = false;
    }

    /**
     * The phone is tapped on a reader of this lock service code: null when the scan does not find
     * it, else the result, told on this thread to the registered listeners and the opening triggers.
     */
    public OpeningResult playOpening(int lockServiceCode) {
        if (!scanning || !scanConfiguration.scansFor(lockServiceCode)) return null;
        Reader reader = new Reader();
        // Any key on the endpoint counts here, whatever its label or the lock service code,
        // whereas a real reader accepts only a credential meant for it. So the result is SUCCESS
        // with at least one key and NO_MOBILE_KEY with none.
        boolean key = !MobileKeysApi.getInstance().getMobileKeys().listMobileKeys().isEmpty();
        OpeningResult result = new OpeningResult(key ? OpeningStatus.SUCCESS : OpeningStatus.NO_MOBILE_KEY);
        for (ReaderConnectionListener l : ReaderConnectionCallback.LISTENERS) {
            if (key) {
                l.onReaderConnectionOpened(reader, OpeningType.TAP);
                l.onReaderConnectionClosed(reader, result);
            } else l.onReaderConnectionFailed(reader, OpeningType.TAP, result.getOpeningStatus());
        }
        scanConfiguration.getRootOpeningTrigger().onOpening(result);
        return result;
    }
}
