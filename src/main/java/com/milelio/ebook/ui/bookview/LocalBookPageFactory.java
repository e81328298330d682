package com.milelio.ebook.ui.bookview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.book.BookSearchLogic;
import com.milelio.ebook.logic.model.PageBitmapBean;
import com.milelio.ebook.logic.model.PageFactoryNode;
import com.milelio.ebook.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * 手机和SDcard方式的BookPageFactory，继承自BookPageFactory
 */
public class LocalBookPageFactory extends BookPageFactory {

	public LocalBookPageFactory(int w, int h) {
		super(w, h);
	}

    @Override
	public void searchPosition(String keyWords)
			throws UnsupportedEncodingException {
		BookSearchLogic.getInstance().searchPositionEnd = false;
		BookSearchLogic.getInstance().isThreadStoped = false;
		searchPostions.clear();
		byte[] keyBuf = keyWords.getBytes(m_strCharsetName);
		int bufCount = 0;
		int keyBufIndex = 0;
		boolean getOnePosition = false;
		for (int i = 0; i < m_mbBufLen && null != m_mbBuf; i++) {
			if (BookSearchLogic.getInstance().searchPositionEnd) {
				return;
			}
			byte b0 = m_mbBuf.get(i);
			if (b0 == 0x0A) {
				int j = i + 1;
				for (; j < m_mbBufLen; j++) {
					if (m_mbBuf.get(j) == 7)
						break;
					if (j < m_mbBufLen - 1)
						continue;
					else
						break;
				}
				i = j;
			} else if (b0 == 0x08) {
				int j = i + 1;
				for (; j < m_mbBufLen; j++) {
					if (m_mbBuf.get(j) == 8)
						break;
					if (j < m_mbBufLen - 1)
						continue;
					else
						break;
				}
				i = j;
			} else {
				if ((b0 == keyBuf[keyBufIndex])) {
					bufCount++;
					keyBufIndex++;
				} else {
					i -= keyBufIndex;
					bufCount = 0;
					keyBufIndex = 0;
				}
				if (bufCount == keyBuf.length) {
					searchPostions.add(i - keyBuf.length + 1);
					if (!getOnePosition) {
						getOnePosition = true;
						BookSearchLogic.getInstance().doParse(keyWords);
					}
					bufCount = 0;
					keyBufIndex = 0;
				}
			}
		}
		BookSearchLogic.getInstance().searchPositionEnd();
	}

    @Override
	public void doSearchByPosition(String keyWords)
			throws UnsupportedEncodingException {
		if (searchPostions.size() > 0 && null != m_mbBuf) {
			int startPosition = searchPostions.get(0);

			int i = startPosition; // 前移
			for (; i > 0; i--) {
				if (m_mbBuf.get(i) == 7) {
					i = i + 1;
					break;
				}
			}
			int pragraphStart = i;
			for (; i < m_mbBufLen; i++) {
				if (m_mbBuf.get(i) == 0x0A) {
					i++;
					break;
				}
			}
			if (BookSearchLogic.getInstance().isThreadStoped) {
				return;
			}
			// 循环到一段结尾,找出段
			int nParaSize = i - pragraphStart;
			byte[] buf = new byte[nParaSize];
			for (int j = nParaSize - 1; j >= 0; j--) {
				buf[j] = m_mbBuf.get(j + pragraphStart);
			}
			if (!BookSearchLogic.getInstance().isThreadStoped) {
				String strParagraph = new String(buf, m_strCharsetName);
				getKeywordsInParagraphByPosition(strParagraph, keyWords,
						pragraphStart, true);
			}
		} else if (searchPostions.size() <= 0
				&& BookSearchLogic.getInstance().searchPositionEnd) {
			BookSearchLogic.getInstance().finishParseSearch();
		}
	}

