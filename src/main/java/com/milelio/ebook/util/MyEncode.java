/*
 * Loads the native library "encode" when the class is first used and declares native methods that
 * are implemented in that library.
 */
package com.milelio.ebook.util;

public class MyEncode {
    
    static{
    	System.loadLibrary("encode");
    }

    public static native String a1();

    public static native String a2();

    public static native String a3();

    public static native String a4();

    public static native int a5();
    
    public static native int a6();
    
    public static native byte[] a7(byte[] ps);
}
