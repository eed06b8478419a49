/*
 * Runs a timed Bluetooth LE scan and picks one peripheral by path loss, with subclasses starting
 * and stopping the platform scan. onDeviceFound takes each advertisement, computes path loss as
 * transmit power minus RSSI, keeps devices with the legacy marker or valid manufacturer data, and
 * adds them to the shared list on the main looper. start arms scanTask, which reposts itself every
 * 500 ms until an entry is at or under PATH_LOSS, minTicks pass with entries present, or the scan
 * time runs out. The scan then ends by passing the lowest-path-loss entry, or null, to the
 * listener's onSuccess.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

abstract class BleScanner {

    /**
     * Threshold compared against txPower - rssi; one entry at or below it ends the scan on the
     * next tick.
     */
    private static final float PATH_LOSS = 50.0F;

    private final Logger log = LoggerFactory.getLogger(BleScanner.class);
    protected BluetoothAdapter adapter;
    private final Context context;
    /**
     * Read from scan callbacks and main-looper posts; once false, pending ticks and queued adds do
     * nothing.
     */
    private final AtomicBoolean scanning = new AtomicBoolean();
    private EntryListAdapter devices;
    /**
     * Count of 500 ms ticks with no entry under the threshold; start resets it to zero.
     */
    private int tickCount;

    /**
     * minTicks of 10 is 5 seconds before an over-threshold entry may be picked; maxIdleTicks stays
     * 0 until start sets it from the scan time.
     */
    private float maxIdleTicks,minTicks = 10;
    
    private BluetoothConnector.Listener callback;
    private Handler handler;


    @SneakyThrows
    BleScanner(Context context, BluetoothManager manager) {

        this.context = context;
        adapter = manager.getAdapter();
        if (adapter == null) {
            // Each failed precondition throws a BleException with its own code, so the object is
            // never built.
            throw new BleException(403);
        }
        if (!adapter.isEnabled()) {

            throw new BleException(405);
        }
        // Only checked when scan permissions are held but location is off, and the code differs
        // from API level Q on.
        if (PermissionUtils.hasScanPermissions(context)
                && !LocationUtils.isLocationEnabled(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                throw new BleException(505);
            }

            throw new BleException(502);
        }

        if (PermissionUtils.hasPermissionFailure(context)) {
            BleException exception = PermissionUtils.checkPermissions(context);
            if (exception != null) {
                throw exception;
            }
        }
        // A new instance has no list yet, so this creates it.
        if (devices == null) {
            devices = new EntryListAdapter();
        } else {
            devices.clearEntries();
        }
    }
    
    private final Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            
            if (!scanning.get()) return;
            
            log.logInfo("CALLED RUNNABLE: " + tickCount);
            
            // True as soon as any one entry is at or under PATH_LOSS, which finishes the scan at once.
            boolean anyPeripheralBelowPathLoss = false;
            
            
            for (int i = 0; i < devices.getCount(); i++) {
                
                int pathloss = devices.getPathLoss(i);
                
                if (pathloss <= PATH_LOSS) {
                    
                    log.logInfo(String.format(Locale.US, "FOUND UNDER THRESHOLD: %d Address: %s", pathloss, devices.getEntry(i).getAddress()));
                    
                    anyPeripheralBelowPathLoss = true;
                    
                } else {
                    
                    log.logInfo(String.format(Locale.US, "FOUND OVER THRESHOLD: %d Address: %s", pathloss, devices.getEntry(i).getAddress()));
                    
                }
                
            }
            
            
            if (!anyPeripheralBelowPathLoss) {
                
                tickCount += 1;
                
                // Example: with scanTimeMs 10000, maxIdleTicks is 20, so entries present at tick
                // 10 end the scan and the lowest path loss wins. With scanTimeMs 3000,
                // maxIdleTicks is 6, so tick 6 takes the next branch and the callback gets null.
                if ((tickCount >= minTicks) && (devices.getCount() > 0)) {
                    
                    log.logInfo(String.format(Locale.US, "FOUND peripherals OVER pathloss and connecting to the highest after %dms", 5000));
                    
                } else if (tickCount >= maxIdleTicks) {
                    
                    log.logInfo("NO peripherals FOUND BELOW pathloss");
                    
                    devices.clearEntries();
                    
                } else {
                    
                    // Not yet done, so the task reschedules itself and skips finishScan.
                    handler.postDelayed(scanTask, 500L);    
                    
                    return;
                }
                
            }
            
            finishScan();
            
        }

        private void finishScan() {
            log.logInfo("Finished Scanning and calling success");
            if (callback != null) {
                if (devices != null && devices.getCount() > 0) {
                    // Sorted ascending by getPathLoss. Entry 0 is read before stopScanning, because
                    // stopScanning clears the list.
                    devices.sortEntries(new Comparator<DiscoveredDevice>() {
                        @Override
                        public int compare(DiscoveredDevice d1, DiscoveredDevice d2) {
                            return d1.getPathLoss().compareTo(d2.getPathLoss());
                        }
                    });
                    DiscoveredDevice bestDevice = devices.getEntry(0);
                    stopScanning();
                    callback.onSuccess(bestDevice);
                } else {
                    stopScanning();
                    callback.onSuccess(null);

                }
            } else {
                stopScanning();
            }
        }
    };

    public abstract void startPlatformScan();

    public abstract void stopPlatformScan();

    private void stopScanning() {
        // Cleared first so that queued adds and a tick already running see the scan as over.
        scanning.set(false);
        stopPlatformScan();
        devices.clearEntries();
        if (handler != null) {
            handler.removeCallbacks(scanTask);
        }
    }


    public void stop() {
        stopScanning();
    }

    void onDeviceFound(int rssi, final BluetoothDevice device, byte[] scanRecordBytes) {

        if (!scanning.get()) {
            return;
        }
        // A reading of zero or above is not used as a signal strength.
        if (rssi >= 0) {
            return;
        }

        log
                .logInfo(String.format(Locale.US, "New Device: %s @ %d %s", device.getName(),
                        rssi, device.getAddress()));
        boolean found = false;
        final SparseArray<AdStructure> scanRecord = AdStructure.parse(
                scanRecordBytes);

        // Used when the record has no entry under key 10. Example: rssi -60 gives pathLoss -8 -
        // (-60) = 52, over the threshold.
        int txPower = -8;
        
        if (scanRecord.get(10) != null){
            
            txPower = AdStructure.txPowerOf(scanRecord.get(10));
            
        }
        
        int pathLoss = txPower - rssi;

        if (scanRecord.size() == 0) {
            log.logInfo("Scan Record Empty");


        } else {

            log.logInfo(
                "Scan Record:" + " MAC="
                            + device.getAddress()
                            + " PathLoss="
                            + pathLoss
                            + "dBm"
                            + " TxPower="
                    + (scanRecord.get(10) == null ? "null"
                                    : AdStructure.txPowerOf(
                                            scanRecord.get(10)))
                            + "dBm"
                            + " Rssi="
                            + rssi
                            + "dBm "
                            + scanRecord);


        }
	    // A match of the key 7 bytes against LegacyMarker.MARKER counts as found, whatever the
	    // manufacturer data says.
	    boolean foundLegacy = false;
	    byte[] serviceUuids = null;
        if (scanRecord.get(7) != null) {
        	serviceUuids = AdStructure.bytesOf(scanRecord.get(7));
	        foundLegacy = Arrays.equals(LegacyMarker.MARKER, serviceUuids);
	        if (foundLegacy) {
	        	found = true;
                log.logInfo("Found legacy device");
	        }
        }
        boolean isProximityWr = false;
        ManufacturerData manufacturerData = null;
        AdStructure manufacturerRecord = null;
        if (scanRecord.get(255) != null) {
            manufacturerRecord = scanRecord.get(255);
            manufacturerData = AdStructure.manufacturerDataOf(manufacturerRecord);
            // Requires data that is both valid and marked as proximity WR.
            isProximityWr = manufacturerData != null && manufacturerData.isValid() && manufacturerData.isProximityWr();
            if (manufacturerData != null && manufacturerData.isValid()) {
                found = true;
                log.logInfo("Found manufacturer data");
            }
        }

        // A proximity WR device is dropped when its path loss is above the threshold, unless it
        // also carries the legacy marker.
        if (!(foundLegacy) && isProximityWr && pathLoss > PATH_LOSS) {
            log.logInfo("Proximity WR detected, ignoring peripheral");
            found = false;
        }

        if (found && scanning.get()) {
        	final ManufacturerData finalManufacturerData = manufacturerData;
            // The list is only changed on the main looper, the same thread that scanTask runs on.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DiscoveredDevice discoveredDevice = new DiscoveredDevice(device, pathLoss,
                            finalManufacturerData);
                    // scanning is checked again because the scan may have ended between the post
                    // and this run.
                    if (scanning.get() && discoveredDevice.isEligible()) {
                        // addIfAbsent keeps a device that is seen again from being added twice.
                        devices.addIfAbsent(discoveredDevice);
                        devices.notifyDataSetChanged();
                        log.logInfo("Added device: " + device.getName());
                    }
                }
            });
        }

    }

    public void start(int scanTimeMs, BluetoothConnector.Listener callback) {
        this.callback = callback;
        if (devices != null) {
            devices.clearEntries();
        }
        tickCount = 0;
        // Example: scanTimeMs 3000 gives 6 ticks of 500 ms.
        maxIdleTicks = scanTimeMs / 500.0F;
        handler = new Handler(Looper.getMainLooper());
        // The first tick is due 500 ms later, and scanTask returns at once if scanning is still
        // false when it runs.
        handler.postDelayed(scanTask, 500L);
        scanning.set(true);
        startPlatformScan();
    }

    public void resetDevices() {
        // Replaces the list object, so adds already posted go into the new list.
        devices = new EntryListAdapter();
    }

    protected void notifyFailure() {
        // The scan stops and the list is cleared before onError reaches the callback.
        stopScanning();
        log.logInfo("Finished Scanning and calling failure");
        if (callback != null) {
            callback.onError(new BleException(416));
        }
    }
}
