/*
 * Hashes text with SHA-1 and formats each digest byte as two lowercase hex digits, giving 40
 * characters.
 */
package com.ta.spadacom.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Utility {

	/** The lowercase hex SHA-1 of the text's UTF-8 bytes. */
	public static String getSHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// The mask turns the signed byte into 0..255 so that, for example, -1 prints as ff.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
