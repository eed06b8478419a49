/*
 * Holds a GATT characteristic's UUID, raw value, permission list and notify flag. The Permission
 * enum gives each permission one bit of a byte mask. Equality compares the UUID, the value bytes,
 * the permission lists (through SetUtils.sameElements) and the notify flag.
 */
package app.ble;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class GattCharacteristic {

    private ByteArrayValue uuid;
    /**
     * The array is kept as passed, not copied, so later changes through the caller's reference
     * also change equals and hashCode results.
     */
    private byte[] value;
    private List<Permission> permissions;
    private boolean notifiable;

    public GattCharacteristic(ByteArrayValue uuid, byte[] value, List<Permission> permissions, boolean notifiable) {
        this.uuid = uuid;
        this.value = value;
        this.permissions = permissions;
        this.notifiable = notifiable;
    }

    public String getHexValue() {
        return ByteUtils.toHexString(value);
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public ByteArrayValue getUuid() {
        return uuid;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public boolean isNotifiable() {
        return notifiable;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof GattCharacteristic)) return false;
        if (!Objects.equals(this.uuid, ((GattCharacteristic) o).getUuid())) return false;
        // Arrays.equals compares content, and two null values count as equal.
        if (!Arrays.equals(this.value, ((GattCharacteristic) o).getValue())) return false;
        // A null permission list matches only another null list, so the element comparison below
        // runs only when both lists exist.
        if ((this.permissions == null && ((GattCharacteristic) o).getPermissions() != null) ||
                (this.permissions != null && ((GattCharacteristic) o).getPermissions() == null)) return false;
        if ((this.permissions != null && ((GattCharacteristic) o).getPermissions() != null) &&
                (!SetUtils.sameElements(this.permissions, ((GattCharacteristic) o).getPermissions()))) return false;
        if (this.notifiable != ((GattCharacteristic) o).isNotifiable()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Permissions are left out: equals compares them in any order.
        return Objects.hash(uuid, Arrays.hashCode(value), notifiable);
    }

    @Override
    public String toString() {
        StringBuilder characteristicBuilder = new StringBuilder();
        characteristicBuilder.append(uuid.toString()).append("-").append(value == null ? "" : ByteUtils.toHexString(value));
        for (Permission p : permissions) {
            characteristicBuilder.append(" ").append("(").append(p.name()).append(")");
        }
        return characteristicBuilder.toString();
    }

    /**
     * Each constant holds a distinct bit, so several can be OR-ed into one byte; READABLE with
     * WRITABLE gives 0x04 | 0x08 = 0x0C.
     */
    public enum Permission {

        WRITE_WITHOUT_SECURITY((byte) 0x20),
        READ_WITHOUT_SECURITY((byte) 0x10),
        WRITABLE((byte) 0x08),
        READABLE((byte) 0x04),
        REMOVE_IF_ABSENT((byte) 0x02),
        OVERWRITE_IF_PRESENT((byte) 0x01);

        public byte value;

        Permission(byte bitmask) {
            this.value = bitmask;
        }
    }


}
