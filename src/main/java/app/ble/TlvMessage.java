package app.ble;

import android.text.TextUtils;


import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds items decoded from a hex string, keyed by tag.
 */
public abstract class TlvMessage {

    private Map<ByteArrayValue, GattCharacteristic> items;

    /**
     * Decodes the items from a hex string.
     *
     * @throws BleException if the string is not valid hex
     */
    public TlvMessage(String sourceHex) throws BleException {
        byte[] sourceBytes;
        try {
            sourceBytes = HexUtils.hexToBytes(sourceHex);
        } catch (IllegalArgumentException e) {
            throw new BleException(402);
        }
        this.items = AccessTagCodec.decodeAccessMap(sourceBytes);
    }

    /**
     * Returns an hex string representation of all the tags and values contained in this TlvMessage.
     */
    public String encodeToString() {
        return AccessTagCodec.encodeAccessMap(items);
    }

    /**
     * Checks whether an item with the specified tag is stored.
     *
     * @param code A {@code ByteArrayValue} representing the tag of the item
     * @return {@code true} if this message stores an item with the specified {@code code}, {@code false} otherwise.
     */
    public boolean containsTag(ByteArrayValue code) {
        return items.containsKey(code);
    }

    /**
     * Retrieves a {@link GattCharacteristic} with the specified {@code ByteArrayValue}.
     *
     * @param tag  An {@code ByteArrayValue} representing the TAG of the item we want to obtain
     * @return  A {@code GattCharacteristic} with the specified {@code tag} stored in this message, or {@code null}
     * if there is no such code stored.
     */
    public GattCharacteristic getItem(ByteArrayValue tag) {
        if (containsTag(tag)) {
            return items.get(tag);
        } else {
            return null;
        }
    }

    public Set<ByteArrayValue> getTags(){
        return items.keySet();
    }

    /**
     * Checks if the tag CODE_1 and CODE_2 are present and of correct format
     *
     * @return  {@code true} if they are correct, {@code false} otherwise.
     */
    public boolean hasRequiredTags(){
        final ByteArrayValue CODE_2 = new ByteArrayValue(ByteArrayValue.CODE_2);
        final ByteArrayValue CODE_1 = new ByteArrayValue(ByteArrayValue.CODE_1);

        // CODE_2 must be exactly 32 hex chars (16 bytes). CODE_1 only needs to be non-empty hex of
        // any length.
        return items.containsKey(CODE_2) && !TextUtils.isEmpty(items.get(CODE_2).getHexValue()) &&
                HexUtils.isHex(items.get(CODE_2).getHexValue()) && items.get(CODE_2).getHexValue().length()==32 &&
                items.containsKey(CODE_1) && !TextUtils.isEmpty(items.get(CODE_1).getHexValue()) &&
                HexUtils.isHex(items.get(CODE_1).getHexValue());
    }

    /**
     * Stores the item under its own tag.
     *
     * @param item the item to store
     */
    public void addItem(GattCharacteristic item) {
        // The item is keyed by its own uuid, so an item with an already stored tag replaces the
        // old one.
        items.put(item.getUuid(), item);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TlvMessage tlvMessage = (TlvMessage) o;

        // Equality compares tag sets only. Two messages with the same tags and different values
        // are equal.
        if (!items.keySet().equals(tlvMessage.items.keySet())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes tags only, in any order, matching equals; a null map hashes to 0.
        if (items == null) {
            return 0;
        }

        int result = 0;
        Iterator<ByteArrayValue> iterator = items.keySet().iterator();
        while (iterator.hasNext()) {
            result += iterator.next().hashCode();
        }

        return result;
    }
}
