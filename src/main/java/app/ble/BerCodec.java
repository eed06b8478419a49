/*
 * Decodes and encodes BER-style tag-length-value entries held in flat byte arrays. Decoding runs
 * decode, then decodeFrom, then decodeAll, which loops over readElement and readTlv. readTlv takes
 * the class and form bits from the first identifier byte, then calls readTagNumber, readLength and
 * readContent in that order; each returns its bytes together with the offset just past them.
 * Encoding runs encode over each entry through encodeTlv, which joins encodeIdentifier,
 * encodeLength and the raw value. Constructed values stay as raw bytes and are not decoded into
 * child entries, and the static masks table that encodeLong reads is the only shared state.
 */
package app.ble;

import kotlin.Pair;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BerCodec {
    /**
     * encodeLong reads one mask per byte of the BitOps.intToBytes output, by index, so that output
     * must not be longer than the four entries here.
     */
    private static List<byte[]> masks = Arrays.asList(
            new byte[]{0x00, 0x00, 0x00, 0x7f},
            new byte[]{0x00, 0x00, 0x3f, (byte) 0x80},
            new byte[]{0x00, 0x1f, (byte) 0xc0, 0x00},
            new byte[]{0x0f, (byte) 0xe0, 0x00, 0x00});

    private byte[] getValueBytes(TlvEntry entry) {
        return entry.getData();
    }

    /**
     * Moves the class value into bits 7 and 6 of the identifier byte, so a class value of 2 gives
     * 0x80; the masks drop any higher bits.
     */
    private static byte classBits(TagClass tagClass) {
        return (byte) (((tagClass.getValue() << 6) & 0xFF) & (byte) 0xC0);
    }

    /**
     * Only the lowest bit of the code survives, and it lands on bit 5, so a code of 1 gives 0x20.
     */
    private static byte constructedBit(TlvType dataType) {
        return (byte) (((dataType.getCode() << 5) & 0xFF) & (byte) 0x20);
    }

    /**
     * Rounds up through base-2 logarithms: 3 gives 4, 4 stays 4 and 1 gives 1. An input of 0 gives
     * 0, because its logarithm is negative infinity.
     */
    private int nextPowerOfTwo(int x) {
        return (int) Math.pow(2, Math.ceil(Math.log(x) / Math.log(2)));
    }

    /**
     * Left-pads with zeros to a power-of-two length so ByteUtils.toLong gets 1, 2, 4 or 8 bytes.
     * Leading zeros keep the value, e.g. {0x01, 0x00, 0x00} becomes {0x00, 0x01, 0x00, 0x00},
     * which is 65536.
     */
    private long toPaddedLong(byte[] data) {
        int neededPadding = nextPowerOfTwo(data.length) - data.length;
        if (neededPadding > 0) {
            byte[] paddedData = new byte[data.length + neededPadding];
            System.arraycopy(data, 0, paddedData, neededPadding, data.length);
            data = paddedData;
        }
        return ByteUtils.toLong(data);
    }

    /**
     * Returns the raw length bytes and the offset after them. If bit 7 of the first byte is clear,
     * that byte is the length itself, so 0x05 gives {0x05} and offset + 1. Otherwise its low seven
     * bits count the bytes that follow, so 0x82 0x01 0x00 gives {0x01, 0x00} and offset + 3, which
     * toPaddedLong later reads as 256.
     */
    private Pair<byte[], Integer> readLength(byte[] data, int offset) {
        int nextOffset = offset;
        int length = 0;
        boolean usesShortForm;

        if (nextOffset >= data.length) {
            throw new IllegalArgumentException("Missing length field at offset " + nextOffset);
        }
        byte firstByte = data[nextOffset];
        length |= firstByte & (byte) 0x7F;
        // The byte is sign-extended, so when bit 7 is set the shifted value is -1, not 1; testing
        // against zero handles both signs.
        usesShortForm = ((((firstByte & (byte) 0x80) >> 7)) == 0);
        nextOffset += 1;

        if (usesShortForm) {
            return new Pair<>(new byte[]{(byte) length}, nextOffset);
        } else {
            // A first byte of exactly 0x80 gives a count of 0 and an empty array, which
            // toPaddedLong reads as a content length of 0.
            if (length > data.length - nextOffset) {
                throw new IllegalArgumentException("Length field exceeds available data");
            }
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = data[nextOffset];
                nextOffset += 1;
            }
            return new Pair<>(bytes, nextOffset);
        }
    }

    private Pair<byte[], Integer> readContent(byte[] data, long contentLength, int offset) {
        // Checking offset against data.length first keeps data.length - offset non-negative, and
        // comparing as long avoids int overflow of offset plus length, so the int cast below stays
        // in range.
        if (offset < 0 || offset > data.length || contentLength < 0 || contentLength > data.length - offset) {
            throw new IllegalArgumentException("Content length exceeds available data");
        }
        int valueEnd = offset + (int) contentLength;
        return new Pair<>(Arrays.copyOfRange(data, offset, valueEnd), valueEnd);
    }

    private TagClass parseClass(byte classByte) {
        TagClass tagClass;
        // Shifting a negative byte sign-extends it, so masking with 3 keeps only the top two bits;
        // 0xC0 gives 3, and the default branch cannot be reached.
        switch ((classByte >> 6) & 3) {
            case 0:
                tagClass = TagClass.Universal;
                break;
            case 1:
                tagClass = TagClass.Application;
                break;
            case 2:
                tagClass = TagClass.ContextSpecific;
                break;
            case 3:
                tagClass = TagClass.Private;
                break;
            default:
                throw new IllegalArgumentException("this should never happen.");
        }
        return tagClass;
    }

    /**
     * Reads bit 5 of the identifier byte: 0x30 reads as Constructed and 0x02 as Primitive.
     */
    private TlvType parseForm(byte bits) {
        return ((bits >> 5) & 1) == 0 ? TlvType.Primitive : TlvType.Constructed;
    }

    private static byte[] zeroBytes(int length) {

        byte[] array = new byte[length];
        byte value = (byte) 0x00;

        Arrays.fill(array, value);

        return array;
    }

    /**
     * The cast keeps only the low 32 bits of value. Each byte position i of the int form is masked
     * with masks[i], shifted with BitOps.shiftLeft by i and ORed into a zero array of the same
     * length; encodeTagNumber then strips the leading zeros.
     */
    private static byte[] encodeLong(long value) {
        byte[] bytes = BitOps.intToBytes((int) value);
        byte[] result = zeroBytes(bytes.length);

        for (int i = 0; i < bytes.length; i++) {
            byte[] shiftedMasked = BitOps.applyMask(bytes, masks.get(i));
            shiftedMasked = BitOps.shiftLeft(shiftedMasked, i);
            result = BitOps.orBytes(shiftedMasked, result);
        }

        return result;
    }

    private byte[] encodeLength(TlvEntry data) {
        return encodeDefiniteLength(encodeInt(data.getData().length));
    }

    /**
     * Builds the definite length field: {0x00, 0x05} gives {0x05}, {0x00, 0x80} gives {0x81, 0x80}
     * and {0x01, 0x00} gives {0x82, 0x01, 0x00}. An all-zero or empty input gives {0x00}.
     */
    private byte[] encodeDefiniteLength(byte[] length) {
        byte[] withoutLeadingZeros = stripLeadingZeros(length);
        if (withoutLeadingZeros.length == 0) {
            return new byte[]{0x00};
        } else if (withoutLeadingZeros.length == 1 && (withoutLeadingZeros[0] & 0xFF) < 0x80) {
            return new byte[]{withoutLeadingZeros[0]};
        } else {
            byte lengthOfContentLength = (byte) (0x80 | withoutLeadingZeros.length);
            return ByteUtils.concat(new byte[]{lengthOfContentLength}, withoutLeadingZeros);
        }
    }

    /**
     * Turns the seven-bit groups from readTagNumber into the tag id. Each pass takes one byte,
     * from last to first, places it alone in a zero array, shifts that array right by the pass
     * index with BitOps.shiftRight and ORs it into result. The result is then left-padded to a
     * power-of-two length, as toPaddedLong does, before ByteUtils.toLong reads it.
     */
    private long bytesToLongReversed(byte[] value) {
        byte[] result = new byte[value.length];
        int i = value.length - 1;
        for (int j = 0; j < value.length; j++, i--) {
            byte[] tempBytes = new byte[value.length];
            tempBytes[i] = value[i];
            tempBytes = BitOps.shiftRight(tempBytes, j);
            result = BitOps.orBytes(tempBytes, result);
        }

        int lengthDiff = nextPowerOfTwo(result.length) - result.length;
        if (lengthDiff > 0) {
            byte[] arrayFullOfZeros = new byte[result.length + lengthDiff];
            System.arraycopy(result, 0, arrayFullOfZeros, lengthDiff, result.length);
            result = arrayFullOfZeros;
        }

        return ByteUtils.toLong(result);
    }

    /**
     * The second element of the returned pair is the number of bytes consumed, not an end offset;
     * decodeAll adds it to its running offset. readElement makes sure offset lies inside data
     * before this method reads the first byte.
     */
    private Pair<TlvEntry, Integer> readTlv(byte[] data, int offset) {

        Pair<byte[], Integer> contentResult;
        int nextOffset = offset;
        long id;
        byte[] tagNumberBytes;
        long valueLength;
        byte[] value;
        // Class and form are read from the identifier byte before readTagNumber moves past it.
        TagClass tagClass = parseClass(data[nextOffset]);
        TlvType type = parseForm(data[nextOffset]);

        // Determine tag offset
        Pair<byte[], Integer> tagNumberResult = readTagNumber(data, nextOffset);
        tagNumberBytes = tagNumberResult.getFirst();
        nextOffset = tagNumberResult.getSecond();
        id = bytesToLongReversed(tagNumberBytes);

        // Determine content offset
        Pair<byte[], Integer> lengthResult = readLength(data, nextOffset);
        byte[] lengthBytes = lengthResult.getFirst();
        nextOffset = lengthResult.getSecond();
        // Long-form length bytes are padded so that ByteUtils.toLong gets 1, 2, 4 or 8 of them.
        valueLength = toPaddedLong(lengthBytes);
        contentResult = readContent(data, valueLength, nextOffset);

        // Determine actual content bytes
        nextOffset = contentResult.getSecond();
        value = contentResult.getFirst();

        return new Pair<>(new TlvEntry(tagClass, type, id, value), nextOffset - offset);
    }

    private static byte[] encodeInt(int intValue) {
        return BitOps.intToBytes(intValue);
    }

    private byte[] concatBytes(List<byte[]> byteSegments) {
        ByteArrayOutputStream bab = new ByteArrayOutputStream();
        for (byte[] segment : byteSegments) {
            bab.write(segment, 0, segment.length);
        }
        return bab.toByteArray();
    }

    /**
     * Lays out the identifier, the length field and the value back to back in one array sized for
     * all three.
     */
    private byte[] encodeTlv(TlvEntry entry) {
        byte[] id = encodeIdentifier(entry);
        byte[] length = encodeLength(entry);
        byte[] value = getValueBytes(entry);

        byte[] encoded = zeroBytes(id.length + length.length + value.length);

        System.arraycopy(id, 0, encoded, 0, id.length);
        int offset = 0;
        offset += id.length;
        System.arraycopy(length, 0, encoded, offset, length.length);
        offset += length.length;
        System.arraycopy(value, 0, encoded, offset, value.length);

        return encoded;
    }

    /**
     * Encodes a tag number in the minimum number of bytes.
     *
     * @param id the tag number bytes.
     * @return the encoded value.
     */
    private static byte[] encodeTagNumber(byte[] id) {
        // stripLeadingZeros returns a new array in every case, so setting and clearing bits below
        // leaves the caller's array unchanged.
        id = stripLeadingZeros(id); // Strip everything but the required bytes.
        // Special case: we need at least one...
        if (id.length == 0) {
            return new byte[]{0x00};
        }
        // A small tag number fits into a single byte.
        if (id.length == 1 && id[0] <= 30) {
            return new byte[]{id[0]};
        } else {
            // Encode each byte taking 7 bits at a time.
            for (int i = 0; i < (id.length - 1); i++) {
                id[i] |= 0x80; // all but the final octet have the high bit set.
            }
            id[id.length - 1] &= 0x7F; // the high bit is zero in the last octet.

            return ByteUtils.prepend((byte) 0x1F, id); // the first octet has its five low bits set.
        }
    }

    /**
     * Returns the tag number bytes and the offset after them. If the low five bits are below 0x1F
     * they are the number itself, so 0x02 gives {0x02} and offset + 1. A value of 0x1F means the
     * following bytes carry seven bits each for as long as bit 7 is set, so 0x1F 0x81 0x01 gives
     * {0x01, 0x01} and offset + 3.
     */
    private Pair<byte[], Integer> readTagNumber(byte[] data, int offset) {
        int nextOffset = offset;
        byte tagNumberOrIndicator = (byte) (0x1F & data[nextOffset]);
        nextOffset += 1;

        boolean usesHighTagNumberForm = tagNumberOrIndicator == ((byte) 0x1F);

        if (usesHighTagNumberForm) {
            boolean moreBytes;
            List<Byte> tagBytes = new ArrayList<>();
            do {
                if (nextOffset >= data.length) {
                    throw new IllegalArgumentException("Truncated tag number");
                }
                tagBytes.add((byte) (0x7F & data[nextOffset]));
                // Sign extension makes the shifted byte -1 when bit 7 is set, so the & 1 is what
                // yields a plain 0 or 1.
                moreBytes = ((byte) 1 == ((data[nextOffset] >> 7) & 1));
                nextOffset += 1;
            } while (moreBytes);
            byte[] tagNumber = new byte[tagBytes.size()];
            for (int i = 0; i < tagNumber.length; i++) {
                tagNumber[i] = tagBytes.get(i);
            }
            return new Pair<>(tagNumber, nextOffset);
        } else {
            return new Pair<>(new byte[]{tagNumberOrIndicator}, nextOffset);
        }
    }

    /**
     * The class and constructed bits are ORed into the first tag-number byte. In the multi-byte
     * form that byte is 0x1F, and in the single-byte form the number is at most 30, so bits 7 to 5
     * are free in both cases.
     */
    private static byte[] encodeIdentifier(TlvEntry data) {
        byte classBits = classBits(data.getType());
        byte constructed = constructedBit(data.getKind());
        byte[] tagNumberBytes = encodeTagNumber(encodeLong(data.getId()));
        tagNumberBytes[0] = (byte) (classBits | tagNumberBytes[0]);
        tagNumberBytes[0] |= constructed;
        return tagNumberBytes;
    }

    /**
     * Removes all leading 0x00s from the array.
     *
     * @param value the byte array to operate upon.
     * @return the stripped value.
     */
    private static byte[] stripLeadingZeros(byte[] value) {
        int startIndex = -1;
        for (int i = 0; i < value.length; i++) {
            if (value[i] != 0) {
                startIndex = i;
                break;
            }
        }
        return startIndex != -1 ? Arrays.copyOfRange(value, startIndex, value.length) : new byte[0];
    }

    /**
     * The false flag ends the loop in decodeAll; the null entry and zero length paired with it are
     * never read.
     */
    private Pair<Boolean, Pair<TlvEntry, Integer>> readElement(byte[] data, int offset) {
        if (offset >= data.length) {
            // There is no next element
            return new Pair<>(false, new Pair<>(null, 0));
        } else {
            return new Pair<>(true, readTlv(data, offset));
        }
    }

    public List<TlvEntry> decode(byte[] data) {
        return decodeFrom(data, 0);
    }

    public List<TlvEntry> decodeFrom(byte[] data, int offset) {
        return decodeAll(data, offset, -1);
    }

    /**
     * An extractElementCount of zero or less means no limit. A positive count stops after that
     * many entries, or sooner if the data runs out. The readers throw IllegalArgumentException on
     * truncated input, which escapes from here, and the entries decoded so far are lost.
     */
    public List<TlvEntry> decodeAll(byte[] data, int offset, int extractElementCount) {
        List<TlvEntry> elements = new ArrayList<>();
        while (extractElementCount <= 0 || extractElementCount != elements.size()) { // Iterative decoding of a sequential stream of data
            Pair<Boolean, Pair<TlvEntry, Integer>> pair = readElement(data, offset);
            if (!pair.getFirst()) { // Stop when there is no further element.
                break;
            }

            int newOffset = pair.getSecond().getSecond();
            TlvEntry tlv = pair.getSecond().getFirst();

            offset += newOffset;
            elements.add(tlv);
        }
        return elements;
    }

    /**
     * Encodes the entries one by one and concatenates them in list order, with no outer wrapper.
     */
    public byte[] encode(List<TlvEntry> entries) {
        List<byte[]> elements = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            elements.add(encodeTlv(entries.get(i)));
        }
        return concatBytes(elements);
    }
}
