/*
 * Converts between a map of GATT characteristics and a BER TLV encoding. encodeAccessMap writes
 * each notifiable characteristic as a plain entry tagged by its UUID. It wraps every other one in
 * a CODE_3 entry, prefixed by a permission byte, and returns the result as hex. decodeAccessMap
 * reverses this from raw bytes, seeds the reserved CODE_10 and CODE_11 characteristics itself, and
 * requires the CODE_0, CODE_1 and CODE_2 system tags. Reserved tags are never taken from the
 * encoded data in either direction; removeReservedTags and grantReadAccess adjust a CardSession's
 * tags separately.
 */
package app.ble;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;


public class AccessTagCodec {
    private static Logger LOG = LoggerFactory.getLogger(AccessTagCodec.class);

    /**
     * encodeAccessMap never writes these tags and decodeAccessMap never reads them from data.
     * Instead, decodeAccessMap adds 10 and 11 itself and grantReadAccess adds 16.
     */
    private static List<byte[]> RESERVED_TAGS = Arrays.asList(ByteArrayValue.CODE_10, ByteArrayValue.CODE_11, ByteArrayValue.CODE_16);

    public static String encodeAccessMap(Map<ByteArrayValue, GattCharacteristic> accessMap) {
        BerCodec codec = new BerCodec();

        Set<ByteArrayValue> uuidSet = accessMap.keySet();
        List<ByteArrayValue> uuids = new ArrayList<ByteArrayValue>(uuidSet);
        // Sorting makes the entry order follow the key ordering rather than the map's iteration
        // order.
        Collections.sort(uuids);

        List<TlvEntry> encodingInput = new ArrayList<>();

        for (ByteArrayValue uuid : uuids) {
            GattCharacteristic characteristic = accessMap.get(uuid);
            // The reserved check uses the characteristic's own UUID, not the map key it is stored
            // under.
            if (isReservedTag(characteristic.getUuid().value)) {
                continue;
            }

            // Notifiable characteristics go out unwrapped under their UUID value. On decode,
            // unwrapped entries are kept only for CODE_0, CODE_1 and CODE_2.
            if (characteristic.isNotifiable()) {
                TlvEntry entry = new TlvEntry(ByteUtils.toLong(characteristic.getUuid().value), characteristic.getValue());
                encodingInput.add(entry);
            } else {
                TlvEntry tlvEntry = new TlvEntry(ByteUtils.toLong(characteristic.getUuid().value), characteristic.getValue());
                List<TlvEntry> entryList = new ArrayList<TlvEntry>();
                entryList.add(tlvEntry);
                // The entry is encoded on its own first, so the permission byte can precede a
                // complete inner TLV.
                byte[] encodedEntry = codec.encode(entryList);

                byte permMapByte = 0x00;
                // Permission values are ORed together. For example, if two permissions had values
                // 0x01 and 0x04, the byte would be 0x05.
                for (GattCharacteristic.Permission perm : characteristic.getPermissions()) {
                    permMapByte |= perm.value;
                }
                byte[] accessEntry = ByteUtils.prepend(permMapByte, encodedEntry);

                // The prefixed entry goes under the CODE_3 tag, which is the only tag
                // decodeAccessMap unwraps.
                TlvEntry entry = new TlvEntry(ByteUtils.toLong(ByteArrayValue.CODE_3), accessEntry);
                encodingInput.add(entry);
            }
        }

        byte[] data = codec.encode(encodingInput);
        return ByteUtils.toHexString(data);
    }

