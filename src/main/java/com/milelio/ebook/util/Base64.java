package com.milelio.ebook.util;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base64 转换，供 AESUtil 读写文件使用
 * 
 */
public class Base64 {

	/**
	 * 把数据转成 Base64 文本写入 destPath，已有文件被覆盖
	 */
	public static void encode2(byte[] data, String destPath) throws IOException {
		byte[] encoded = android.util.Base64.encode(data, android.util.Base64.DEFAULT);
		FileOutputStream out = new FileOutputStream(destPath);
		try {
			out.write(encoded);
		} finally {
			out.close();
		}
	}

	/**
	 * 还原 encode2 写出的 Base64 文本，换行被忽略
	 */
	public static byte[] decode2(byte[] data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
