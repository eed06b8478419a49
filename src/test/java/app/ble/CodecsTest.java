/*
 * Pins the byte-level helpers against fixed vectors: CRC-16 byte order, BitBuffer seek units, AES
 * in CBC and ECB without padding, and BER tag-length-value encoding and decoding. Each test is
 * independent and checks exact bytes, so a change to byte order or length coding fails here
 * directly.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CodecsTest {

    private static byte[] hex(String s) {
        return HexUtils.hexToBytes(s);
    }

    @Test
    public void crc16GivesTheX25CheckValueLowByteFirst() {
        // CRC-16/X-25 of "123456789" is 0x906E
        assertArrayEquals(hex("6E90"), Crc16.crc16("123456789".getBytes()));
    }

    @Test
    public void bitBufferSeeksFromTheEndInBits() {
        // Two bytes hold 16 bits, so seeking back 2 from the end lands at 14. This shows that seek
        // counts in bits, not bytes.
        assertEquals(14, new BitBuffer(new byte[2]).seek(-2, BitBuffer.SeekMode.END));
    }

    @Test
    public void aesCbcAndEcbMatchSp80038aVectors() {
        byte[] key = hex("2B7E151628AED2A6ABF7158809CF4F3C");
        byte[] iv = hex("000102030405060708090A0B0C0D0E0F");
        byte[] plain = hex("6BC1BEE22E409F96E93D7E117393172A");
        byte[] cipher = AesCipher.encryptNoPadding(plain, key, iv, AesCipher.CipherMode.CBC);
        assertArrayEquals(hex("7649ABAC8119B246CEE98E9B12E9197D"), cipher);
        assertArrayEquals(plain, AesCipher.decrypt(cipher, key, iv, AesCipher.CipherMode.CBC,
                AesCipher.CipherPadding.NoPadding));
        // On a single block, ECB ignores the IV while CBC mixes it in first. That is why the same
        // key and plaintext give two different ciphertexts.
        cipher = AesCipher.encryptNoPadding(plain, key, iv, AesCipher.CipherMode.ECB);
        assertArrayEquals(hex("3AD77BB40D7A3660A89ECAF32466EF97"), cipher);
        assertArrayEquals(plain, AesCipher.decrypt(cipher, key, iv, AesCipher.CipherMode.ECB,
                AesCipher.CipherPadding.NoPadding));
    }

    @Test
    public void berCodesHighTagNumbersAndLongLengthsPerX690() {
        byte[] encoded = new BerCodec().encode(Arrays.asList(
                new TlvEntry(1L, hex("AA")), new TlvEntry(200L, new byte[200])));
        // private class: C0 | 1; tag 200: DF then base 128 81 48; length 200: 81 C8
        assertEquals("C101AADF814881C8", ByteUtils.toHexString(Arrays.copyOf(encoded, 8)));
        // 208 = 3 bytes for the first entry (tag, length, one data byte), plus 3 tag bytes, 2
        // length bytes and 200 data bytes for the second.
        assertEquals(208, encoded.length);

        List<TlvEntry> decoded = new BerCodec().decode(encoded);
        assertEquals(2, decoded.size());
        assertEquals(1L, decoded.get(0).getId());
        assertArrayEquals(hex("AA"), decoded.get(0).getData());
        assertEquals(200L, decoded.get(1).getId());
        assertEquals(200, decoded.get(1).getLength());
    }

    @Test(expected = IllegalArgumentException.class)
    public void berRejectsALengthBeyondTheData() {
        // The length byte announces 5 data bytes but only one follows, so decode must throw
        // instead of reading past the end.
        new BerCodec().decode(hex("C105AA"));
    }
}
