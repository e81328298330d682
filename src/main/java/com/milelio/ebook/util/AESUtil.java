/*
 * Writes byte data to a file through Base64.encode2 from the same package, and reads such a file
 * back through Base64.decode2. The key arguments are never read. DecryptFile loads the whole file
 * into memory with readbyte before it decodes. Both entry points print any Exception or Error and
 * rethrow it as a plain Exception that carries only the message.
 */
package com.milelio.ebook.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * @Description: 文件加解密工具类，当前实现只做Base64转换，密码参数未使用
 */

public class AESUtil {
    /**
     * 加密文件的方法
     *
     * @param key      密码（未使用）
     * @param fileData 要加密的文件数据
     * @param destPath 加密后存放文件的路径
     * @throws Exception
     */
    public static void EncryptFile(String key, byte[] fileData, String destPath) throws Exception {
        try {
            // 对明文进行base64
            Base64.encode2(fileData, destPath);
            // An Error thrown here, such as running out of memory, is caught by the second handler
            // and reaches the caller as a checked Exception.
            System.gc();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        } catch (Error e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 文件解密的方法 注意：这里传入解密文件全路径
     *
     * @param key    密码（未使用）
     * @param fileIn 要解密的文件
     * @throws Exception
     */

    public static byte[] DecryptFile(String key, File fileIn) throws Exception {
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(fileIn);
            // The whole file is buffered first, so decode2 receives one contiguous array.
            byte[] encrypted1 = readbyte(inStream);          //先读出来
            // base64解密
            byte[] encrypted = Base64.decode2(encrypted1);
            inStream.close();
            System.gc();
            return encrypted;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        } catch (Error e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Reads until read returns 0 or -1 and appends each chunk by its actual length. For example, a
     * 500,000-byte stream read as 409,600 and then 90,400 bytes yields one 500,000-byte array. An
     * empty stream yields a zero-length array, and an I/O failure becomes a RuntimeException.
     */
    protected static byte[] readbyte(InputStream ins) {
        byte[] TotalByte = new byte[0];
        byte[] TempBytePtr;
        try {
            int Start_Point = 0;
            int tempL = 4096 * 100;
            byte[] buffer = new byte[tempL];
            int l;
            while ((l = ins.read(buffer)) > 0) {
                // Appending a full read directly from buffer works because the bytes are copied
                // into TotalByte before the next read overwrites buffer.
                if (l == tempL)
                    TempBytePtr = buffer;
                else {
                    TempBytePtr = new byte[l];
                    for (int i = 0; i < l; i++)
                        TempBytePtr[i] = buffer[i];
                }

                byte[] OldTempBytePtr = TotalByte;
                TotalByte = new byte[TotalByte.length + TempBytePtr.length];
                for (int i = 0; i < OldTempBytePtr.length; i++) {
                    TotalByte[i] = OldTempBytePtr[i];
                }
                int Temp = OldTempBytePtr.length;
                for (int i = 0; i < TempBytePtr.length; i++) {
                    TotalByte[Temp] = TempBytePtr[i];
                    Temp++;
                }
                Start_Point += TempBytePtr.length;
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return TotalByte;
    }
}
