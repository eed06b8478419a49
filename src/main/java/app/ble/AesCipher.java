/*
 * Runs AES encryption or decryption through the javax.crypto Cipher API in a mode and padding
 * chosen by the caller. encrypt and decrypt build the same transformation string from the
 * CipherAlgorithm, CipherMode and CipherPadding enum names. They pass an IV in every mode except
 * ECB, and they process the whole input in one doFinal call. Any checked security failure is
 * logged and rethrown as an unchecked IllegalStateException, so callers never handle
 * GeneralSecurityException. encryptNoPadding fixes the padding to NoPadding, and getDefaultKey
 * hands out one shared sixteen-byte key.
 */
package app.ble;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption and decryption helpers.
 */
public class AesCipher {

	/**
	 * Available cipher modes, including:
	 * <ul>
	 * <li>{@link CipherMode#NONE}</li>
	 * <li>{@link CipherMode#CBC}</li>
	 * <li>{@link CipherMode#CFB}</li>
	 * <li>{@link CipherMode#CTR}</li>
	 * <li>{@link CipherMode#CTS}</li>
	 * <li>{@link CipherMode#ECB}</li>
	 * <li>{@link CipherMode#OFB}</li>
	 * <li>{@link CipherMode#PCBC}</li>
	 * </ul>
	 *
	 */
	public enum CipherMode {
		/**
		 * The None cipher mode
		 */
		NONE,

		/**
		 * Cipher Block Chaining
		 */
		CBC,

		/**
		 * Cipher Feed Back
		 */
		CFB,

		/**
		 * Counter
		 */
		CTR,

		/**
		 * Ciphertext Stealing
		 */
		CTS,

		/**
		 * Electronic Codebook
		 */
		ECB,

		/**
		 * Output Feed Back
		 */
		OFB,

		/**
		 * Propagating cipher block chaining
		 */
		PCBC
	}

	/**
	 * Available paddings, including:
	 * <ul>
	 * <li>{@link CipherPadding#NoPadding}</li>
	 * <li>{@link CipherPadding#ISO10126Padding}</li>
	 * <li>{@link CipherPadding#PKCS1Padding}</li>
	 * <li>{@link CipherPadding#PKCS5Padding}</li>
	 * <li>{@link CipherPadding#SSL3Padding}</li>
	 * </ul>
	 *
	 */
	public enum CipherPadding {
		/**
		 * Without padding
		 */
		NoPadding,

		/**
		 * ISO 10126 Padding
		 */
		ISO10126Padding,

		/**
		 * PKCS # 1 Padding
		 */
		PKCS1Padding,

		/**
		 * PKCS #5 padding
		 */
		PKCS5Padding,

		/**
		 * SSL 3 padding
		 */
		SSL3Padding
	}

	/**
	 * Cipher algorithm names, including:
	 * <ul>
	 * <li>{@link CipherAlgorithm#AES}</li>
	 * <li>{@link CipherAlgorithm#AESWrap}</li>
	 * <li>{@link CipherAlgorithm#ARCFOUR}</li>
	 * <li>{@link CipherAlgorithm#Blowfish}</li>
	 * <li>{@link CipherAlgorithm#CCM}</li>
	 * <li>{@link CipherAlgorithm#DES}</li>
	 * <li>{@link CipherAlgorithm#DESede}</li>
	 * <li>{@link CipherAlgorithm#DESedeWrap}</li>
	 * <li>{@link CipherAlgorithm#ECIES}</li>
	 * <li>{@link CipherAlgorithm#GCM}</li>
	 * <li>{@link CipherAlgorithm#RC2}</li>
	 * <li>{@link CipherAlgorithm#RC4}</li>
	 * <li>{@link CipherAlgorithm#RC5}</li>
	 * <li>{@link CipherAlgorithm#RSA}</li>
	 * </ul>
	 *
	 */
	public enum CipherAlgorithm {
		/**
		 * Only AES is used by the methods of this class. Its enum name, which toString returns
		 * because no override is declared, serves as the SecretKeySpec algorithm and as the first
		 * part of the transformation string.
		 */
		AES, AESWrap, ARCFOUR, Blowfish, CCM, DES, DESede, DESedeWrap, ECIES, GCM, RC2, RC4, RC5, RSA
	}

