/*
 * Pairs a scanned Bluetooth device with its path loss and its parsed advertisement frame. From
 * that frame it decides whether the device is connectable and whether it is eligible.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

public class DiscoveredDevice {

    private final BluetoothDevice device;
    private final Integer pathLoss;
    private final ResponseFrame advertisement;

    public DiscoveredDevice(BluetoothDevice device, int pathLoss, ResponseFrame advertisement) {
        this.device = device;
        this.pathLoss = pathLoss;
        this.advertisement = advertisement;
    }

    public Integer getPathLoss() {
        return pathLoss;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public boolean isConnectable() {
        return advertisement != null && advertisement.hasValidHeader();
    }

    public String getName() {
        return device.getName();
    }

    /**
     * A device with no frame or an invalid header counts as eligible. A connectable one needs
     * status byte 1 or 2 and the secure flag in its lock status.
     */
    public boolean isEligible() {
        return !isConnectable() ||
                ((advertisement.getStatusByte() == 1 ||
                        advertisement.getStatusByte() == 2) &&
                        advertisement.getLockStatus().hasSecureFlag());
    }

}
