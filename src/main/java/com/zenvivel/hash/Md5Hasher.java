/*
 * Turns a string into a lowercase hexadecimal MD5 digest: hash encodes the text, digest runs
 * MessageDigest over the bytes, and toHex writes each byte as two hex digits.
 */
package com.zenvivel.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {

	public static String hash(String input) {
		// getBytes uses the platform default charset, so the digest of non-ASCII text depends on
		// it.
		return digest("MD5", input.getBytes());
	}

	private static String digest(String algorithm, byte[] bytes) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			digest.reset();
			digest.update(bytes);
			return toHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
		}
		return String.valueOf(bytes.hashCode());
	}

	public static String toHex(byte[] buf) {
		StringBuffer strbuf = new StringBuffer();
		for (int i = 0; i < buf.length; i++) {
			// Masking with 0xff turns a negative byte such as -1 into 255, which prints as ff.
			int value = buf[i] & 0xff;
			// pad single-digit values with a leading zero
			if (value < 16) {
				strbuf.append("0" + Integer.toHexString(value));
			} else if (value >= 16) {
				strbuf.append(Integer.toHexString(value));
			}
		}
		return strbuf.toString();
	}
}
