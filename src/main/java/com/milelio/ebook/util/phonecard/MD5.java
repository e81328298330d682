/*
 * Hashes the string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lowercase hex
 * characters.
 */
package com.milelio.ebook.util.phonecard;

import java.security.MessageDigest;

/**
 * 充值请求的签名：字符串 UTF-8 字节的 MD5，32 位小写十六进制
 * 
 */
public class MD5 {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String encode(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// The mask after the shift drops the sign bits a negative byte carries, so each
				// nibble indexes HEX in 0 to 15.
				sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure ends here with an empty string instead of an exception.
		return "";
	}
}
