package com.milelio.ebook.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 检测文本文件编码，返回 Java 字符集名称。
 */
public class EncodingDetect {

	/** Bytes read from the start of the file to decide the charset. */
	private static final int SAMPLE_SIZE = 64 * 1024;

	/**
	 * A byte-order mark decides first; otherwise text that is valid UTF-8 is "UTF-8", and anything
	 * else is taken as "GBK".
	 */
	public static String getJavaEncode(String filePath) {
		byte[] buf = new byte[SAMPLE_SIZE];
		int len = 0;
		InputStream in = null;
		try {
			in = new FileInputStream(filePath);
			int n;
			while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) {
				len += n;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		if (len >= 3 && (buf[0] & 0xFF) == 0xEF && (buf[1] & 0xFF) == 0xBB && (buf[2] & 0xFF) == 0xBF)
			return "UTF-8";
		if (len >= 2 && (buf[0] & 0xFF) == 0xFF && (buf[1] & 0xFF) == 0xFE)
			return "UTF-16LE";
		if (len >= 2 && (buf[0] & 0xFF) == 0xFE && (buf[1] & 0xFF) == 0xFF)
			return "UTF-16BE";
		return isUtf8(buf, len, len == buf.length) ? "UTF-8" : "GBK";
	}

	/**
	 * @param cut
	 *            true when the sample stops before the end of the file, so a sequence broken off
	 *            at the end still counts as valid
	 */
	private static boolean isUtf8(byte[] buf, int len, boolean cut) {
		int i = 0;
		while (i < len) {
			int b = buf[i] & 0xFF;
			int follow;
			if (b < 0x80) {
				i++;
				continue;
			} else if (b >= 0xC2 && b <= 0xDF) {
				follow = 1;
			} else if (b >= 0xE0 && b <= 0xEF) {
				follow = 2;
			} else if (b >= 0xF0 && b <= 0xF4) {
				follow = 3;
			} else {
				return false;
			}
			for (int k = 1; k <= follow; k++) {
				if (i + k >= len)
					return cut;
				if ((buf[i + k] & 0xC0) != 0x80)
					return false;
			}
			i += follow + 1;
		}
		return true;
	}
}
