/*
 * Runs BLE scans through the BluetoothLeScanner API and passes each advertisement that carries raw
 * record bytes to onDeviceFound, with its RSSI and device. Single results and batches share the
 * handleResult path, and a scan failure is logged and reported through notifyFailure.
 */
package app.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class LollipopScanner extends BleScanner {

	private final Logger log = LoggerFactory.getLogger(LollipopScanner.class);

	LollipopScanner(final Context context, final BluetoothManager bluetoothManager) {
		super(context, bluetoothManager);
	}

	@Override
	public void startPlatformScan() {
		final BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
		final ScanSettings settings = new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
				.build();
		// An empty filter list applies no filtering, so every advertisement seen in low-latency
		// mode is reported.
		final List<ScanFilter> filters = new ArrayList<>();
		log.logInfo("Starting post Lollipop scanning...");
		bluetoothLeScanner.startScan(filters, settings, scanCallback);
	}

	@Override
	public void stopPlatformScan() {
		final BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
		// getBluetoothLeScanner returns null when Bluetooth is off, and stopping is then skipped.
		if (bluetoothLeScanner != null) {
			bluetoothLeScanner.stopScan(scanCallback);
		}
	}

	/**
	 * Held in one field because stopScan only stops a scan when given the same callback object
	 * that was passed to startScan.
	 */
	protected final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onBatchScanResults(final List<ScanResult> results) {
			for (final ScanResult result : results) {
				handleResult(result);
			}
		}

		@Override
		public void onScanFailed(final int errorCode) {
			super.onScanFailed(errorCode);
			log.logDebug("Scan failed with error code: " + errorCode);
			notifyFailure();
		}

		@Override
		public void onScanResult(final int callbackType, final ScanResult result) {
			super.onScanResult(callbackType, result);
			handleResult(result);
		}

		private void handleResult(final ScanResult result) {
			final int rssi = result.getRssi();
			final BluetoothDevice device = result.getDevice();
			final ScanRecord scanRecord = result.getScanRecord();
			// Results without a scan record or its bytes are dropped, as onDeviceFound takes the
			// raw advertisement bytes.
			if (scanRecord != null && scanRecord.getBytes() != null) {
				onDeviceFound(rssi, device, scanRecord.getBytes());
			}
		}
	};

}