    @Override
	protected Vector<PageFactoryNode> pageDown() throws OutOfMemoryError {
		prePageBitmapBean = null;
		String strParagraph = "";
		Vector<PageFactoryNode> lines = new Vector<PageFactoryNode>();
		String strReturn = "";
		// 图片相关
		String url = null;
		// 目录相关
		String title = null;
		// 上次翻页是否有图，供本次翻页做参考
		pageDownHasBitmapShowNext = false;
		String comment = null;
		// 默认字体大小
		int m_fontSize = this.m_fontSize;

		if ((isReload == true || isPageDown == true) && null != nextPageBitmapBean) {
			// 本页有待显示的图，先为图留出空行
			for (int i = 0; i < nextPageBitmapBean.lines; i++) {
				lines.add(new PageFactoryNode(1, "",
						params[0] != null ? params[0] : "",
						params[1] != null ? Integer.parseInt(params[1]
								.replace("\u0007", "")) : 0, -1, -1, -1,
						"", null));
			}
			bitmapBeans.add(nextPageBitmapBean);
			nextPageBitmapBeanForReload = nextPageBitmapBean;
			nextPageBitmapBean = null;
			// 标记本页有图
			pageDownHasBitmapShowNext = true;
		} else if (isPageUp == true && needSpaceLinesTop == true) {// 如果退回的上一页是有边留白空行并是第一页那么这一翻页也要加空页
			for (int i = 0; i < spaceLines; i++) {
				lines.add(new PageFactoryNode(1, "",
						params[0] != null ? params[0] : "",
						params[1] != null ? Integer.parseInt(params[1].replace(
								"\u0007", "")) : 0, -1, -1, -1, "", null));
			}
			// 为重新加载保存状态
			needSpaceLinesTopForRelaod = needSpaceLinesTop;
			spaceLinesForRelaod = spaceLines;
			// 加完空页后清除标记
			needSpaceLinesTop = false;
		} else if (isPageUp == true && needSpaceLinesBottom == true) {// 如果有图没加空页的 把空页加上
			int lineNums = bitmapBeans.get(0).lines;
			for (int i = 0; i < lineNums; i++) {
				lines.add(new PageFactoryNode(1, "",
						params[0] != null ? params[0] : "",
						params[1] != null ? Integer.parseInt(params[1].replace(
								"\u0007", "")) : 0, -1, -1, -1, "", null));
			}
		}

		if (pageUpHasBitmapShowNext) {
			// 如果上一页有图 得把上一页最后一个回车符号减掉
			m_mbBufEnd -= (pageUpHasBitmapShowNextLength + 2);
			pageUpHasBitmapShowNext = false;
		}

		m_mbBufBegin = m_mbBufEnd;
		// 在剩余空间能容纳下一绘制行时
		while (getLeftLineSpace(lines) >= maxLineHeight
				&& m_mbBufEnd < m_mbBufLen) {
			// ======回车换行符的问题===
			PageFactoryNode tempFactoryNode = null;

			byte b0;
			boolean hasSpecial = false;
			int specialType = 0;
			int pSize = 0;
			int i = m_mbBufEnd;
			for (; i < m_mbBufLen;) {
				b0 = m_mbBuf.get(i++);
				if (b0 == 0x0A) {
					break;
				} else if (b0 == 8) {
					int j = i;
					String specialString = null;
					for (; j < m_mbBufLen; j++) {
						if (m_mbBuf.get(j) == 8)
							break;
						if (j < m_mbBufLen - 1)
							continue;
						else
							break;
					}
					int length = j - i;
					if (i + length - 1 < m_mbBufLen) {
						try {
							byte[] tempb = new byte[length];
							for (int k = 0; k < length; k++) {
								tempb[k] = m_mbBuf.get(i + k);
							}

							specialString = new String(tempb, m_strCharsetName);

						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						if (null != specialString
								&& specialString.indexOf(FusionCode.SD_PATH) != -1) {
							hasSpecial = true;
							specialType = 1;
							url = specialString;
							i = i + length + 1;
							break;
						} else if (null != specialString
								&& specialString.indexOf("epubtitle:") != -1) {
							hasSpecial = true;
							specialType = 2;
							title = specialString;
							i = i + length + 1;
							break;
						} else {
							break;
						}
					}
				}
			}
			int nParaSize = i - m_mbBufEnd;
			byte[] buf = new byte[nParaSize];
			for (i = 0; i < nParaSize; i++) {
				buf[i] = m_mbBuf.get(m_mbBufEnd + i);
			}
			byte[] paraBuf = buf;
			int start = m_mbBufEnd;
			int end = -1;
			m_mbBufEnd += paraBuf.length;
			try {

				strParagraph = new String(paraBuf, m_strCharsetName);
				if (!hasSpecial) {
					// 正常内容
					int position7 = strParagraph.indexOf("\u0007");
					if (position7 != -1) {
						String paramString = strParagraph.substring(0,
								position7);
						strParagraph = strParagraph.substring(position7 + 1);
						if (paramString.indexOf(":") != -1)
							params = paramString.split(":");
						else
							params = new String[7];
					} else if (!"\n".equals(strParagraph)) {
						String headString = getHeadString();
						int position71 = headString
								.indexOf("\u0007");
						if (position71 != -1) {
							String p = headString.substring(0, position71);
							if (p.indexOf(":") != -1) {
								params = p.split(":");
								pSize = headString.substring(position71 + 1)
										.length();
							} else
								params = new String[7];
						}
					}
				} else {

					if (specialType == 1) {
						strParagraph = strParagraph.replace("\b" + url
								+ "\b", "");
					} else if (specialType == 2) {
						strParagraph = strParagraph.replaceAll("\b", "");
						strParagraph = strParagraph.replaceAll("epubtitle:", "");
					}

				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (strParagraph.indexOf("\r\n") != -1) {
				strReturn = "\r\n";
				strParagraph = strParagraph.replaceAll("\r\n", "");
			} else if (strParagraph.indexOf("\n") != -1) {
				strReturn = "\n";
				strParagraph = strParagraph.replaceAll("\n", "");
			}
			while (strParagraph.length() > 0) {
				int tempFontSize;
				if (params.length > 2
						&& !" ".equals(params[2]) && params[2] != null) {
					// 需要判断是否为px
					if (params[2].endsWith("px")) {
						tempFontSize = (int) (Float.parseFloat(params[2]
								.replace("px", "")) * LogicFace.density);
					} else {
						tempFontSize = (int) (m_fontSize);
					}
				} else {
					tempFontSize = (int) (m_fontSize);
				}
				// 更改配置的字号
				tempFontSize = (int) (tempFontSize + fontChangeSize);
				mPaint.setTextSize(tempFontSize);
				// 将根据初排或续排的pSize值判断是至少两个空格还是一个
				int nSize;
				if (pSize == 0 && isNewBook == 1) {
					if (!strParagraph.startsWith("\u3000")) {
						// 如果不带就留出两个全角空格的宽度
						nSize = mPaint.breakText(strParagraph, true,
								mVisibleWidth - mPaint.measureText("\u3000\u3000"),
								null);
					} else {
						nSize = mPaint.breakText(strParagraph, true,
								mVisibleWidth, null);
					}
				} else {
					nSize = mPaint.breakText(strParagraph, true, mVisibleWidth,
							null);
				}
				String content = strParagraph.substring(0, nSize);
				if (specialType == 2) {
					lines.add(new PageFactoryNode(2,
							content, params[0] != null ? params[0] : "",
							params[1] != null ? Integer.parseInt(params[1]
									.replace("\u0007", "")) : 0, -1, -1, -1,
							"", null));
				} else {
					try {
						end = start + content.getBytes(m_strCharsetName).length;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					tempFactoryNode = new PageFactoryNode(
							0, content,
							params[0] != null ? params[0] : "",
							params[1] != null ? Integer.parseInt(params[1]
									.replace("\u0007", "")) : 0, pSize,
							start, end, comment, params);

					lines.add(tempFactoryNode);
					start = end;
				}
				// 下一行从pSize处开始，所以将变量增大为本行的长度
				pSize += nSize;
				strParagraph = strParagraph.substring(nSize);
				// 剩余行高如果不为下一行的高度时，中断本行的读取，则为翻一页的机制。如果能容纳下一行，则继续追加
				int nextLineHeight = 0;
				if (tempFactoryNode != null
						&& tempFactoryNode.line_height != -1) {
					nextLineHeight = tempFactoryNode.line_height
							+ fontChangeSize;
				} else {
					nextLineHeight = mLineHeight;
				}
				if (strParagraph.length() == 0) {
					nextLineHeight += paragraphSpace;
				}
				if (getLeftLineSpace(lines) < nextLineHeight) {
					break;
				}
			}
			if (strParagraph.length() != 0) {
				try {
					if (specialType == 2) {
						// 删除一行后，要将段落的首行设置为参数
						m_mbBufEnd -= ("\b" + title + "\b")
								.getBytes(m_strCharsetName).length;
						for (int k = lines.size() - 1; k >= 0; k--) {
							if (lines.get(k).type == 2) {
								lines.remove(k);
								lines.add(
										k,
										new PageFactoryNode(
												0,
												"",
												params[0] != null ? params[0]
														: "",
												params[1] != null ? Integer
														.parseInt(params[1]
																.replace(
																		"\u0007",
																		"")) : 0,
												0, -1, -1, "", params));
							}
						}
					} else {
						m_mbBufEnd -= (strParagraph + strReturn)
								.getBytes(m_strCharsetName).length;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				continue;
			}
			// 图片入队
			if (hasSpecial) {
				if (specialType == 1) {
					Bitmap bitmap = null;
					try{
						bitmap = BitmapFactory.decodeFile(url);
					}catch (Error e) {
						e.printStackTrace();
						// 解码失败时尝试回收内存
						System.gc();
					}
					if (bitmap != null) {

						int bitmapW = bitmap.getWidth();
						int bitmapH = bitmap.getHeight();
						if (bitmapW > mVisibleWidth) {
							bitmap = Util.scaleBitmapByW(bitmap, mVisibleWidth);
							bitmapW = bitmap.getWidth();
							bitmapH = bitmap.getHeight();
						}
						int currentLines = lines.size();
						PageBitmapBean pageBitmapBean = new PageBitmapBean();
						pageBitmapBean.bitmap = bitmap;
						pageBitmapBean.x = (int) (marginWidth + (mVisibleWidth - bitmapW) / 2F);
						pageBitmapBean.y = getCurrentLineSpace(lines)
								+ paragraphSpace;
						pageBitmapBean.filePath = url;
						int n = bitmapH / mLineHeight;
						if (bitmapH % mLineHeight > 0) {
							n++;
						}
						pageBitmapBean.lines = n;

						showBitmapPD(lines, url, pageBitmapBean, bitmapW,
								bitmapH, currentLines, n);
					}
				}
			}
		}
		return lines;
	}

    @Override
	protected void pageUp() throws OutOfMemoryError {
		if (m_mbBufBegin < 0) {
			m_mbBufBegin = 0;
		}
		// 段落
		Vector<PageFactoryNode> lines = new Vector<PageFactoryNode>();
		String paramString = "";
		String strParagraph = "";
		// 特殊字符相关
		int specialType = 0;
		// 图片相关
		String url = null;
		// 目录相关
		String title = null;
		// 与下一页配对使用 先置位为false
		pageUpHasBitmapShowNext = false;
		// 翻页到上一页的上一页 若上一页是上一页有图功能产生的空白翻页 那么上上页也要多翻一页
		needSpaceLinesTop = false;
		needSpaceLinesBottom = false;
		spaceLines = 0;
		// 默认字体大小
		int m_fontSize = this.m_fontSize;

		// 照顾上一页退回刚好这一页是有bitmap页 又要显示插图failed
		if (isPageUp && null != prePageBitmapBean) {
			// 有bitmap页 加空行
			for (int j = 0; j < prePageBitmapBean.lines; j++) {
				lines.add(
						0,
						new PageFactoryNode(0, "", "",
								0, -1, -1, -1, "", params));
			}
			// 因为是退回本页，所以本页存在了
			bitmapBeans.add(prePageBitmapBean);
			prePageBitmapBean = null;
			// 标记下
			needSpaceLinesBottom = true;
		}
		// 如果下一页有图 把下一页读的图的字大小设置回去
		if (pageDownHasBitmapShowNext) {
			m_mbBufBegin -= (pageDownHasBitmapShowNextLength + 2);
		}

		while (getLeftLineSpace(lines) >= maxLineHeight && m_mbBufBegin > 0) {
			boolean hasSpecial = false;
			specialType = 0;
			Vector<PageFactoryNode> paraLines = new Vector<PageFactoryNode>();
			// 针对图片在前面的情况，先读到段落再说
			// =======pageup回车换行符的问题=========
			byte b0;
			int pSize = 0;
			int i = m_mbBufBegin - 1;
			for (; i >= 0; i--) {
				b0 = m_mbBuf.get(i);
				if (b0 == 0x0A && i != m_mbBufBegin -1) {
					i++;
					break;
				} else if (b0 == 8) {
					String specialString = null;
					int j = i - 1;
					for (; j >= 0; j--) {
						if (m_mbBuf.get(j) == 8)
							break;
					}
					int length = i - j - 1;
					if (i - length - 1 >= 0) {
						try {
							byte[] tempb = new byte[length];
							for (int k = 0; k < length; k++) {
								tempb[k] = m_mbBuf.get(i - length + k);
							}

							specialString = new String(tempb, m_strCharsetName);

						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						if (null != specialString
								&& specialString.indexOf(FusionCode.SD_PATH) != -1) {
							hasSpecial = true;
							specialType = 1;
							url = specialString;
							i = i - length - 1;
							break;
						} else if (null != specialString
								&& specialString.indexOf("epubtitle:") != -1) {
							hasSpecial = true;
							specialType = 2;
							title = specialString;
							i = i - length - 1;
							break;
						} else {
							i--;
							break;
						}
					}
				}
			}
			if (i < 0) {
				i = 0;
			}
			// 循环到一段结尾
			int nParaSize = m_mbBufBegin - i;
			byte[] buf = new byte[nParaSize];
			for (int j = 0; j < nParaSize; j++) {
				buf[j] = m_mbBuf.get(i + j);
			}
			byte[] paraBuf = buf;
			m_mbBufBegin -= paraBuf.length;// 更新记录
			try {
				strParagraph = new String(paraBuf, m_strCharsetName);
				if (hasSpecial) {

					if (specialType == 1) {
						strParagraph = strParagraph.replace("\b" + url
								+ "\b", "");
					} else if (specialType == 2) {
						strParagraph = strParagraph.replaceAll("\b", "");
						strParagraph = strParagraph.replaceAll("epubtitle:", "");
					}

				} else {
					int position7 = strParagraph.indexOf("\u0007");
					if (position7 != -1) {
						paramString = strParagraph.substring(0, position7);
						strParagraph = strParagraph.substring(position7 + 1);
						if (paramString.indexOf(":") != -1)
							params = paramString.split(":");
						else
							params = new String[7];
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			strParagraph = strParagraph.replaceAll("\r\n", "");
			strParagraph = strParagraph.replaceAll("\n", "");
			// while循环体，代表将一个段落根据情况可以分成n行
			while (strParagraph.length() > 0) {
				// 判断字体大小是否被指定
				int tempFontSize;
				if (params.length > 2
						&& !" ".equals(params[2]) && params[2] != null) {
					// 需要判断是否为px
					if (params[2].endsWith("px")) {
						tempFontSize = (int) (Float.parseFloat(params[2]
								.replace("px", "")) * LogicFace.density);
					} else {
						tempFontSize = (int) (m_fontSize);
					}
				} else {
					tempFontSize = (int) (m_fontSize);
				}
				// 加上更改配置的字号
				tempFontSize = (int) (tempFontSize + fontChangeSize);
				mPaint.setTextSize(tempFontSize);
				// 将根据初排或续排的pSize值判断是至少两个空格还是一个
				int nSize;
				if (pSize == 0 && isNewBook == 1) {
					if (!strParagraph.startsWith("\u3000")) {
						// 如果不带就留出两个全角空格的宽度
						nSize = mPaint.breakText(strParagraph, true,
								mVisibleWidth - mPaint.measureText("\u3000\u3000"),
								null);
					} else {
						nSize = mPaint.breakText(strParagraph, true,
								mVisibleWidth, null);
					}
				} else {
					nSize = mPaint.breakText(strParagraph, true, mVisibleWidth,
							null);
				}
				if (specialType == 2) {
					paraLines.add(new PageFactoryNode(2,
							strParagraph.substring(0, nSize), "", 0, pSize, -1,
							-1, "", null));
				} else {
					paraLines.add(new PageFactoryNode(0,
							strParagraph.substring(0, nSize), "", 0, pSize, -1,
							-1, "", params));
				}

				pSize += nSize;
				strParagraph = strParagraph.substring(nSize);

			}

			lines.addAll(0, paraLines);
			if (hasSpecial) {
				if (specialType == 1) {
					int currentLines = lines.size();
					Bitmap bitmap = null;
					try{
						bitmap = BitmapFactory.decodeFile(url);
					}catch (Error e) {
						e.printStackTrace();
						// 解码失败时尝试回收内存
						System.gc();
					}
					if (bitmap != null) {
						int bitmapW = bitmap.getWidth();
						int bitmapH = bitmap.getHeight();
						if (bitmapW > mVisibleWidth) {
							bitmap = Util.scaleBitmapByW(bitmap, mVisibleWidth);
							bitmapW = bitmap.getWidth();
							bitmapH = bitmap.getHeight();
						}
						PageBitmapBean pageBitmapBean = new PageBitmapBean();
						pageBitmapBean.bitmap = bitmap;
						pageBitmapBean.x = (int) (marginWidth + (mVisibleWidth - bitmapW) / 2F);
						pageBitmapBean.y = marginTop
								+ getLeftLineSpace(lines) - bitmapH;
						pageBitmapBean.y = LogicFace.screenHeight - marginBottom - bitmapH
								- getCurrentLineSpace(lines);
						pageBitmapBean.filePath = url;
						int n = bitmapH / mLineHeight;
						if (bitmapH % mLineHeight > 0) {
							n++;
						}

						pageBitmapBean.lines = n;

						showBitmapPU(lines, url, pageBitmapBean, currentLines,
								bitmapW, bitmapH, n);
					}
				}
			}
		}

		// 超出页面时，将超出的首行减去
		if (specialType != 1) {
			int l = 0;
			while (getLeftLineSpace(lines) < 0 && m_mbBufBegin != 0) {
				try {
					if (specialType == 2) {
						// 退回目录标记并去掉目录行
						m_mbBufBegin += ("\b" + title + "\b")
								.getBytes(m_strCharsetName).length;
						for (int k = lines.size() - 1; k >= 0; k--) {
							if (lines.get(k).type == 2) {
								lines.remove(k);
							}
						}
					} else {
						if (l == 0) {
							m_mbBufBegin += (lines.get(0).content + paramString
									+ "\u0007").getBytes(m_strCharsetName).length;
						} else {
							m_mbBufBegin += lines.get(0).content.getBytes(
									m_strCharsetName).length;
						}
						l++;
						lines.remove(0);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		// 判断是否为前一章的末尾处，是则加入前一章标志
		isPreFirstPage();
		m_mbBufEnd = m_mbBufBegin;
		isPageDown = false;
		isPageUp = true;
		return;
	}

    @Override
	public void reLoadPage() throws UnsupportedEncodingException,
			OutOfMemoryError {
		isReload = true;
		m_lines.clear();
		bitmapBeans.clear();
		nextPageBitmapBean = null;
		m_mbBufEnd = m_mbBufBegin;
		String strParagraph = "";
		Vector<PageFactoryNode> lines = new Vector<PageFactoryNode>();
		String strReturn = "";
		// 图片相关
		String url = null;
		// 目录相关
		String title = null;
		// 上次翻页是否有图，供本次翻页做参考
		pageDownHasBitmapShowNext = false;
		String comment = null;
		// 默认字体大小
		int m_fontSize = this.m_fontSize;

		// 照顾偶尔上一页有bitmap 这一页因为改变字号有插图 一翻页就不显示failed
		if (isPageDown && null != nextPageBitmapBeanForReload) {
			// 把原有保存的bitmap数据再放进去，并为其留出空行
			int bitmapH = nextPageBitmapBeanForReload.bitmap.getHeight();
			int n = bitmapH / mLineHeight;
			if (bitmapH % mLineHeight > 0) {
				n++;
			}
			bitmapBeans.add(nextPageBitmapBeanForReload);
			for (int j = 0; j < n; j++) {
				lines.add(new PageFactoryNode(1, "", "",
						0, 0, -1, -1, "", null));
			}
		} else if (isPageUp == true
				&& needSpaceLinesTopForRelaod == true) {// 因为有上上页加了空白页
														// 所以还得加上
			for (int i = 0; i < spaceLinesForRelaod; i++) {
				lines.add(new PageFactoryNode(1, "", "",
						0, 0, -1, -1, "", null));
			}
		}

		// 在剩余空间能容纳下一绘制行时
		while (getLeftLineSpace(lines) >= maxLineHeight
				&& m_mbBufEnd < m_mbBufLen) {
			PageFactoryNode tempFactoryNode = null;

			byte b0;
			boolean hasSpecial = false;
			int specialType = 0;
			int pSize = 0;
			int i = m_mbBufEnd;
			for (; i < m_mbBufLen;) {
				b0 = m_mbBuf.get(i++);
				if (b0 == 0x0A) {
					break;
				} else if (b0 == 8) {
					int j = i;
					String specialString = null;

					for (; j < m_mbBufLen; j++) {
						if (m_mbBuf.get(j) == 8)
							break;
						if (j < m_mbBufLen - 1)
							continue;
						else
							break;
					}
					int length = j - i;
					if (i + length - 1 < m_mbBufLen) {
						try {
							byte[] tempb = new byte[length];
							for (int k = 0; k < length; k++) {
								tempb[k] = m_mbBuf.get(i + k);
							}

							specialString = new String(tempb, m_strCharsetName);

						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						if (null != specialString
								&& specialString.indexOf(FusionCode.SD_PATH) != -1) {
							hasSpecial = true;
							specialType = 1;
							url = specialString;
							i = i + length + 1;
							break;
						} else if (null != specialString
								&& specialString.indexOf("epubtitle:") != -1) {
							hasSpecial = true;
							specialType = 2;
							title = specialString;
							i = i + length + 1;
							break;
						} else {
							break;
						}

					}
				}
			}
			int nParaSize = i - m_mbBufEnd;
			byte[] buf = new byte[nParaSize];
			for (i = 0; i < nParaSize; i++) {
				buf[i] = m_mbBuf.get(m_mbBufEnd + i);
			}
			byte[] paraBuf = buf;
			int start = m_mbBufEnd;
			int end = -1;
			m_mbBufEnd += paraBuf.length;
			try {
				strParagraph = new String(paraBuf, m_strCharsetName);
				if (!hasSpecial) {
					// 正常内容
					int position7 = strParagraph.indexOf("\u0007");
					if (position7 != -1) {
						String paramString = strParagraph.substring(0,
								position7);
						strParagraph = strParagraph.substring(position7 + 1);
						if (paramString.indexOf(":") != -1)
							params = paramString.split(":");
						else
							params = new String[7];
					} else if (!"\n".equals(strParagraph)) {
						String headString = getHeadString();
						int position71 = headString
								.indexOf("\u0007");
						if (position71 != -1) {
							String p = headString.substring(0, position71);
							if (p.indexOf(":") != -1) {
								params = p.split(":");
								pSize = headString.substring(position71 + 1)
										.length();
							} else
								params = new String[7];
						}
					}
				} else {
					if (specialType == 1) {
						strParagraph = strParagraph.replace("\b" + url
								+ "\b", "");
					} else if (specialType == 2) {
						strParagraph = strParagraph.replaceAll("\b", "");
						strParagraph = strParagraph.replaceAll("epubtitle:", "");
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (strParagraph.indexOf("\r\n") != -1) {
				strReturn = "\r\n";
				strParagraph = strParagraph.replaceAll("\r\n", "");
			} else if (strParagraph.indexOf("\n") != -1) {
				strReturn = "\n";
				strParagraph = strParagraph.replaceAll("\n", "");
			}
			while (strParagraph.length() > 0) {
				int tempFontSize;
				if (params.length > 2
						&& !" ".equals(params[2]) && params[2] != null) {
					// 需要判断是否为px
					if (params[2].endsWith("px")) {
						tempFontSize = (int) (Float.parseFloat(params[2]
								.replace("px", "")) * LogicFace.density);
					} else {
						tempFontSize = (int) (m_fontSize);
					}
				} else {
					tempFontSize = (int) (m_fontSize);
				}

				tempFontSize = (int) (tempFontSize + fontChangeSize);
				mPaint.setTextSize(tempFontSize);

				int nSize;
				if (pSize == 0 && isNewBook == 1) {
					if (!strParagraph.startsWith("\u3000")) {
						nSize = mPaint.breakText(strParagraph, true,
								mVisibleWidth - mPaint.measureText("\u3000\u3000"),
								null);
					} else {
						nSize = mPaint.breakText(strParagraph, true,
								mVisibleWidth, null);
					}
				} else {
					nSize = mPaint.breakText(strParagraph, true, mVisibleWidth,
							null);
				}
				String content = strParagraph.substring(0, nSize);
				if (specialType == 2) {
					lines.add(new PageFactoryNode(2,
							content, params[0] != null ? params[0] : "",
							params[1] != null ? Integer.parseInt(params[1]
									.replace("\u0007", "")) : 0, -1, -1, -1,
							"", null));
				} else {
					try {
						end = start + content.getBytes(m_strCharsetName).length;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					tempFactoryNode = new PageFactoryNode(
							0, content,
							params[0] != null ? params[0] : "",
							params[1] != null ? Integer.parseInt(params[1]
									.replace("\u0007", "")) : 0, pSize,
							start, end, comment, params);

					lines.add(tempFactoryNode);
					start = end;
				}
				// 下一行从pSize处开始，所以将变量增大为本行的长度
				pSize += nSize;
				strParagraph = strParagraph.substring(nSize);
				// 剩余行高如果不为下一行的高度时，中断本行的读取，则为翻一页的机制。如果能容纳下一行，则继续追加
				int nextLineHeight = maxLineHeight;
				if (tempFactoryNode != null) {
					if (tempFactoryNode.line_height == -1) {
						nextLineHeight = maxLineHeight;
					} else {
						nextLineHeight = tempFactoryNode.line_height
								+ fontChangeSize;
					}
				}
				if (getLeftLineSpace(lines) < nextLineHeight) {
					break;
				}
			}
			if (strParagraph.length() != 0) {
				try {
					if (specialType == 2) {
						// 删除一行后，要将段落的首行设置为参数
						m_mbBufEnd -= ("\b" + title + "\b")
								.getBytes(m_strCharsetName).length;
						for (int k = lines.size() - 1; k >= 0; k--) {
							if (lines.get(k).type == 2) {
								lines.remove(k);
								lines.add(
										k,
										new PageFactoryNode(
												0,
												"",
												params[0] != null ? params[0]
														: "",
												params[1] != null ? Integer
														.parseInt(params[1]
																.replace(
																		"\u0007",
																		"")) : 0,
												0, -1, -1, "", params));
							}
						}
					} else {
						m_mbBufEnd -= (strParagraph + strReturn)
								.getBytes(m_strCharsetName).length;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				continue;
			}
			// 图片入队
			if (hasSpecial) {
				if (specialType == 1) {
					Bitmap bmp = null;
					try{
						bmp = BitmapFactory.decodeFile(url);
					}catch (Error e) {
						e.printStackTrace();
						// 解码失败时尝试回收内存
						System.gc();
					}
					if (bmp != null) {
						int bitmapW = bmp.getWidth();
						int bitmapH = bmp.getHeight();
						if (bitmapW > mVisibleWidth) {
							bmp = Util.scaleBitmapByW(bmp, mVisibleWidth);
							bitmapW = bmp.getWidth();
							bitmapH = bmp.getHeight();
						}
						int currentLines = lines.size();
						PageBitmapBean pageBitmapBean = new PageBitmapBean();
						pageBitmapBean.bitmap = bmp;
						pageBitmapBean.x = (int) (marginWidth + (mVisibleWidth - bitmapW) / 2F);
						pageBitmapBean.y = getCurrentLineSpace(lines)
								+ paragraphSpace;
						pageBitmapBean.filePath = url;
						int n = bitmapH / mLineHeight;
						if (bitmapH % mLineHeight > 0) {
							n++;
						}
						pageBitmapBean.lines = n;

						showBitmapPD(lines, url, pageBitmapBean, bitmapW,
								bitmapH, currentLines, n);
					}
				}
			}
		}
		m_lines = lines;

		mPaint.setTextSize(bookNameTextSize);
	}

    @Override
	protected Vector<PageFactoryNode> jumpPageDown() {
		prePageBitmapBean = null;
		String strParagraph = "";
		Vector<PageFactoryNode> lines = new Vector<PageFactoryNode>();
		String strReturn = "";
		// 图片相关
		String url = null;
		// 目录相关
		String title = null;
		// 上次翻页是否有图，供本次翻页做参考
		pageDownHasBitmapShowNext = false;
		String comment = null;
		// 默认字体大小
		int m_fontSize = this.m_fontSize;

		// 跳转位置不在开头时，先移到下一段或特殊标记之后
		int i = m_mbBufEnd;
		if (i > 0) {
			for (; i < m_mbBufLen;) {
				byte b0;
				b0 = m_mbBuf.get(i++);
				if (b0 == 0x0A) {
					m_mbBufEnd = i;
					m_mbBufBegin = m_mbBufEnd;
					break;
				} else if (b0 == 8) {
					int j = i;
					String specialString = null;
					for (; j < m_mbBufLen; j++) {
						if (m_mbBuf.get(j) == 8 || (j - i) >= 100)
							break;
						if (j < m_mbBufLen - 1)
							continue;
						else
							break;
					}
					int length = j - i;
					if (i + length - 1 < m_mbBufLen) {
						try {
							byte[] tempb = new byte[length];
							for (int k = 0; k < length; k++) {
								tempb[k] = m_mbBuf.get(i + k);
							}
							specialString = new String(tempb, m_strCharsetName);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						if (specialString != null
								&& specialString.indexOf(FusionCode.SD_PATH) != -1) {
							i = i + length + 1;
							m_mbBufEnd = i;
							m_mbBufBegin = m_mbBufEnd;
							break;
						} else if (specialString != null
								&& specialString.indexOf("epubtitle:") != -1) {
							i = i + length + 1;
							m_mbBufEnd = i;
							m_mbBufBegin = m_mbBufEnd;
							break;
						} else {
							m_mbBufEnd = i;
							m_mbBufBegin = m_mbBufEnd;
							break;
						}
					}
				}
			}
		}
		while (getLeftLineSpace(lines) > maxLineHeight
				&& m_mbBufEnd < m_mbBufLen) {
			PageFactoryNode tempFactoryNode = null;

			byte b0;
			boolean hasSpecial = false;
			int specialType = 0;
			int pSize = 0;
			i = m_mbBufEnd;
			for (; i < m_mbBufLen;) {
				b0 = m_mbBuf.get(i++);
				if (b0 == 0x0A) {
					break;
				} else if (b0 == 8) {
					int j = i;
					String specialString = null;

					for (; j < m_mbBufLen; j++) {
						if (m_mbBuf.get(j) == 8)
							break;
						if (j < m_mbBufLen - 1)
							continue;
						else
							break;
					}
					int length = j - i;
					if (i + length - 1 < m_mbBufLen) {
						try {
							byte[] tempb = new byte[length];
							for (int k = 0; k < length; k++) {
								tempb[k] = m_mbBuf.get(i + k);
							}

							specialString = new String(tempb, m_strCharsetName);

						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						if (null != specialString
								&& specialString.indexOf(FusionCode.SD_PATH) != -1) {
							hasSpecial = true;
							specialType = 1;
							url = specialString;
							i = i + length + 1;
							break;
						} else if (null != specialString
								&& specialString.indexOf("epubtitle:") != -1) {
							hasSpecial = true;
							specialType = 2;
							title = specialString;
							i = i + length + 1;
							break;
						} else {
							break;
						}

					}
				}
			}

			int nParaSize = i - m_mbBufEnd;
			byte[] buf = new byte[nParaSize];
			for (i = 0; i < nParaSize; i++) {
				buf[i] = m_mbBuf.get(m_mbBufEnd + i);
			}
			byte[] paraBuf = buf;
			int start = m_mbBufEnd;
			int end = -1;
			m_mbBufEnd += paraBuf.length;
			try {
				strParagraph = new String(paraBuf, m_strCharsetName);
				if (!hasSpecial) {
					// 正常内容
					int position7 = strParagraph.indexOf("\u0007");
					if (position7 != -1) {
						String paramString = strParagraph.substring(0,
								position7);
						strParagraph = strParagraph.substring(position7 + 1);
						if (paramString.indexOf(":") != -1)
							params = paramString.split(":");
						else
							params = new String[7];
					} else if (!"\n".equals(strParagraph)) {
						String headString = getHeadString();
						int position71 = headString
								.indexOf("\u0007");
						if (position71 != -1) {
							String p = headString.substring(0, position71);
							if (p.indexOf(":") != -1) {
								params = p.split(":");
								pSize = headString.substring(position71 + 1)
										.length();
							} else
								params = new String[7];
						}
					}
				} else {
					if (specialType == 1) {
						strParagraph = strParagraph.replace("\b" + url
								+ "\b", "");
					} else if (specialType == 2) {
						strParagraph = strParagraph.replaceAll("\b", "");
						strParagraph = strParagraph.replaceAll("epubtitle:", "");
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (strParagraph.indexOf("\r\n") != -1) {
				strReturn = "\r\n";
				strParagraph = strParagraph.replaceAll("\r\n", "");
			} else if (strParagraph.indexOf("\n") != -1) {
				strReturn = "\n";
				strParagraph = strParagraph.replaceAll("\n", "");
			}
			while (strParagraph.length() > 0) {
				int tempFontSize;
				if (params.length > 2
						&& !" ".equals(params[2]) && params[2] != null) {
					// 需要判断是否为px
					if (params[2].endsWith("px")) {
						tempFontSize = (int) (Float.parseFloat(params[2]
								.replace("px", "")) * LogicFace.density);
					} else {
						tempFontSize = (int) (m_fontSize);
					}
				} else {
					tempFontSize = (int) (m_fontSize);
				}

				tempFontSize = (int) (tempFontSize + fontChangeSize);
				mPaint.setTextSize(tempFontSize);

				int nSize;
				if (pSize == 0 && isNewBook == 1) {
					if (!strParagraph.startsWith("\u3000")) {
						nSize = mPaint.breakText(strParagraph, true,
								mVisibleWidth - mPaint.measureText("\u3000\u3000"),
								null);
					} else {
						nSize = mPaint.breakText(strParagraph, true,
								mVisibleWidth, null);
					}
				} else {
					nSize = mPaint.breakText(strParagraph, true, mVisibleWidth,
							null);
				}
				String content = strParagraph.substring(0, nSize);
				if (specialType == 2) {
					lines.add(new PageFactoryNode(2,
							content, params[0] != null ? params[0] : "",
							params[1] != null ? Integer.parseInt(params[1]
									.replace("\u0007", "")) : 0, -1, -1, -1,
							"", null));
				} else {
					try {
						end = start + content.getBytes(m_strCharsetName).length;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					tempFactoryNode = new PageFactoryNode(
							0, content,
							params[0] != null ? params[0] : "",
							params[1] != null ? Integer.parseInt(params[1]
									.replace("\u0007", "")) : 0, pSize,
							start, end, comment, params);

					lines.add(tempFactoryNode);
					start = end;
				}
				// 下一行从pSize处开始，所以将变量增大为本行的长度
				pSize += nSize;
				strParagraph = strParagraph.substring(nSize);
				// 剩余行高如果不为下一行的高度时，中断本行的读取，则为翻一页的机制。如果能容纳下一行，则继续追加
				int nextLineHeight = maxLineHeight;
				if (tempFactoryNode != null) {
					if (tempFactoryNode.line_height == -1) {
						nextLineHeight = maxLineHeight;
					} else {
						nextLineHeight = tempFactoryNode.line_height
								+ fontChangeSize;
					}
				}
				if (getLeftLineSpace(lines) < nextLineHeight) {
					break;
				}
			}
			if (strParagraph.length() != 0) {
				try {
					if (specialType == 2) {
						// 删除一行后，要将段落的首行设置为参数
						m_mbBufEnd -= ("\b" + title + "\b")
								.getBytes(m_strCharsetName).length;
						for (int k = lines.size() - 1; k >= 0; k--) {
							if (lines.get(k).type == 2) {
								lines.remove(k);
								lines.add(
										k,
										new PageFactoryNode(
												0,
												"",
												params[0] != null ? params[0]
														: "",
												params[1] != null ? Integer
														.parseInt(params[1]
																.replace(
																		"\u0007",
																		"")) : 0,
												0, -1, -1, "", params));
							}
						}
					} else {
						m_mbBufEnd -= (strParagraph + strReturn)
								.getBytes(m_strCharsetName).length;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				continue;
			}
			// 图片入队
			if (hasSpecial) {
				if (specialType == 1) {
					Bitmap bitmap = null;
					try{
						bitmap = BitmapFactory.decodeFile(url);
					}catch (Error e) {
						e.printStackTrace();
						// 解码失败时尝试回收内存
						System.gc();
					}
					if (bitmap != null) {

						int bitmapW = bitmap.getWidth();
						int bitmapH = bitmap.getHeight();
						if (bitmapW > mVisibleWidth) {
							bitmap = Util.scaleBitmapByW(bitmap, mVisibleWidth);
							bitmapW = bitmap.getWidth();
							bitmapH = bitmap.getHeight();
						}
						int currentLines = lines.size();
						PageBitmapBean pageBitmapBean = new PageBitmapBean();
						pageBitmapBean.bitmap = bitmap;
						pageBitmapBean.x = (int) (marginWidth + (mVisibleWidth - bitmapW) / 2F);
						pageBitmapBean.y = getCurrentLineSpace(lines)
								+ paragraphSpace;
						pageBitmapBean.filePath = url;
						int n = bitmapH / mLineHeight;
						if (bitmapH % mLineHeight > 0) {
							n++;
						}
						pageBitmapBean.lines = n;

						showBitmapPD(lines, url, pageBitmapBean, bitmapW,
								bitmapH, currentLines, n);
					}
				}
			}
		}
		return lines;
	}

}
