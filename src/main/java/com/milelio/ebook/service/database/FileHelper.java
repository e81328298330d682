/*
 * Static file helpers for downloads, image caches and book files. Whole-file reads go through
 * readBytes, which loads the entire file into memory and returns null on any I/O error. Whole-file
 * writes go through write, which overwrites the target and deletes it if writing fails. The
 * methods that write to external storage throw SDUnavailableException or SDNotEnouchSpaceException
 * for the caller to report, while the cache and copy helpers ignore failures. Missing parent
 * directories are created before writing to a new path.
 */
package com.milelio.ebook.service.database;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import android.os.Environment;

import com.milelio.ebook.logic.SDNotEnouchSpaceException;
import com.milelio.ebook.logic.SDUnavailableException;

/**
 * 文件操作工具
 */
public class FileHelper {

	/**
	 * SD卡是否可用
	 */
	public static boolean isExistSD() {
		// Only the fully mounted state counts, so storage mounted read-only is reported as
		// unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isFileExist(File file) {
		return file != null && file.exists();
	}

	/**
	 * 本地文件大小，不存在时为0
	 */
	public static long getLocalFileSize(String path) {
		if (path == null) {
			return 0;
		}
		File file = new File(path);
		return file.exists() ? file.length() : 0;
	}

	/**
	 * 创建下载文件（含上级目录），已有文件保留以便断点续传
	 */
	public static File createDownloadFile(String path) {
		File file = new File(path);
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			// An existing file keeps its bytes, so getLocalFileSize on the same path gives the
			// offset to resume from.
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * 读取整个文本文件，失败返回null
	 */
	public static String readFile(String path) {
		byte[] data = readBytes(path);
		// Bytes are decoded with the platform default charset, which is UTF-8 on Android.
		return data == null ? null : new String(data);
	}

	/**
	 * 追加写入下载文件，返回写入字节数，失败返回-1
	 */
	public static int writeFile(RandomAccessFile file, byte[] data) throws SDUnavailableException, SDNotEnouchSpaceException {
		if (!isExistSD()) {
			throw new SDUnavailableException("sd_Unavailable");
		}
		if (file == null || data == null) {
			return -1;
		}
		// Free space is checked against this chunk only. For example, an 8192-byte chunk with 4000
		// bytes free throws, and nothing is written.
		if (Environment.getExternalStorageDirectory().getUsableSpace() < data.length) {
			throw new SDNotEnouchSpaceException("sd_NotEnoughSpace");
		}
		try {
			// Seeking to the length makes each call append, whatever the file pointer was before.
			file.seek(file.length());
			file.write(data);
			return data.length;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * 写入文件（覆盖）
	 */
	public static void writeFile(byte[] data, String path) throws SDUnavailableException, SDNotEnouchSpaceException {
		File file = new File(path);
		File parent = file.getParentFile();
		// The storage checks apply only to paths under external storage, and paths elsewhere skip
		// them. A failed write still throws SDUnavailableException for any path.
		if (path.startsWith(Environment.getExternalStorageDirectory().getPath())) {
			if (!isExistSD()) {
				throw new SDUnavailableException("sd_Unavailable");
			}
			if (Environment.getExternalStorageDirectory().getUsableSpace() < data.length) {
				throw new SDNotEnouchSpaceException("sd_NotEnoughSpace");
			}
		}
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		if (!write(data, file)) {
			throw new SDUnavailableException("sd_Unavailable");
		}
	}

	/**
	 * 写入图片缓存，失败时忽略
	 */
	public static void writeImageCache(byte[] data, String path) {
		if (data == null || path == null) {
			return;
		}
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		write(data, file);
	}

	/**
	 * The whole source is held in memory. If the source is missing or unreadable, nothing happens,
	 * and an existing target is overwritten.
	 */
	public static void CopyFile(String from, String to) {
		byte[] data = readBytes(from);
		if (data == null) {
			return;
		}
		File file = new File(to);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		write(data, file);
	}

	/**
	 * 删除文件；为目录时删除其下所有内容（保留目录）
	 */
	public static void delAllFile(String path) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					// Subdirectories are emptied first because File.delete cannot remove a
					// non-empty directory. The top directory passed in is emptied but kept.
					if (child.isDirectory()) {
						delAllFile(child.getPath());
					}
					child.delete();
				}
			}
		} else {
			file.delete();
		}
	}

	public static void deleteDownloadFile(String path) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 读取文件片段[start, end)
	 */
	public static byte[] getFragmentString(String path, int start, int end) {
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(path, "r");
			// For example, start 100 and end 150 reads 50 bytes from offset 100. If end is past
			// the file's end, readFully throws EOFException and the method returns null.
			byte[] data = new byte[end - start];
			file.seek(start);
			file.readFully(data);
			return data;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static byte[] readBytes(String path) {
		if (path == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buff = new byte[8192];
			int len;
			while ((len = in.read(buff)) != -1) {
				out.write(buff, 0, len);
			}
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static boolean write(byte[] data, File file) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// FileOutputStream has already truncated the file on open, so a failed write leaves no
			// partial copy behind, and the old content is gone too.
			file.delete();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
