package com.ta.spadacom.security;

import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

/**
 * Makes a message key from the sender's id, the receiver's id and the send time (yyMMddHHmmss), so
 * both phones derive the same key for one message.
 */
public class GenerateKey {

	public String getKey(String sender, String receiver, String time) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((sender + "|" + receiver + "|" + time).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The AES key for a key string made by getKey. */
	static SecretKeySpec aesKey(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
