/*
 * Wraps an advertisement's manufacturer data and exposes the base frame's header check and
 * proximity flag under its own names.
 */
package app.ble;

/**
 * The manufacturer-specific data (AD type 255) of a BLUEnet advertisement.
 */
public class ManufacturerData extends ResponseFrame {

    public ManufacturerData(byte[] data) {
        super(data);
    }

    public boolean isValid() {
        return hasValidHeader();
    }

    public boolean isProximityWr() {
        return isNear();
    }
}
