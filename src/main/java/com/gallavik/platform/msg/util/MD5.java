package com.gallavik.platform.msg.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a string's UTF-8 bytes as 32 lowercase hex characters.
 */
public class MD5 {

	public static String GetMD5Code(String strObj) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(strObj.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
