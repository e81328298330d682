/*
 * Lays out a plain text book held in the byte buffer m_mbBuf as pages of PageFactoryNode lines,
 * and finds search hits by byte comparison. Paging forward takes whole paragraphs ending at byte
 * 0x0a from m_mbBufEnd and gives back the bytes of a paragraph cut at the page bottom. Paging back
 * walks paragraphs backward from m_mbBufBegin only to find the new start, which a following
 * forward layout turns into lines. Search runs as two passes: searchPosition gathers byte offsets
 * into searchPostions and publishes its progress, and doSearchByPosition decodes one paragraph at
 * a time once its offsets are known.
 */
package com.milelio.ebook.ui.bookview;

import android.content.Context;

import com.milelio.ebook.logic.book.BookSearchLogic;
import com.milelio.ebook.logic.model.PageFactoryNode;
import com.milelio.ebook.ui.activity.BookActivity;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * 手机和SDcard中的txt书籍。文件按m_strCharsetName直接分页：没有0x07段落参数、0x08图片标记和字节变换，
 * 段落以0x0a结束。每行的段落标识为 "0":段落起始字节，选中和划线以此区分段落。
 */
public class LocalBookPageFactoryForTXT extends BookPageFactory {
	/** txt的段落标识都用这个htmlName，tagPCount为段落起始字节 */
	private static final String TXT_HTML_NAME = "0";
	/** 搜索线程已查到的位置，解析线程只解析此前的段落 */
	private volatile int searchedPosition = 0;

	public LocalBookPageFactoryForTXT(int w, int h) {
		super(w, h);
	}

	/**
	 * txt选中时不处理首行缩进，章节和批注页签也据此隐藏
	 */
	@Override
	public void initSelectDraw(Context context) {
		// The context is cast to BookActivity, so it must be one; the SelectDraw is created once
		// and reused on later calls.
		this.context = (BookActivity) context;
		if (selectDraw == null) {
			selectDraw = new SelectDraw(true);
		}
	}

	/**
	 * 文件开头的UTF-8 BOM不显示
	 */
	private int getBomLength() {
		// Example: a file starting EF BB BF gives 3, so layout starts at byte 3 and the mark never
		// becomes text; a shorter or different start gives 0.
		if (m_mbBufLen >= 3 && m_mbBuf.get(0) == (byte) 0xEF && m_mbBuf.get(1) == (byte) 0xBB
				&& m_mbBuf.get(2) == (byte) 0xBF) {
			return 3;
		}
		return 0;
	}

	/**
	 * pos所在段落的起始字节(上一个0x0a之后，或0)
	 */
	private int findParagraphStart(int pos) {
		// Scans back from the byte before pos, e.g. with 0x0a at byte 9, both
		// findParagraphStart(10) and findParagraphStart(15) give 10; with no 0x0a before pos the
		// result is 0.
		int i = pos - 1;
		while (i >= 0 && m_mbBuf.get(i) != 0x0a) {
			i--;
		}
		return i + 1;
	}

