/*
 * Keeps a byte array as ints and reads ranges of bits from it, most significant bit first. A bit
 * cursor is moved by seek and by readBits. All positions and lengths are in bits, so the end is
 * eight times the byte count.
 */
package app.ble;


public class BitBuffer {

    private int[] bits;
    private int position;

    /**
     * Bytes are stored sign-extended, but only their low eight bits are ever tested.
     */
    BitBuffer(final byte[] source) {
        bits = new int[source.length];
        for (int i = 0; i < source.length; i++) {
            bits[i] = source[i];
        }
        position = 0;
    }

    public int bitLength() {
        return bits.length * 8;
    }

    public enum SeekMode {
        SET,
        CUR,
        END
    }

    /**
     * Moves the stream cursor in a certain position
     * @param position to move
     * @param mode of action
     * @return the new position if succeed
     */
    public int seek(final int position, final SeekMode mode) {
        switch (mode) {
            case SET:
                this.position = position;
                break;
            case CUR:
                this.position = this.position + position;
                break;
            case END:
                this.position = bitLength() + position;
        }
        return this.position;
    }

    /**
     * Copies up to numBits bits, starting shift bits past the cursor, into buffer from bit 7 of
     * buffer[0] onward. It stops early at the end of the data and leaves the cursor after the last
     * bit read, shift included. Every buffer slot it writes must already hold a value. Example:
     * with cursor 0, shift 3 and numBits 5, bits 3 to 7 of byte 0 fill the top five bits of
     * buffer[0], it returns 5 and the cursor becomes 8.
     */
    public int readBits(final ByteValue[] buffer, final int shift, final int numBits) {
        int initPos = this.position + shift;
        ByteValue i = ByteValue.of(0);
        ByteValue j = ByteValue.of(0);

        ByteValue ish = ByteValue.of(initPos >> 3);
        // jsh is initPos modulo 8, the bit inside source byte ish; j and i track the same place in
        // buffer.
        ByteValue jsh = ByteValue.of(initPos - ((initPos >> 3) << 3));

        while (initPos < this.position + shift + numBits && initPos < bitLength()) {
            if ((bits[ish.intValue()] & (1 << (7 - jsh.byteValue()))) != 0) {
                buffer[i.intValue()] = ByteValue.of((buffer[i.intValue()].intValue() | (1 << (7 - j.intValue()))) & 0xFF);
            } else  {
                buffer[i.intValue()] = ByteValue.of((buffer[i.intValue()].intValue() & (-1 - (1 << (7 - j.byteValue())))) & 0xFF);
            }

            initPos++;
            if (jsh.intValue() == 7) {
                jsh = ByteValue.of(0);
                ish = ish.add(ByteValue.of(1));
            } else {
                jsh = jsh.add(ByteValue.of(1));
            }

            if (j.intValue() == 7) {
                j = ByteValue.of(0);
                i = i.add(ByteValue.of(1));
            } else {
                j = j.add(ByteValue.of(1));
            }
        }

        final int readCount = initPos - this.position - shift;
        this.position = initPos;

        return readCount;
    }

}
