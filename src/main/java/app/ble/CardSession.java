/*
 * Wraps a TLV message parsed from hex as a key, giving access to its characteristics by tag.
 */
package app.ble;

/**
 * A key: the tagged characteristics decoded from the hex of its BER-TLV entries.
 */
public class CardSession extends TlvMessage {

    public CardSession(String sourceHex) throws BleException {
        super(sourceHex);
    }

    public GattCharacteristic getCharacteristic(ByteArrayValue tag) {
        return getItem(tag);
    }

    public void updateCharacteristic(GattCharacteristic characteristic) {
        addItem(characteristic);
    }

    public TlvEntry getEntry(ByteArrayValue tag) {
        GattCharacteristic item = getItem(tag);
        // If getItem gives null for the tag, getValue throws NullPointerException.
        return new TlvEntry(ByteUtils.toLong(tag.value), item.getValue());
    }

    public boolean isValid() {
        // Valid means every required tag is present.
        return hasRequiredTags();
    }
}