	private String readString(int from, int to) throws UnsupportedEncodingException {
		// Copies bytes from inclusive to exclusive and decodes them with the book's charset; equal
		// bounds give an empty string.
		byte[] buf = new byte[to - from];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = m_mbBuf.get(from + i);
		}
		return new String(buf, m_strCharsetName);
	}

	/**
	 * 段落首行留出两个全角空格(绘制时补上)，除非本身已以全角空格开头
	 */
	private int breakLine(String strParagraph, int pSize) {
		// The size is set first because breakText and measureText both use the paint's current
		// text size.
		mPaint.setTextSize(m_fontSize + fontChangeSize);
		// Only a paragraph's first line (pSize 0) is narrowed, and only when isNewBook is 1, by
		// the measured width of two full-width spaces.
		if (pSize == 0 && isNewBook == 1 && !strParagraph.startsWith("\u3000")) {
			return mPaint.breakText(strParagraph, true, mVisibleWidth - mPaint.measureText("\u3000\u3000"), null);
		}
		return mPaint.breakText(strParagraph, true, mVisibleWidth, null);
	}

	/**
	 * 从m_mbBufEnd向后排满一页，m_mbBufEnd停在已显示内容之后，未显示的字节退回
	 */
	private Vector<PageFactoryNode> layoutForward() {
		Vector<PageFactoryNode> lines = new Vector<PageFactoryNode>();
		// Layout never starts inside the byte order mark: a begin of 0 becomes 3 when the file has
		// one.
		int bomLength = getBomLength();
		if (m_mbBufEnd < bomLength) {
			m_mbBufEnd = bomLength;
		}
		try {
			// 本页从段落中间开始时，接着上一页的字数
			int paraStart = findParagraphStart(m_mbBufEnd);
			if (paraStart < bomLength) {
				paraStart = bomLength;
			}
			// pSize counts characters of this paragraph already shown on earlier pages, e.g. 40
			// bytes of two-byte characters give 20, which keeps the first-line indent off and
			// gives the lines their character offset.
			int pSize = readString(paraStart, m_mbBufEnd).length();
			// Adds paragraphs while at least one more line of the largest height fits and bytes
			// remain.
			while (getLeftLineSpace(lines) >= maxLineHeight && m_mbBufEnd < m_mbBufLen) {
				byte[] paraBuf = readParagraphNext(m_mbBufEnd);
				int start = m_mbBufEnd;
				// The end moves past the whole paragraph first; whatever does not fit is
				// subtracted again after the line loop.
				m_mbBufEnd += paraBuf.length;
				String strParagraph = new String(paraBuf, m_strCharsetName);
				String strReturn = "";
				if (strParagraph.indexOf("\r\n") != -1) {
					strReturn = "\r\n";
					strParagraph = strParagraph.replaceAll("\r\n", "");
				} else if (strParagraph.indexOf("\n") != -1) {
					strReturn = "\n";
					strParagraph = strParagraph.replaceAll("\n", "");
				}
				while (strParagraph.length() > 0) {
					int nSize = breakLine(strParagraph, pSize);
					String content = strParagraph.substring(0, nSize);
					// Byte offsets come from re-encoding the shown substring, so start and end
					// stay aligned with the buffer in multi-byte charsets.
					int end = start + content.getBytes(m_strCharsetName).length;
					// Every line carries its paragraph start and the character offset pSize, which
					// is how selection and underline tie lines to a paragraph.
					lines.add(new PageFactoryNode(0, content, TXT_HTML_NAME, paraStart, pSize, start, end, null, null));
					start = end;
					pSize += nSize;
					strParagraph = strParagraph.substring(nSize);
					int nextLineHeight = mLineHeight;
					// After a paragraph's last line the next line also needs the paragraph
					// spacing, so the fit check uses the larger height.
					if (strParagraph.length() == 0) {
						nextLineHeight += paragraphSpace;
					}
					if (getLeftLineSpace(lines) < nextLineHeight) {
						break;
					}
				}
				if (strParagraph.length() != 0) {
					// 页尾截断了本段，剩余部分留给下一页
					m_mbBufEnd -= (strParagraph + strReturn).getBytes(m_strCharsetName).length;
					break;
				}
				// A paragraph that fit whole makes the next one start at its terminator's end with
				// a fresh character count.
				paraStart = m_mbBufEnd;
				pSize = 0;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return lines;
	}

	@Override
	protected Vector<PageFactoryNode> pageDown() throws OutOfMemoryError {
		// The next page begins where the last ended; m_mbBufEnd then advances inside
		// layoutForward.
		m_mbBufBegin = m_mbBufEnd;
		return layoutForward();
	}

	/**
	 * 由m_mbBufBegin向前排出一页，只求出新的m_mbBufBegin；页面由随后的pageDown排出
	 */
	@Override
	protected void pageUp() throws OutOfMemoryError {
		if (m_mbBufBegin < 0) {
			m_mbBufBegin = 0;
		}
		Vector<PageFactoryNode> lines = new Vector<PageFactoryNode>();
		try {
			// Lays out whole paragraphs backward until the page is at least full or the file start
			// is reached; these lines serve only to measure height.
			while (getLeftLineSpace(lines) >= maxLineHeight && m_mbBufBegin > 0) {
				byte[] paraBuf = readParagraphPre(m_mbBufBegin);
				m_mbBufBegin -= paraBuf.length;
				String strParagraph = new String(paraBuf, m_strCharsetName);
				strParagraph = strParagraph.replaceAll("\r\n", "");
				strParagraph = strParagraph.replaceAll("\n", "");
				Vector<PageFactoryNode> paraLines = new Vector<PageFactoryNode>();
				int pSize = 0;
				int start = m_mbBufBegin;
				while (strParagraph.length() > 0) {
					int nSize = breakLine(strParagraph, pSize);
					String content = strParagraph.substring(0, nSize);
					int end = start + content.getBytes(m_strCharsetName).length;
					paraLines.add(new PageFactoryNode(0, content, TXT_HTML_NAME, m_mbBufBegin, pSize, start, end, null, null));
					start = end;
					pSize += nSize;
					strParagraph = strParagraph.substring(nSize);
				}
				// Each paragraph's lines go in front, so the collected lines stay in file order.
				lines.addAll(0, paraLines);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// 超出页面时，去掉最前面的行
		boolean trimmed = false;
		// Drops lines from the top until the rest fit, keeping at least one, e.g. if the three
		// earliest lines overflow, the page begins at the fourth line.
		while (getLeftLineSpace(lines) < 0 && lines.size() > 1) {
			lines.remove(0);
			trimmed = true;
		}
		if (trimmed) {
			// This start may fall inside a paragraph; the next forward layout recomputes pSize
			// from the paragraph start.
			m_mbBufBegin = lines.get(0).start;
		}
		isPreFirstPage();
		// Collapsing the end onto the begin makes the following pageDown lay out the page from the
		// computed begin.
		m_mbBufEnd = m_mbBufBegin;
		isPageDown = false;
		isPageUp = true;
	}

	/**
	 * 跳转位置先移到下一段开头；其后没有换行时退到所在段落开头
	 */
	@Override
	protected Vector<PageFactoryNode> jumpPageDown() {
		if (m_mbBufEnd < 0) {
			m_mbBufEnd = 0;
		}
		// Position 0 is used as is; elsewhere the target moves to the next paragraph start, e.g. a
		// jump to byte 500 inside a paragraph whose 0x0a is at 620 starts at 621.
		if (m_mbBufEnd > 0) {
			int i = m_mbBufEnd;
			while (i < m_mbBufLen && m_mbBuf.get(i) != 0x0a) {
				i++;
			}
			// When the 0x0a found is the last byte or none is found, starting after it would leave
			// nothing to lay out, so the current paragraph's start is used instead.
			if (i < m_mbBufLen - 1) {
				m_mbBufEnd = i + 1;
			} else {
				m_mbBufEnd = findParagraphStart(m_mbBufEnd);
			}
		}
		m_mbBufBegin = m_mbBufEnd;
		return layoutForward();
	}

	@Override
	public void reLoadPage() throws UnsupportedEncodingException, OutOfMemoryError {
		isReload = true;
		m_lines.clear();
		bitmapBeans.clear();
		nextPageBitmapBean = null;
		// Clearing cached lines and bitmaps and resetting the end to the begin re-lays out the
		// same page from its first byte.
		m_mbBufEnd = m_mbBufBegin;
		m_lines = layoutForward();
		// Layout left the paint at the body text size via breakLine, so it is set back to the
		// book-name size afterward.
		mPaint.setTextSize(bookNameTextSize);
	}

	/**
	 * 按字节查出关键字的全部位置，查到第一个时开始解析
	 */
	@Override
	public void searchPosition(String keyWords) throws UnsupportedEncodingException {
		// Flags are reset before scanning; setting searchPositionEnd elsewhere stops this loop at
		// its next step.
		BookSearchLogic.getInstance().searchPositionEnd = false;
		BookSearchLogic.getInstance().isThreadStoped = false;
		searchPostions.clear();
		searchedPosition = 0;
		byte[] keyBuf = keyWords.getBytes(m_strCharsetName);
		boolean getOnePosition = false;
		// Compares bytes at every offset; after a hit the index skips past the keyword so matches
		// never overlap, e.g. "aa" in "aaaa" gives offsets 0 and 2.
		for (int i = 0; i + keyBuf.length <= m_mbBufLen && m_mbBuf != null; i++) {
			if (BookSearchLogic.getInstance().searchPositionEnd) {
				return;
			}
			int k = 0;
			while (k < keyBuf.length && m_mbBuf.get(i + k) == keyBuf[k]) {
				k++;
			}
			if (k == keyBuf.length) {
				searchPostions.add(i);
				if (!getOnePosition) {
					getOnePosition = true;
					// Parsing starts once, on the first hit, while this scan goes on;
					// doSearchByPosition waits on searchedPosition for paragraphs not yet fully
					// scanned.
					BookSearchLogic.getInstance().doParse(keyWords);
				}
				i += keyBuf.length - 1;
			}
			// Published after each offset so the parsing side can tell how far the scan has
			// reached.
			searchedPosition = i;
		}
		// Set to the buffer length so every paragraph counts as scanned before the end is
		// signalled.
		searchedPosition = m_mbBufLen;
		BookSearchLogic.getInstance().searchPositionEnd();
	}

	/**
	 * 每次解析队首位置所在的段落(上一个0x0a之后到下一个0x0a)
	 */
	@Override
	public void doSearchByPosition(String keyWords) throws UnsupportedEncodingException {
		if (searchPostions.size() > 0 && m_mbBuf != null) {
			int startPosition = searchPostions.get(0);
			int pragraphStart = findParagraphStart(startPosition);
			int i = startPosition;
			// i ends one past the paragraph's 0x0a, or at the buffer end, so readString covers the
			// whole paragraph with its terminator.
			while (i < m_mbBufLen) {
				if (m_mbBuf.get(i++) == 0x0a) {
					break;
				}
			}
			// 本段的位置还没有全部查出时稍后再解析
			if (searchedPosition < i && !BookSearchLogic.getInstance().searchPositionEnd) {
				return;
			}
			if (BookSearchLogic.getInstance().isThreadStoped) {
				return;
			}
			String strParagraph = readString(pragraphStart, i);
			getKeywordsInParagraphByPosition(strParagraph, keyWords, pragraphStart, true);
			// 本段解析完后，去掉文字中对不上的字节位置(多字节编码中跨字的匹配)
			if (!BookSearchLogic.getInstance().isThreadStoped) {
				// All queued offsets inside this paragraph are dropped together, so a paragraph
				// with several hits is parsed once; when the thread was stopped the queue is kept.
				while (searchPostions.size() > 0 && searchPostions.get(0) < i) {
					searchPostions.remove(0);
				}
			}
		} else if (searchPostions.size() <= 0 && BookSearchLogic.getInstance().searchPositionEnd) {
			BookSearchLogic.getInstance().finishParseSearch();
		}
	}
}
