/*
 * Holds one tag-length-value entry: the tag class, primitive or constructed kind, numeric tag id
 * and value bytes. The two-argument constructor defaults to a Private-class primitive tag.
 */
package app.ble;

public class TlvEntry {
    private TagClass type;
    private TlvType kind;
    private long id;
    private byte[] data;

    public TlvEntry(long id, byte[] data) {
        this(TagClass.Private, TlvType.Primitive, id, data);
    }

    public TlvEntry(TagClass type, TlvType kind, long id, byte[] data) {
        this.type = type;
        this.kind = kind;
        this.id = id;
        this.data = data;
    }

    /**
     * The length is the byte count of the value, computed on each call.
     */
    public int getLength() {
        return data.length;
    }

    public long getId() {
        return id;
    }

    public TagClass getType() {
        return type;
    }

    public TlvType getKind() {
        return kind;
    }

    public byte[] getData() {
        return data;
    }
}