    /**
     * Decodes the access map from TLV encoded bytes.
     *
     * @param rapduBytes the TLV encoded bytes.
     * @return the generated access map.
     * @throws BleException when the decoding fails or a system tag is missing.
     */
    public static Map<ByteArrayValue, GattCharacteristic> decodeAccessMap(byte[] rapduBytes) throws BleException {
        Map<ByteArrayValue, GattCharacteristic> accessMap = new ConcurrentHashMap<>();
        BerCodec codec = new BerCodec();
        List<TlvEntry> rapduEntryList = null;
        try {
            rapduEntryList = codec.decode(rapduBytes);
        } catch (Exception e) {
            // Any decode failure, whatever its exception type, is reported as BleException 402,
            // the same code used for a missing system tag.
            throw new BleException(402);
        }

        // adds the reserved tags with their permissions, which are not included in the access map
        List<GattCharacteristic.Permission> permSet11 = new ArrayList<GattCharacteristic.Permission>();
        permSet11.add(GattCharacteristic.Permission.WRITABLE);
        permSet11.add(GattCharacteristic.Permission.WRITE_WITHOUT_SECURITY);

        ByteArrayValue uuid11 = new ByteArrayValue(ByteArrayValue.CODE_11);
        GattCharacteristic char11 = new GattCharacteristic(uuid11, new byte[]{}, permSet11, false);
        // CODE_10 and CODE_11 are always in the result with empty values and write permissions,
        // because the decoded data never supplies them.
        accessMap.put(uuid11, char11);

        List<GattCharacteristic.Permission> permSet10 = new ArrayList<GattCharacteristic.Permission>();
        permSet10.add(GattCharacteristic.Permission.WRITABLE);
        permSet10.add(GattCharacteristic.Permission.WRITE_WITHOUT_SECURITY);

        ByteArrayValue uuid10 = new ByteArrayValue(ByteArrayValue.CODE_10);
        GattCharacteristic char10 = new GattCharacteristic(uuid10, new byte[]{}, permSet10, false);
        accessMap.put(uuid10, char10);

        for (int i = 0; i < rapduEntryList.size(); i++) {
            TlvEntry entry = rapduEntryList.get(i);

            List<GattCharacteristic.Permission> permSet = new ArrayList<GattCharacteristic.Permission>();

            byte[] theData = entry.getData();
            byte[] uuidArray = ByteUtils.longToBytes(entry.getId());
            // Stripping leading zeros lets the id compare by content with the short code arrays.
            // For example, if longToBytes gave 00 00 00 00 00 00 00 03, the stripped form would be
            // {03}.
            byte[] strippedUuid = stripLeadingZeros(uuidArray);

            // reserved tags are not taken from the decoded data
            if (isReservedTag(strippedUuid)) {
                continue;
            }

            // System tags become notifiable characteristics with no permissions. If a system tag
            // repeats, the later entry overwrites the earlier one.
            if (Arrays.equals(strippedUuid, ByteArrayValue.CODE_0)) {
                ByteArrayValue uuid = new ByteArrayValue(ByteArrayValue.CODE_0);
                GattCharacteristic characteristic = new GattCharacteristic(uuid, entry.getData(), permSet, true);
                accessMap.put(uuid, characteristic);

            } else if (Arrays.equals(strippedUuid, ByteArrayValue.CODE_1)) {
                ByteArrayValue uuid = new ByteArrayValue(ByteArrayValue.CODE_1);
                GattCharacteristic characteristic = new GattCharacteristic(uuid, entry.getData(), permSet, true);
                accessMap.put(uuid, characteristic);

            } else if (Arrays.equals(strippedUuid, ByteArrayValue.CODE_2)) {
                ByteArrayValue uuid = new ByteArrayValue(ByteArrayValue.CODE_2);
                GattCharacteristic characteristic = new GattCharacteristic(uuid, entry.getData(), permSet, true);
                accessMap.put(uuid, characteristic);

            } else if (Arrays.equals(strippedUuid, ByteArrayValue.CODE_3)) {
                // general purpose tag: permissions from the first byte, the wrapped entry follows
                try {
                    // An empty value makes this index throw. That exception, like any other
                    // failure in this try, is caught below and only that entry is skipped.
                    byte accessByte = theData[0];
                    byte permMap = GattCharacteristic.Permission.WRITE_WITHOUT_SECURITY.value;
                    // A permission is added only when all the bits of its value are set in the
                    // access byte. This inverts the OR done in encodeAccessMap.
                    if ((accessByte & permMap) == permMap) {
                        permSet.add(GattCharacteristic.Permission.WRITE_WITHOUT_SECURITY);
                    }
                    permMap = GattCharacteristic.Permission.READ_WITHOUT_SECURITY.value;
                    if ((accessByte & permMap) == permMap) {
                        permSet.add(GattCharacteristic.Permission.READ_WITHOUT_SECURITY);
                    }
                    permMap = GattCharacteristic.Permission.WRITABLE.value;
                    if ((accessByte & permMap) == permMap) {
                        permSet.add(GattCharacteristic.Permission.WRITABLE);
                    }
                    permMap = GattCharacteristic.Permission.READABLE.value;
                    if ((accessByte & permMap) == permMap) {
                        permSet.add(GattCharacteristic.Permission.READABLE);
                    }
                    permMap = GattCharacteristic.Permission.REMOVE_IF_ABSENT.value;
                    if ((accessByte & permMap) == permMap) {
                        permSet.add(GattCharacteristic.Permission.REMOVE_IF_ABSENT);
                    }
                    permMap = GattCharacteristic.Permission.OVERWRITE_IF_PRESENT.value;
                    if ((accessByte & permMap) == permMap) {
                        permSet.add(GattCharacteristic.Permission.OVERWRITE_IF_PRESENT);
                    }

                    List<TlvEntry> metaList = null;
                    try {
                        // The wrapped TLV starts at offset 1, right after the permission byte.
                        metaList = codec.decodeFrom(theData, 1);
                    } catch (Exception e) {
                        throw new BleException(402);
                    }

                    // Only a single wrapped entry is accepted; a CODE_3 value holding zero or
                    // several entries is ignored.
                    if (metaList.size() != 1) {
                        continue;
                    }

                    TlvEntry metaEntry = metaList.get(0);
                    ByteArrayValue uuid = new ByteArrayValue(stripLeadingZeros(ByteUtils.longToBytes(metaEntry.getId())));

                    if (isReservedTag(stripLeadingZeros(ByteUtils.longToBytes(metaEntry.getId())))) {
                        continue;
                    }

                    // check if exists already
                    boolean exists = false;
                    Set<ByteArrayValue> keySet = accessMap.keySet();
                    for (ByteArrayValue key : keySet) {
                        if (key.equals(uuid)) {
                            exists = true;
                            break;
                        }
                    }
                    // add general purpose tags but exclude system tags and already existing
                    if (Arrays.equals(uuid.value, ByteArrayValue.CODE_0) || Arrays.equals(uuid.value, ByteArrayValue.CODE_1) || Arrays.equals(uuid.value, ByteArrayValue.CODE_2) || exists) {
                        continue;
                    }

                    // General purpose characteristics are stored as non-notifiable, so
                    // encodeAccessMap would wrap them again under CODE_3.
                    GattCharacteristic characteristic = new GattCharacteristic(uuid, metaEntry.getData(), permSet, false);
                    accessMap.put(uuid, characteristic);
                } catch (Exception e) {
                    // This also catches the BleException from the inner decode, so a malformed
                    // general purpose entry is logged and skipped rather than failing the whole
                    // decode.
                    LOG.logWarningWithCause("Error adding general purpose tags", e);
                }
            }
        }

        // All three system tags must be present. If any one is missing, decoding fails with 402
        // even when other entries were decoded.
        if (!accessMap.containsKey(new ByteArrayValue(ByteArrayValue.CODE_0)) || !accessMap.containsKey(new ByteArrayValue(ByteArrayValue.CODE_1)) || !accessMap.containsKey(new ByteArrayValue(ByteArrayValue.CODE_2))) {
            throw new BleException(402);
        }

        return accessMap;
    }

