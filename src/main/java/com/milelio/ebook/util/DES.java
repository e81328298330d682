/*
 * Encrypts and decrypts UTF-8 text with DES/CBC/PKCS5Padding and carries the ciphertext as Base64
 * text. Each public method gets its cipher from getCipher, and the two decrypting methods share
 * decrypt, so encryption and decryption only match when both sides pass the same key string.
 */
package com.milelio.ebook.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES加解密：DES/CBC/PKCS5Padding，密钥与向量均取密钥的UTF-8字节，密文为不换行的Base64
 */
public class DES {

	private static Cipher getCipher(int mode, String key) throws Exception {
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		// DESKeySpec reads only the first 8 key bytes, and the same 8 bytes become the IV, so keys
		// that differ only after byte 8 give the same cipher; a key shorter than 8 UTF-8 bytes
		// throws here.
		cipher.init(mode, factory.generateSecret(new DESKeySpec(keyBytes)),
				new IvParameterSpec(keyBytes, 0, 8));
		return cipher;
	}

	/**
	 * 加密文本，返回Base64
	 */
	public static String encryptDES(String encryptString, String encryptKey) throws Exception {
		byte[] data = getCipher(Cipher.ENCRYPT_MODE, encryptKey).doFinal(
				encryptString.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * 解密Base64文本
	 */
	public static String decryptDES(String decryptString, String decryptKey) throws Exception {
		return new String(decrypt(decryptString, decryptKey), StandardCharsets.UTF_8);
	}

	/**
	 * 解密Base64文本，以输入流返回
	 */
	public static InputStream decryptDESToInputStream(String decryptString, String decryptKey) throws Exception {
		return new ByteArrayInputStream(decrypt(decryptString, decryptKey));
	}

	private static byte[] decrypt(String decryptString, String decryptKey) throws Exception {
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
		// wrapped Base64 decodes as well as the unwrapped output of encryptDES.
		byte[] data = Base64.getMimeDecoder().decode(decryptString);
		// A wrong key or cut-off data fails here with a padding or block-size exception, which
		// reaches the caller.
		return getCipher(Cipher.DECRYPT_MODE, decryptKey).doFinal(data);
	}
}
