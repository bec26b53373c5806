/*
 * Reads Base64 text made by Encripted.encrypt, whose first 16 bytes are the IV and the rest the
 * AES-CBC cipher text.
 */
package com.ta.spadacom.security;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/** Reverses Encripted.encrypt under the same key string. */
public class Decripted {

	public static String decrypt(String cipherText, String key) {
		try {
			byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, GenerateKey.aesKey(key), new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
		} catch (Exception e) {
			// Bad Base64, input under 16 bytes or a failed padding check all surface as
			// IllegalArgumentException.
			throw new IllegalArgumentException("Cannot decrypt with this key", e);
		}
	}
}