    // removes the reserved tags from the session's keys
    public static void removeReservedTags(CardSession cardSession) {
        Set<ByteArrayValue> keySet = cardSession.getTags();

        for (ByteArrayValue value : keySet) {
            // Each key is compared by byte content against the reserved tags, stopping at the
            // first match.
            for (int i = 0; i < RESERVED_TAGS.size(); ++i) {
                if (Arrays.equals(RESERVED_TAGS.get(i), value.value)) {
                    keySet.remove(value);
                    break;
                }
            }
        }
    }

    /**
     * Adds a readable CODE_16 characteristic holding the single byte 1, but only when permission
     * is 1; any other value leaves the session unchanged.
     */
    public static void grantReadAccess(CardSession cardSession, int permission) {
        if (permission != 1) {
            return;
        }

        List<GattCharacteristic.Permission> permSet16 = new ArrayList<GattCharacteristic.Permission>();
        permSet16.add(GattCharacteristic.Permission.READABLE);

        byte[] permissionByte = new byte[1];
        permissionByte[0] = (byte) permission;

        ByteArrayValue uuid16 = new ByteArrayValue(ByteArrayValue.CODE_16);
        GattCharacteristic char16 = new GattCharacteristic(uuid16, permissionByte, permSet16, false);
        cardSession.addItem(char16);
    }

    private static boolean isReservedTag(byte[] uuid) {
        boolean result = false;

        // The comparison is by content and length, so a UUID that still has leading zeros does not
        // match.
        for (int i = 0; i < RESERVED_TAGS.size() && !result; ++i) {
            if (Arrays.equals(RESERVED_TAGS.get(i), uuid)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Drops leading zero bytes, so {00,00,01,02} becomes {01,02}. All-zero or empty input yields
     * {00}, so tag id 0 still has one byte.
     */
    private static byte[] stripLeadingZeros(byte[] uuidArray) {
        int firstNonZeroIdx = -1;
        for (int j = 0; j < uuidArray.length; ++j) {
            if (uuidArray[j] != 0x00) {
                firstNonZeroIdx = j;
                break;
            }
        }

        byte[] strippedUuid;
        if (firstNonZeroIdx != -1) {
            strippedUuid = new byte[uuidArray.length - firstNonZeroIdx];
            System.arraycopy(uuidArray, firstNonZeroIdx, strippedUuid, 0, strippedUuid.length);
        } else {
            strippedUuid = new byte[]{0x00};
        }

        return strippedUuid;
    }
}