	/**
	 * Sixteen bytes of 0xff.
	 */
	private static byte[] defaultKey = new byte[] { (byte) 0xff, (byte) 0xff,
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
			(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };

	/**
	 * The logging method for all writing operations
	 *
	 * @return The Logger object for this cipher
	 */
	private static Logger getLogger() {
		// The logger is looked up on each call instead of being cached. It is only reached on the
		// failure paths of encrypt and decrypt.
		return LoggerFactory.getLogger(AesCipher.class);
	}

    /**
     * Decrypts a block of content using AES given the mode and padding.
     *
     * @param data    The data to decrypt.
     * @param key     The secret key to use.
     * @param iv      The initialization vector to use.
     * @param mode    The mode to use
     * @param padding The padding to use
     * @return The bytes describing the decrypted data
     */
	public static byte[] decrypt(byte[] data, byte[] key, byte[] iv,
                                 CipherMode mode, CipherPadding padding) {
		try {
			// The key bytes are used as given. AES accepts 16, 24 or 32 bytes, and any other
			// length makes init fail with an InvalidKeyException, which the catch below turns into
			// an IllegalStateException.
			SecretKeySpec k =
                    new SecretKeySpec(key, AesCipher.CipherAlgorithm.AES.toString());
			// The transformation has the form algorithm/mode/padding; for example, CBC with
			// PKCS5Padding gives "AES/CBC/PKCS5Padding". A combination that no installed provider
			// offers fails here with a GeneralSecurityException.
			Cipher cipher =
                    Cipher
					.getInstance(String.format("%1$s/%2$s/%3$s",
                            AesCipher.CipherAlgorithm.AES,
                            mode.toString(),
                            padding));

			// ECB takes no IV, so null parameters are passed for it. Every other mode wraps iv, so
			// iv must be non-null in those modes, and for CBC it must be sixteen bytes long.
			cipher.init(Cipher.DECRYPT_MODE, k, mode == CipherMode.ECB ? null : new IvParameterSpec(iv));
			// The whole buffer is processed in one step. With NoPadding in ECB or CBC the input
			// length must be a multiple of sixteen. With a padding, the padding bytes are stripped
			// from the plaintext, and a wrong key usually shows up as a BadPaddingException.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			getLogger().logErrorWithCause("Error decrypting AES 128", e);
			// Wrapping the exception keeps the method signature free of checked exceptions and
			// keeps the original exception as the cause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypt a block of content using AES given the mode and padding.
	 *
	 * @param data
	 *            The data to encrypt.
	 * @param key
	 *            The secret key to use.
	 * @param iv
	 *            The initialization vector to use.
	 * @param mode
	 *            The mode to use
	 * @param padding
	 *            The padding to use
	 * @return The bytes describing the encrypted data
	 */
	public static byte[] encrypt(byte[] data, byte[] key, byte[] iv,
                                 CipherMode mode, CipherPadding padding) {
		try {
			// Mirrors decrypt step for step and differs only in ENCRYPT_MODE. Keep both methods in
			// step when changing the transformation or the IV handling.
			SecretKeySpec k = new SecretKeySpec(key, CipherAlgorithm.AES.toString());
			Cipher cipher = Cipher.getInstance(String.format("%1$s/%2$s/%3$s", CipherAlgorithm.AES, mode.toString(), padding));
			cipher.init(Cipher.ENCRYPT_MODE, k, mode == CipherMode.ECB ? null : new IvParameterSpec(iv));
			// With PKCS5Padding the output grows to the next multiple of sixteen: 20 input bytes
			// give 32, and 16 input bytes also give 32 because a full block of padding is added.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			getLogger().logErrorWithCause("Error encrypting AES 128", e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the sixteen 0xff bytes.
	 *
	 * @return The bytes describing the result
	 */
	public static byte[] getDefaultKey() {
		// The shared static array itself is returned, so callers must treat it as read-only. A
		// write to it would change the key that every later caller receives.
		return defaultKey;
	}

	/**
	 * Encrypt a block of content using AES given the mode, without padding.
	 *
	 * @param data
	 *            The data to encrypt.
	 * @param key
	 *            The secret key to use.
	 * @param iv
	 *            The initialization vector to use.
	 * @param mode
	 *            The mode to use
	 * @return The bytes describing the encrypted data
	 */
	public static byte[] encryptNoPadding(byte[] data, byte[] key, byte[] iv,
                                          CipherMode mode) {
		// Without padding, the data length must already suit the mode, for example a multiple of
		// sixteen for ECB or CBC. Otherwise encrypt throws an IllegalStateException.
		return encrypt(data, key, iv, mode, CipherPadding.NoPadding);
	}

}
