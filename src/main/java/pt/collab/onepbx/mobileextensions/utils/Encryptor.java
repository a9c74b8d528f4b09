/*
 * encrypt and decrypt are inverses for the same seed: encrypt puts a fresh random IV in front of
 * the cipher text and Base64-encodes both, and decrypt splits them again at IV_LENGTH. Both get
 * the AES key from key(), so only the seed decides whether a stored text can be read.
 */
package pt.collab.onepbx.mobileextensions.utils;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with a key made from the seed by SHA-256. The text form is Base64 of a
 * random 16-byte IV followed by the cipher text. Decrypting with another seed throws (or, rarely,
 * gives garbage).
 */
public class Encryptor {

	/**
	 * One AES block, the IV size CBC needs.
	 */
	private static final int IV_LENGTH = 16;

	public static String encrypt(String seed, String clearText) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A new IV on every call, so the same text encrypts differently each time.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key(seed), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(clearText.getBytes("UTF-8"));
		byte[] out = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		// NO_WRAP keeps the text on one line.
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * An empty text (nothing saved yet) gives an empty text.
	 */
	public static String decrypt(String seed, String encrypted) throws Exception {
		// encrypted must not be null, which would throw here.
		if (encrypted.length() == 0) {
			return "";
		}
		byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
		// A text no longer than the IV holds no cipher block.
		if (in.length <= IV_LENGTH) {
			throw new GeneralSecurityException("Not an encrypted text");
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key(seed), new IvParameterSpec(in, 0, IV_LENGTH));
		// Wrong padding, from another seed or a changed text, comes out as an exception from
		// doFinal.
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
	}

	private static SecretKeySpec key(String seed) throws Exception {
		// SHA-256 gives 32 bytes, so the key is always AES-256 whatever the seed's length.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		return new SecretKeySpec(hash, "AES");
	}
}
