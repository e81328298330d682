/*
 * Stand-in for the bookstore's file servers (part of the local bookstore replacement): builds the
 * store epub of each book (every text entry DES-encrypted with the book key, full and trial
 * editions) and small solid-colour placeholder PNGs for covers, icons and ad images.
 */
package com.milelio.ebook.host;

import com.milelio.ebook.util.DES;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BookFiles {

	/** 试读版只开放的章节数 */
	public static final int TRIAL_FREE_CHAPTERS = 1;

	private static final long ENTRY_TIME = 1325347200000L;

	private BookFiles() {
	}

	/**
	 * 生成书城 epub：mimetype、META-INF/container.xml、OPF、NCX、各章 xhtml 均为 DES(书籍密钥) 文本，封面为明文 PNG。
	 * chapters 每项为 [标题, 段落...]；试读版 (trial) 后续章节标记 data-free="0"，只保留标题。
	 */
	public static byte[] buildEpub(String id, String name, String author, List<String[]> chapters, boolean trial)
			throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bos);
		// Standard EPUB needs this mimetype entry stored uncompressed and readable as plain text.
		// Here it goes through the default deflate of ZipOutputStream and is DES-encrypted like
		// every other text entry, so a generic EPUB reader will not take the archive as an EPUB.
		putText(zip, "mimetype", "application/epub+zip");
		putText(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
				+ "</rootfiles></container>");

		StringBuilder manifest = new StringBuilder();
		StringBuilder spine = new StringBuilder();
		StringBuilder nav = new StringBuilder();
		for (int i = 0; i < chapters.size(); i++) {
			int chapterId = i + 1;
			String[] ch = chapters.get(i);
			boolean locked = trial && i >= TRIAL_FREE_CHAPTERS;
			String file = chapterId + ".xhtml";
			manifest.append("<item id=\"c").append(chapterId).append("\" href=\"").append(file)
					.append("\" media-type=\"application/xhtml+xml\"/>");
			spine.append("<itemref idref=\"c").append(chapterId).append("\"/>");
			nav.append("<navPoint id=\"n").append(chapterId).append("\" playOrder=\"").append(chapterId)
					.append("\"><navLabel><text>").append(esc(ch[0])).append("</text></navLabel><content src=\"")
					.append(file).append("\" data-chapter=\"").append(chapterId).append("\" data-free=\"")
					.append(locked ? "0" : "1").append("\"/></navPoint>");
			StringBuilder html = new StringBuilder();
			html.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">")
					.append("<head><title>").append(esc(ch[0])).append("</title></head><body><h1>")
					.append(esc(ch[0])).append("</h1>");
			if (!locked) {
				for (int j = 1; j < ch.length; j++) {
					html.append("<p>").append(esc(ch[j])).append("</p>");
				}
			}
			html.append("</body></html>");
			putText(zip, "OEBPS/" + file, html.toString());
		}
		putText(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<package version=\"2.0\" unique-identifier=\"bookid\">"
				+ "<metadata><dc:title>" + esc(name) + "</dc:title><dc:creator>" + esc(author)
				+ "</dc:creator><dc:identifier id=\"bookid\">" + id + "</dc:identifier>"
				+ "<meta name=\"cover\" content=\"cover\"/></metadata>"
				+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ "<item id=\"cover\" href=\"cover.png\" media-type=\"image/png\"/>" + manifest + "</manifest>"
				+ "<spine toc=\"ncx\">" + spine + "</spine></package>");
		putText(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<ncx version=\"2005-1\"><head><meta name=\"dtb:uid\" content=\"" + id + "\"/></head>"
				+ "<docTitle><text>" + esc(name) + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
		ZipEntry cover = new ZipEntry("OEBPS/cover.png");
		cover.setTime(ENTRY_TIME);
		zip.putNextEntry(cover);
		zip.write(png("cover/" + id));
		zip.closeEntry();
		zip.close();
		return bos.toByteArray();
	}

	private static void putText(ZipOutputStream zip, String name, String text) throws Exception {
		ZipEntry e = new ZipEntry(name);
		e.setTime(ENTRY_TIME);
		zip.putNextEntry(e);
		zip.write(DES.encryptDES(text, ShadowMyEncode.KEY_BOOK).getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** 纯色占位 PNG（48x64），颜色由 key 决定 */
	public static byte[] png(String key) {
		int w = 48, h = 64;
		int rgb = (key.hashCode() & 0x7f7f7f) | 0x404040;
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < h; y++) {
				raw.write(0);
				for (int x = 0; x < w; x++) {
					raw.write((rgb >> 16) & 0xff);
					raw.write((rgb >> 8) & 0xff);
					raw.write(rgb & 0xff);
				}
			}
			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			DeflaterOutputStream dos = new DeflaterOutputStream(idat, new Deflater(9));
			dos.write(raw.toByteArray());
			dos.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			writeInt(ihdr, w);
			writeInt(ihdr, h);
			ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", idat.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		writeInt(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write((v >>> 24) & 0xff);
		out.write((v >>> 16) & 0xff);
		out.write((v >>> 8) & 0xff);
		out.write(v & 0xff);
	}
}
