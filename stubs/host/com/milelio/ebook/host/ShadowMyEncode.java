/*
 * Stand-in for the native library "encode" behind util.MyEncode, which is not part of the project.
 * Under Robolectric this shadow answers MyEncode's calls with this project's own stand-in values
 * (not the product's): a1 and a2 are DES keys, a4 a digest salt, a6 < a5 the byte bounds, and a7
 * adds 1 to each byte strictly between them, which the readers undo. The bookstore replacement
 * uses the same values.
 */
package com.milelio.ebook.host;

import com.milelio.ebook.util.MyEncode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MyEncode.class)
public class ShadowMyEncode {

	public static final String KEY_SYNC = "lo3al-K1";
	public static final String KEY_BOOK = "lo3al-K2";
	public static final String SALT = "local-stand-in-salt";
	public static final int BYTE_HIGH = 31;
	public static final int BYTE_LOW = 13;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static String a1() {
		return KEY_SYNC;
	}

	@Implementation
	protected static String a2() {
		return KEY_BOOK;
	}

	@Implementation
	protected static String a4() {
		return SALT;
	}

	@Implementation
	protected static int a5() {
		return BYTE_HIGH;
	}

	@Implementation
	protected static int a6() {
		return BYTE_LOW;
	}

	@Implementation
	protected static byte[] a7(byte[] ps) {
		byte[] out = new byte[ps.length];
		for (int i = 0; i < ps.length; i++) {
			out[i] = (byte) (ps[i] > BYTE_LOW && ps[i] < BYTE_HIGH ? ps[i] + 1 : ps[i]);
		}
		return out;
	}
}
