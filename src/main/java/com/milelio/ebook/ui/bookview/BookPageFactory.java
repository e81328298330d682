/*
 * Lays out and draws reading pages from a memory-mapped book file in which paragraphs end with
 * byte 0x0a, may begin with colon-separated parameters closed by 0x07, and may contain
 * 0x08-delimited image paths or "epubtitle:" headings. The current page is the byte window
 * m_mbBufBegin..m_mbBufEnd. pageDown fills lines forward from the window end, and pageUp walks
 * backwards to find where the previous page starts. nextPage, prePage, jumpNextPage and reLoadPage
 * wrap these with flag resets and progress updates. Images that do not fit are handed to the
 * neighbouring page through shared bean fields and flags that the next layout call reads. The
 * drawing methods paint m_lines with stored underlines, selection or keyword highlights, and the
 * inner SelectDraw drives the selection handles and popups.
 */
package com.milelio.ebook.ui.bookview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.book.BookMarkDBHelper;
import com.milelio.ebook.logic.book.BookSearchLogic;
import com.milelio.ebook.logic.book.BookSelectDBHelper;
import com.milelio.ebook.logic.book.CloudBookMarkDBHelper;
import com.milelio.ebook.logic.model.BookSelect;
import com.milelio.ebook.logic.model.PageBitmapBean;
import com.milelio.ebook.logic.model.PageFactoryNode;
import com.milelio.ebook.logic.model.SearchResultItem;
import com.milelio.ebook.logic.model.SyncBookProgress;
import com.milelio.ebook.logic.setting.SettingManager;
import com.milelio.ebook.ui.activity.BookActivity;
import com.milelio.ebook.ui.myview.MySeekBar;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Layout results live in shared fields rather than return values, so call order matters. Open a
 * file first, then call registerHandler before any page turn, because calculatePercent posts to
 * percentHandler. Call initSelectDraw before anything that reaches context or selectDraw.
 * chapterName must be non-null before any draw, because drawSpecialText trims it.
 */
public class BookPageFactory {
    public String chapterName;// 显示的章节名字
    public boolean isThreadStoped;// 线程是否停止
    public SelectDraw selectDraw;// 处理选中绘制的类
    public boolean isNightMode = false;// 当前是否为夜间模式
    public boolean m_isfirstPage, m_islastPage;// 是否为第一页 是否为最后一页
    protected boolean pageDownHasBitmapShowNext = false;// 下一页,当前页最后一条数据是一个图片，并且显示在下一页
    protected boolean pageUpHasBitmapShowNext = false;// 上一页,当前页第一条数据是一个图片，在上一页显示
    /**
     * pageUp subtracts this value plus 2 from m_mbBufBegin; the 2 covers the 0x08 delimiter on
     * each side of the path.
     */
    protected int pageDownHasBitmapShowNextLength = 0;// 下一页,当前页最后一条数据图片路径的字节数
    /**
     * pageDown subtracts this value plus 2 from m_mbBufEnd so that the marker of an image pushed
     * back during a backward turn is read again.
     */
    protected int pageUpHasBitmapShowNextLength = 0;// 上一页,当前页第一条数据图片路径的字节数
    protected boolean isPageDown = false;// 下一页
    protected boolean isPageUp = false;// 上一页
    protected boolean isReload = false;// reload当前页
    protected boolean needSpaceLinesTop = false;// 上一页结束 顶部需要补空白行
    protected boolean needSpaceLinesTopForRelaod = false;// reload的时候需要处理，仅保存状态
    protected boolean needSpaceLinesBottom = false;// 上一页结束 底图
    protected int spaceLines = 0;// 上一页结束 顶部空白行数
    protected int spaceLinesForRelaod = 0;// reload的时候需要处理，仅保存状态
    public PageBitmapBean nextPageBitmapBean = null;// 准备在下一页绘制的bean
    protected PageBitmapBean nextPageBitmapBeanForReload = null;// reload的时候需要处理，仅保存状态
    public PageBitmapBean prePageBitmapBean = null;// 底图的bean，在上一页结束时预计算
    public List<PageBitmapBean> bitmapBeans = new ArrayList<>();// 一页内的所有图片
    /**
     * Colon-split parameters of the paragraph being laid out. Index 0 and the integer value of
     * index 1 go into every PageFactoryNode, and index 2, when it ends in "px", overrides the font
     * size. The array is kept between calls, so text that continues a paragraph from the previous
     * page reuses it until a new parameter block is read.
     */
    protected String[] params = new String[2];// 段落参数
    public int downEndPosition;// 滑动选择时候的downEndPosition
    public int upStartPosition;// 滑动选中的时候的upStartPosition
    public float fPercent; // 记录文本百分比
    /**
     * Read-only map of the whole book, null until openbook or openLocalbook succeeds. Every paging
     * and search method indexes it by absolute byte offset, and bytes strictly between
     * MyEncode.a6() and MyEncode.a5() (compared as signed values) are decremented by one wherever
     * text is decoded.
     */
    public MappedByteBuffer m_mbBuf = null;
    /**
     * Every offset in this class is a byte count in this charset, not a character count. Methods
     * convert between the two by encoding substrings with it.
     */
    public String m_strCharsetName = "GBK";
    public Bitmap m_book_bg = null;
    /**
     * Lines of the page on screen. onDraw lays out a page through pageDown when this is empty.
     */
    public Vector<PageFactoryNode> m_lines = new Vector<PageFactoryNode>();
    public DecimalFormat df = new DecimalFormat("#0.0");// 显示百分比数字格式
    public StringBuffer selectedString = new StringBuffer();// 选中的内容
    /**
     * Emptied at the start of each draw pass and refilled by drawBookselect. Rect equality is by
     * coordinates, so a rect with the same edges finds the entry.
     */
    public Hashtable<Rect, BookSelect> bookSelects = new Hashtable<Rect, BookSelect>();// 点击后为了取到此对象
    public BookSelect tempBookSelect = null;
    /**
     * Tap areas of the note icons drawn by addNotes, each padded by 20 px. showComments reads the
     * BookSelect back through this table.
     */
    public Hashtable<Rect, BookSelect> bookComments = new Hashtable<Rect, BookSelect>();
    /**
     * One full-width rect per drawn line, in line order, filled by onDraw and drawInSelectMode.
     * changeY turns a handle's y into a line index through these rects.
     */
    public Vector<Rect> selectRects = new Vector<Rect>();
    public String bookId;// 正在阅读的书籍id
    protected int currentEndPosition;
    protected int currentStartPosition;
    public String bookName;
    public int m_mbBufLen = 0;// 整个文件的字节数
    /**
     * With m_mbBufEnd this bounds the current page: the page shows bytes from m_mbBufBegin up to,
     * but not including, m_mbBufEnd.
     */
    public int m_mbBufBegin = 0;// 起始位置
    public int m_mbBufEnd = 0;// 结束位置
    /**
     * Scratch cursors for isPreFirstPage and isNextLastPage. Those methods probe a page's worth of
     * text backwards or forwards without moving the real window.
     */
    public int m_preBufBegin = 0;
    public int m_nextBufEnd = 0;
    /**
     * Default line pitch in px: m_fontSize + lineSpace + fontChangeSize. A node whose line_height
     * is -1 uses this value.
     */
    public int mLineHeight;
    /**
     * Added to every font size and every node line height, so one value scales all text.
     */
    public int fontChangeSize;
    private int border_width;
    public int m_textColor = Color.BLACK;// 字体默认颜色
    public int m_bookNameColor = Color.BLACK;
    public int lineSpace = (int) (8 * LogicFace.density);// 行间距
    public int marginTop = (int) (20 * LogicFace.density);// 与文档顶部的距离
    public int marginBottom = (int) (80 * LogicFace.density);// 与文档底部的距离
    /**
     * Last progress bucket (1 to 30) that calculatePercent sent. The initial -1 makes the first
     * calculation post a message.
     */
    public int currentPoint = -1;// 当前的进度
    public int isNewBook = 1;// 为1时段落首行缩进
    protected BookActivity context;
    /**
     * Used only by the isPreFirstPage and isNextLastPage probes. Page layout itself measures
     * remaining height with getLeftLineSpace.
     */
    protected int mLineCount;// 每页可以显示的行数
    /**
     * Static, so all instances and the inner SelectDraw read the width set by the most recently
     * constructed factory.
     */
    public static float mVisibleWidth;// mWidth-left-right
    protected int mVisibleHeight;
    /**
     * Height of a default line plus paragraph spacing. The layout loops stop reading paragraphs
     * once less than this is left.
     */
    protected int maxLineHeight;
    /**
     * Width of one of the 30 progress buckets in calculatePercent; 30 × 0.0333 is just under 1.
     */
    protected float fixPercent = 0.0333f;
    protected int bookNameX;
    protected int bookNameY;
    protected int bookNameTextSize = (int) (12 * LogicFace.density);
    protected int m_fontSize = 24;// 字体默认大小
    protected int m_backColor = Color.WHITE;// 默认背景颜色
    protected int m_chapterColor = Color.BLACK;
    protected int m_selectLineColor = Color.RED;
    protected int mWidth;// 宽度
    protected int mHeight;// 高度
    protected Handler percentHandler;// 百分比绑定
    protected int paragraphSpace = (int) (10 * LogicFace.density);// 段落间距
    private int drawSelectCount = 0;
    private BookSelect drawCrossLineBookSelect = null;
    private boolean drawCrossLineFlag = false;
    /**
     * Number of characters of context kept on each side of a keyword in a search result snippet.
     */
    private final int jumpLen = 18;
    /**
     * Added to each page image's y, and to its magnify icon's y, when they are drawn.
     */
    private int height = 0;
    /**
     * Byte offsets of keyword matches collected by searchPosition. They are consumed from the
     * front, one per reported result, by getKeywordsInParagraphByPosition.
     */
    protected ArrayList<Integer> searchPostions = new ArrayList<Integer>();
    public int	m_selectBgColor = FusionCode.SELECTBG_COLOR_1;// 滑动选中背景的颜色
    /**
     * Distance in px from a text baseline down to the underline and to the bottom of hit and
     * highlight rects.
     */
    public static final int FONT_DIS = (int) (4 * LogicFace.density);
    static public int marginWidth = (int) (16 * LogicFace.density);// 与文档左边的距离
    protected Paint mPaint;
    /**
     * Magnify icons shared by all instances and decoded lazily in draw. SettingManager's mode
     * chooses between this one and bitmapBlack.
     */
    private static Bitmap bitmapWhite = null;
    private static Bitmap bitmapBlack = null;
    /**
     * Needs LogicFace.currentActivity to be set, because the note icon is decoded from its
     * resources. notes is an instance field, so each new factory decodes the icon again.
     */
    public BookPageFactory(int w, int h) {
        mWidth = w;
        mHeight = h;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Align.LEFT);
        mPaint.setTextSize(m_fontSize+fontChangeSize);
        mPaint.setColor(m_textColor);
        // Worked example: a 480 px wide view at density 1.5 has marginWidth (int)(16 × 1.5) = 24,
        // giving a visible width of 480 − 48 = 432.
        mVisibleWidth = mWidth - marginWidth * 2;
        calVisibleHandLines();
        if (notes == null) {
            notes = BitmapFactory.decodeResource(LogicFace.currentActivity.getResources(),
                    com.milelio.ebook.R.drawable.notes);
        }

    }

    /**
     * context must be assigned before SelectDraw is built, because its constructor looks up views
     * through it. A non-BookActivity context fails the cast. A second call swaps the activity but
     * keeps the existing SelectDraw and the views it already bound.
     */
    public void initSelectDraw(Context context) {
        this.context = (BookActivity) context;
        if (selectDraw == null) {
            selectDraw = new SelectDraw(false);
        }
    }

    /**
     * Worked example at density 1.5 with mHeight 800: marginTop 30 and marginBottom 120 leave 650
     * px. Font 24, lineSpace 12 and fontChangeSize 0 give mLineHeight 36, mLineCount 650 / 36 =
     * 18, and maxLineHeight 36 + 15 = 51.
     */
    public void calVisibleHandLines() {
        mVisibleHeight = mHeight - marginTop - marginBottom;
        mLineHeight = m_fontSize + lineSpace+fontChangeSize;
        mLineCount = (int) (mVisibleHeight / mLineHeight);// 可显示的行数
        maxLineHeight = mLineHeight + paragraphSpace;// 行高加段落间距
    }

    public float getContentWidth() {
        return mVisibleWidth;
    }

    public float getContentHeight() {
        return mVisibleHeight;
    }

    /**
     * Maps the file at installPath + FusionCode.TEMP_PNG. Any Exception or Error, OutOfMemoryError
     * included, is reported as false instead of thrown. m_mbBufLen is assigned before mapping, so
     * after a failure it can hold the new length while m_mbBuf still points at the previous map;
     * callers must check the result.
     */
    public boolean openbook(String installPath, String bookId) throws IOException {
        boolean canOpen = true;
        File book_file = new File(installPath + FusionCode.TEMP_PNG);
        try {
            long lLen = book_file.length();
            m_mbBufLen = (int) lLen;
            RandomAccessFile raf = new RandomAccessFile(book_file, "r");
            try {
                m_mbBuf = raf.getChannel().map(
                        FileChannel.MapMode.READ_ONLY, 0, m_mbBufLen);
            } finally {
                // Closing the RandomAccessFile here is allowed: a MappedByteBuffer stays valid
                // after the file and channel that created it are closed.
                raf.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            canOpen = false;
        } catch (Error e) {
            e.printStackTrace();
            canOpen = false;
        }
        return canOpen;
    }

    // 从sd卡中打开本地书籍
    public boolean openLocalbook(String installPath) throws IOException {
        // Same mapping and failure rules as openbook, but installPath is used as the complete file
        // path.
        boolean canOpen = true;
        File book_file = new File(installPath);
        try {
            long lLen = book_file.length();
            m_mbBufLen = (int) lLen;
            RandomAccessFile raf = new RandomAccessFile(book_file, "r");
            try {
                m_mbBuf = raf.getChannel().map(
                        FileChannel.MapMode.READ_ONLY, 0, m_mbBufLen);
            } finally {
                raf.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            canOpen = false;
        } catch (Error e) {
            e.printStackTrace();
            canOpen = false;
        }
        return canOpen;
    }

    /**
     * 找到一个段落中的所有关键字位置
     *
     * @param strParagraph
     * @param keyWords
     * @param startPosition
     *            关键字对应的bookfile的position
     * @throws UnsupportedEncodingException
     */

    protected void getKeywordsInParagraphByPosition(String strParagraph,
                                                    String keyWords, int startPosition, boolean isFirst)
            throws UnsupportedEncodingException {

        // Finds the first occurrence in the text that is left. Each recursive call gets only the
        // text after this match, so matches in one paragraph are reported left to right with
        // positions that keep counting from the paragraph start.
        int index = strParagraph.indexOf(keyWords);
        if (index != -1) {
            SearchResultItem tempItem;
            // For keywords longer than 30 characters, the snippet starts at the keyword itself and
            // keeps up to 18 characters after it. The result position is startPosition plus the
            // byte length of the text before the keyword.
            if (keyWords.length() > 30) {
                // 超过30个字符,在列表中将不显示前文
                int end = keyWords.length() + index + 18;
                end = (end > strParagraph.length()) ? strParagraph.length()
                        : end;
                tempItem = new SearchResultItem(
                        new StringBuilder()
                                .append(strParagraph.substring(index, end))
                                .append(FusionCode.ELLIPSIS_TXT).toString(),
                        strParagraph.substring(0, index).getBytes(
                                m_strCharsetName).length
                                + startPosition);
            } else {
                // isFirst is true only for the call on a whole paragraph. Later calls receive text
                // that follows an earlier match, so their snippets get a leading ellipsis even
                // when the keyword is near the start of that remainder.
                if (isFirst) {
                    // When the keyword lies more than jumpLen characters in, the snippet starts
                    // jumpLen characters before it, and its position is that snippet start.
                    // Example: index 25, keyword length 2, paragraph of 60 characters gives
                    // characters 7 to 44 between ellipses, at startPosition plus the bytes of
                    // characters 0 to 6.
                    if (index > jumpLen) {
                        if ((keyWords.length() + index + jumpLen) < strParagraph
                                .length()) {
                            tempItem = new SearchResultItem(
                                    FusionCode.ELLIPSIS_TXT
                                            + strParagraph.substring(index- jumpLen,keyWords.length()+ index+ jumpLen)+ FusionCode.ELLIPSIS_TXT,
                                    strParagraph.substring(0, index - jumpLen)
                                            .getBytes(m_strCharsetName).length
                                            + startPosition);
                        } else {
                            tempItem = new SearchResultItem(
                                    FusionCode.ELLIPSIS_TXT
                                            + strParagraph.substring(index- jumpLen),
                                    strParagraph.substring(0, index - jumpLen)
                                            .getBytes(m_strCharsetName).length
                                            + startPosition);
                        }
                    } else {
                        // Keyword near the start of the paragraph: the snippet starts at the
                        // paragraph start with no leading ellipsis, and its position is
                        // startPosition itself.
                        if ((keyWords.length() + index + jumpLen) < strParagraph
                                .length()) {
                            tempItem = new SearchResultItem(
                                    strParagraph.substring(
                                            0,
                                            keyWords.length()
                                                    + index
                                                    + jumpLen
                                    ) + FusionCode.ELLIPSIS_TXT,
                                    startPosition);
                        } else {
                            // The paragraph is short enough to show whole, so the complete text is
                            // the snippet.
                            tempItem = new SearchResultItem(strParagraph
                                    .substring(0), startPosition);
                        }
                    }
                } else {
                    // Same windowing as the first-call branch; only the near-start cases below
                    // differ, by adding the leading ellipsis.
                    if (index > jumpLen) {
                        if ((keyWords.length() + index + jumpLen) < strParagraph
                                .length()) {
                            tempItem = new SearchResultItem(
                                    FusionCode.ELLIPSIS_TXT
                                            + strParagraph.substring(index- jumpLen,keyWords.length()+ index+ jumpLen)+ FusionCode.ELLIPSIS_TXT,
                                    strParagraph.substring(0, index - jumpLen)
                                            .getBytes(m_strCharsetName).length
                                            + startPosition);
                        } else {
                            tempItem = new SearchResultItem(
                                    FusionCode.ELLIPSIS_TXT
                                            + strParagraph.substring(index- jumpLen),
                                    strParagraph.substring(0, index - jumpLen)
                                            .getBytes(m_strCharsetName).length
                                            + startPosition);
                        }
                    } else if ((keyWords.length() + index + jumpLen) < strParagraph
                            .length()) {
                        tempItem = new SearchResultItem(
                                FusionCode.ELLIPSIS_TXT
                                        + strParagraph.substring(
                                        0,
                                        keyWords.length()
                                                + index
                                                + jumpLen)
                                        + FusionCode.ELLIPSIS_TXT,
                                startPosition);
                    } else {
                        tempItem = new SearchResultItem(
                                FusionCode.ELLIPSIS_TXT
                                        + strParagraph.substring(0),
                                startPosition);
                    }
                }
            }

            // Results are added and the search recurses only while BookSearchLogic's thread has
            // not been stopped. Each reported match also removes the head of searchPostions, so
            // that list shrinks by one entry per result.
            if (!BookSearchLogic.getInstance().isThreadStoped) { // 线程没有停止
                tempItem.keyWords = keyWords;
                BookSearchLogic.getInstance().addData(tempItem);
                if (searchPostions.size() > 0) {
                    searchPostions.remove(0);
                }
                // tempLen is the byte length of everything up to the end of this match, so the
                // recursive startPosition points at the first byte after it. Example with the
                // default GBK charset: in "啊ab" with keyword "ab", tempLen is 2 + 1 + 1 = 4.
                int tempLen = strParagraph.substring(0, keyWords.length() + index)
                        .getBytes(m_strCharsetName).length;
                getKeywordsInParagraphByPosition(
                        strParagraph.substring(keyWords.length() + index),
                        keyWords,
                        startPosition + tempLen,
                        false);
            }
        }

    }

    /**
     * 将所有的关键字位置查找出来
     *
     * @param keyWords
     */


    public void searchPosition(String keyWords)
            throws UnsupportedEncodingException {
        // Resets the shared flags. Setting searchPositionEnd from elsewhere aborts this scan at
        // the next byte.
        BookSearchLogic.getInstance().searchPositionEnd = false;
        BookSearchLogic.getInstance().isThreadStoped = false;
        searchPostions.clear();
        // The keyword is encoded in the book's charset so that it can be compared byte by byte
        // with the map.
        byte[] keyBuf = keyWords.getBytes(m_strCharsetName);
        // 关键字按文件的编码方式转换
        for(int i = keyBuf.length-1; i>=0; i--) {
			// Keyword bytes strictly between MyEncode.a6() and MyEncode.a5() are raised by one.
			// This matches them against the stored bytes, which the rest of this class lowers by
			// one when it decodes text.
			keyBuf[i] = (byte) ((keyBuf[i]>MyEncode.a6()&&keyBuf[i]<MyEncode.a5())?keyBuf[i]+1:keyBuf[i]);
		}

        int bufCount = 0;// 匹配的字节数
        int keyBufIndex = 0;// 子串index
        boolean getOnePosition = false;//第一个结果是否得到
        // The scan stops at the end of the map, or returns at once if no file is mapped.
        for (int i = 0; i < m_mbBufLen && m_mbBuf != null; i++) {
            if (BookSearchLogic.getInstance().searchPositionEnd){
                return;
            }
            byte b0 = m_mbBuf.get(i);//得到当前字节


            // After a newline, the parameter block up to its 0x07 is skipped so that keywords are
            // not matched inside parameters. i lands on the 0x07 and the loop increment moves past
            // it.
            if (b0 == 0x0a) {// 换行符后的段落参数跳过
                int j = i + 1;
                while (j < m_mbBufLen && m_mbBuf.get(j) != 0x07 && j<m_mbBufLen-1){
                    j++;
                }
                i = j;
                continue;
            } else if (b0 == 0x08) {
                // Text between 0x08 delimiters (image paths and titles) is skipped as a whole. i
                // stops on the closing 0x08, or on the last byte of the file if there is none.
                int j = i + 1;
                while (j < m_mbBufLen && m_mbBuf.get(j) != 0x08 && j<m_mbBufLen-1){
                    j++;
                }
                i = j;
                continue;
            }
            // After a mismatch, matching restarts from the first key byte at the byte after the
            // partial match's start.
            if (b0 == keyBuf[keyBufIndex]) {
                bufCount++;
                keyBufIndex++;
            } else {
                // Example of the restart: after 2 of 3 key bytes matched up to i = 51 and byte 52
                // fails, i becomes 50 and the loop increment resumes the scan at 51.
                i -= keyBufIndex;
                bufCount = 0;
                keyBufIndex = 0;
            }
            if (bufCount == keyBuf.length) {
                // Records the offset of the match's first byte. Example: a 4-byte key whose last
                // byte is at i = 103 is stored as 100.
                searchPostions.add(i - keyBuf.length + 1);
                if(!getOnePosition){
                    getOnePosition = true;
                    // The first match starts result parsing at once through doParse, while this
                    // scan keeps collecting offsets.
                    BookSearchLogic.getInstance().doParse(keyWords);
                }

                bufCount = 0;
                keyBufIndex = 0;
            }
        }
        // Tells BookSearchLogic that every offset has been collected.
        BookSearchLogic.getInstance().searchPositionEnd();
    }

    /**
     * 全部计算完毕后再解析结果集
     */
    public void doSearchByPosition(String keyWords)
            throws UnsupportedEncodingException {
        // Each call handles the paragraph that holds the head offset. Matches in that paragraph
        // are reported, and for each one an entry is removed from the head of searchPostions.
        if (searchPostions.size() > 0 && m_mbBuf!=null) {

            int startPosition = searchPostions.get(0);
            int i;
            // 向前寻找段落参数结束符0x07
            for (i = startPosition; i > 0; i--) {
                // Walking back from the match, the byte after the nearest 0x07 is taken as the
                // start of the paragraph text. If none is found before byte 0, i ends at 0. A
                // match at offset 0 skips the loop, so the paragraph starts at 0 as well.
                if (m_mbBuf.get(i) == 0x07) {
                    i++;
                    break;
                }
            }
            // Forward scan to the newline. The newline is included in the paragraph bytes, or the
            // scan stops at the end of the map.
            int pragraphStart = i;
            while (i < m_mbBufLen) {
                byte b0 = m_mbBuf.get(i++);
                if (b0 == 0x0a) {// 换行符
                    break;
                }
            }
            if (BookSearchLogic.getInstance().isThreadStoped) {
                return;// 线程已停止，不用继续
            }
            int nParaSize = i - pragraphStart;
            byte[] buf = new byte[nParaSize];
            // Bytes in the MyEncode range are lowered by one, as elsewhere, before the paragraph
            // is decoded.
            for (int j = nParaSize-1; j >= 0; j--) {
                int tt = m_mbBuf.get(j + pragraphStart);
                if (tt>MyEncode.a6()&&tt<MyEncode.a5()) {
                    tt--;
                }
                buf[j] = (byte) tt;
            }
            if (BookSearchLogic.getInstance().isThreadStoped) {
                return;// 线程已停止，不用继续
            }
            String strParagraph = new String(buf, m_strCharsetName);
            // The paragraph start offset is passed so that every snippet position can be made
            // absolute.
            getKeywordsInParagraphByPosition(strParagraph, keyWords,
                    pragraphStart, true);
            return;
        } else {
            // Nothing is left to parse. finishParseSearch runs only once searchPosition has also
            // ended, so an empty list during a running scan does nothing.
            if (searchPostions.size() <= 0) {
                if (BookSearchLogic.getInstance().searchPositionEnd) {
                    // 到达最后的结尾
                    BookSearchLogic.getInstance().finishParseSearch();
                }
            }

        }
    }

    /**
     * Turns a synced reading position into an absolute byte offset. It searches for the bytes of
     * "chapterId:startP:" and finds the 0x07 after them. The result is the key start, plus the
     * parameter bytes through the 0x07, plus the byte length of the first startPos characters of
     * the paragraph text. When no key matches, both parts stay 0 and the result counts from the
     * first paragraph of the file.
     */
    public int doSyncBookProgress(SyncBookProgress temProgress)
            throws UnsupportedEncodingException {
        // 根据章节参数定位段落，再加上段内偏移的字节数
        String keyWords = temProgress.chapterId + ":" + temProgress.startP + ":";
        byte[] keyBuf = keyWords.getBytes(m_strCharsetName);
        int paramsLen = 0;
        int startPosition = 0;
        int bufCount = 0;// 匹配的字节数
        int keyBufIndex = 0;// 子串index
        for (int i = 0; i < m_mbBufLen && m_mbBuf != null; i++) {
            byte b0 = m_mbBuf.get(i);
            // Same restart-on-mismatch matching as searchPosition, but the key bytes are compared
            // unchanged.
            if (b0 == keyBuf[keyBufIndex]) {
                bufCount++;
                keyBufIndex++;
            } else {
                i -= keyBufIndex;
                bufCount = 0;
                keyBufIndex = 0;
            }
            if (bufCount == keyBuf.length) {
                startPosition = i - keyBuf.length+1;
                int j = i + 1;
                while (j < m_mbBufLen && m_mbBuf.get(j) != 0x07 && j<m_mbBufLen-1){
                    j++;
                }
                // paramsLen counts from the key's first byte through the 0x07. Example: a key at
                // 500 with the 0x07 at 519 gives 20, and the paragraph text starts at 520.
                paramsLen = j - startPosition +1;
                break;
            }
        }
        String strParagraph = "";
        int nParaSize;

        int pragraphStart = startPosition + paramsLen;
        int i = pragraphStart;
        while (i < m_mbBufLen) {
            byte b0 = m_mbBuf.get(i++);
            if (b0 == 0x0a) {// 换行符
                break;
            }
        }
        nParaSize = i - pragraphStart;
        byte[] buf = new byte[nParaSize];
        // Paragraph bytes, including its newline, are lowered in the MyEncode range before
        // decoding.
        for (int j = nParaSize-1; j >= 0; j--) {
            int tt = m_mbBuf.get(j + pragraphStart);
            if (tt>MyEncode.a6()&&tt<MyEncode.a5()) {
                tt--;
            }
            buf[j] = (byte) tt;
        }
        strParagraph = new String(buf, m_strCharsetName);
        // startPos is a character count and is clamped to the paragraph length. Only the byte
        // length of that prefix is added, so multi-byte characters count correctly.
        return startPosition
                + (strParagraph
                .substring(
                        0,
                        temProgress.startPos > strParagraph.length() ? strParagraph
                                .length() : temProgress.startPos)
                .getBytes(m_strCharsetName).length + paramsLen);
    }

    /**
     * Moves cloud bookmarks into the local bookmark table. For each paragraph with a parameter
     * block, it asks CloudBookMarkDBHelper for bookmarks keyed by the block's first two fields,
     * turns each character offset into an absolute byte offset, saves it through BookMarkDBHelper
     * and deletes the cloud entry. Any exception inside a paragraph, for example a size past the
     * paragraph end, abandons that paragraph and moves on.
     */
    public void parseCloudData() {
        int currentBuf = 0;
        while (currentBuf < m_mbBufLen) {
            byte[] paraBuf;// 一个段落
            String strParagraph = "";
            int i;
            i = currentBuf;
            // Reads one paragraph, including its newline. Returns at once if the map is gone.
            while (i < m_mbBufLen) {
                byte b0;
                if (m_mbBuf != null) {
                    b0 = m_mbBuf.get(i++);
                } else {
                    return;// 此时直接返回
                }
                if (b0 == 0x0a) {// 换行符
                    break;
                }
            }
            int nParaSize = i - currentBuf;
            byte[] buf = new byte[nParaSize];
            for (int j = 0; j < nParaSize; j++) {
                int tb = m_mbBuf.get(currentBuf + j);
                buf[j] = (byte) tb;
            }
            paraBuf = buf;
            // currentBuf moves past the paragraph before parsing, so currentBuf − paraBuf.length
            // below is this paragraph's start offset.
            currentBuf += paraBuf.length;
            try {
                strParagraph = new String(paraBuf, m_strCharsetName);
                int position7 = strParagraph.indexOf("\007");
                String paramString = "";
                String[] tempParam = null;
                if (position7 != -1) {
                    paramString = strParagraph.substring(0, position7);
                    tempParam = paramString.split(":");
                    Hashtable<Integer, String> tempSizes = CloudBookMarkDBHelper
                            .getInstance().getCloudBookmarks(bookId, 1,
                                    tempParam[0], tempParam[1]);
                    if (tempSizes.size() > 0) {
                        for (Integer size : tempSizes.keySet()) {
                            // Offset = paragraph start + parameter characters + 1 for the 0x07 +
                            // bytes of the first size characters of text, with nothing added when
                            // size is 0 or 1. Example: paragraph at 1000 with parameters "3:7"
                            // gives 1004; size 5 over 2-byte characters adds 10, giving 1014.
                            int startPoint = currentBuf
                                    - paraBuf.length
                                    + (paramString.length()+1)
                                    + (size> 1 ? strParagraph
                                    .substring(position7 + 1,
                                            position7 + 1 + size)
                                    .getBytes(m_strCharsetName).length : 0);
                            // Saves the bookmark locally before deleting the cloud entry. If
                            // saving throws, the cloud entry remains.
                            BookMarkDBHelper.getInstance().addBookmarkToDBfromCloud(
                                    tempSizes.get(size), startPoint, bookId);
                            CloudBookMarkDBHelper
                                    .getInstance()
                                    .deleteCloudBookmark(bookId, 1,
                                            tempParam[0], tempParam[1], size);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stores the reader settings and recomputes line metrics, reusing the mVisibleHeight set by
     * the constructor. The paint size set here is temporary, because layout and drawing set a size
     * for every line.
     */
    public void initBookPro(int typeface, int fontSize, int bgColor,
                            int textColor, int border_width,int fontChangeSize) {
        this.fontChangeSize = fontChangeSize;
        this.border_width = border_width;
        m_fontSize = fontSize;
        mPaint.setTextSize(fontSize);
        m_textColor = textColor;
        m_backColor = bgColor;
        mPaint.setColor(m_textColor);
        mLineHeight = m_fontSize + lineSpace + fontChangeSize;
        mLineCount = (int) (mVisibleHeight / mLineHeight);// 可显示的行数
        maxLineHeight = mLineHeight + paragraphSpace;
    }

    /**
     * Only the metrics change; m_lines keeps its old layout until reLoadPage or a page turn lays
     * text out again.
     */
    public void changeFontSize() {
        mLineHeight = m_fontSize + lineSpace + fontChangeSize;
        maxLineHeight = mLineHeight + paragraphSpace;
        mLineCount = (int) (mVisibleHeight / mLineHeight);// 可显示的行数
    }

    public void setTypeFace(Typeface typeface) {
        mPaint.setTypeface(typeface);
    }

    public void setColor(int bgColor, int textColor) {
        m_textColor = textColor;
        m_backColor = bgColor;
        mPaint.setColor(m_textColor);
    }

    public void setBgColor(int bgColor) {
        m_backColor = bgColor;
    }

    public void setTextColor(int textColor, int chapterColor) {
        m_textColor = textColor;
        m_chapterColor = chapterColor;
        mPaint.setColor(m_textColor);
    }

    /**
     * The background is scaled to the screen size from LogicFace before it is stored. setBgBitmap
     * stores a bitmap unchanged.
     */
    public void setBg(Bitmap bg) {
        m_book_bg = bg;
        if (m_book_bg != null) {
            m_book_bg = Util.MatrixBitmap2(m_book_bg, LogicFace.screenWidth,
                    LogicFace.screenHeight);
        }
    }

    public void setBgBitmap(Bitmap BG) {
        m_book_bg = BG;
    }

    public boolean isfirstPage() {
        return m_isfirstPage;
    }

    public boolean islastPage() {
        return m_islastPage;
    }

    public void registerHandler(Handler handler) {
        percentHandler = handler;
    }

    /**
     * Returns the raw bytes of the paragraph that ends just before nFromPos. A 0x0a at nFromPos −
     * 1 is that paragraph's own terminator and is ignored; the first earlier 0x0a marks where the
     * slice starts. Example: newlines at 9 and 19 with nFromPos 20 give bytes 10 to 19.
     */
    protected byte[] readParagraphPre(int nFromPos) {
        int nEnd = (int) nFromPos;
        int i;
        byte b0;
        // Byte 0 is not examined, so with no earlier newline the loop ends with i = 0 and the
        // slice starts at the beginning of the file.
        for (i = nEnd -1; i > 0; i--) {
            b0 = m_mbBuf.get(i);
            if (b0 == 0x0a && i != nEnd -1) {
                i++;
                break;
            }
        }
        if (i < 0) {
            i = 0;
        }
        int nParaSize = nEnd - i;
        int j;
        byte[] buf = new byte[nParaSize];
        for (j = 0; j < nParaSize; j++) {
            buf[j] = m_mbBuf.get(i + j);
        }
        return buf;
    }

    /**
     * Returns the raw bytes from nFromPos through the next 0x0a inclusive, or up to the end of the
     * map. Example: from 10 with a newline at 19, bytes 10 to 19.
     */
    protected byte[] readParagraphNext(int nFromPos) {
        int nStart = (int) nFromPos;
        int i = nStart;
        byte b0;
        // 向后找到0x0a
        while (i < m_mbBufLen) {
            b0 = m_mbBuf.get(i++);
            if (b0 == 0x0a) {// 换行符
                break;
            }
        }

        int nParaSize = i - nStart;
        byte[] buf = new byte[nParaSize];
        for (i = 0; i < nParaSize; i++) {
            buf[i] = m_mbBuf.get(nFromPos + i);
        }
        return buf;
    }

    /**
     * 计算lines占用之后剩余的可见高度
     *
     * @param lines
     */
    protected int getLeftLineSpace(Vector<PageFactoryNode> lines) {

        // Height left after the given lines. Each line takes its node's line_height plus
        // fontChangeSize, or mLineHeight when line_height is -1, and a paragraph's first line adds
        // paragraphSpace while indenting is on. Example: 650 minus three 36 px lines, the first
        // starting a paragraph, gives 650 − 108 − 15 = 527. The result can go negative, and
        // pageUp's trim relies on that.
        int tempVisibleHeight = mVisibleHeight;

        for (int i = lines.size() - 1; i >= 0; i--) {
            PageFactoryNode tempNode = lines.get(i);
            int tempLineHeight = 0;
            tempLineHeight = (tempNode.line_height != -1 ? (tempNode.line_height + fontChangeSize) : mLineHeight);
            if (tempNode.pSize == 0&&isNewBook==1) {
                tempLineHeight += paragraphSpace;
            }


            tempVisibleHeight -= tempLineHeight;
        }

        return tempVisibleHeight;
    }

    /**
     * Returns the y just below the given lines: marginTop plus the same per-line heights that
     * getLeftLineSpace subtracts. The layout code uses it to place an image under the lines
     * already collected.
     */
    protected int getCurrentLineSpace(Vector<PageFactoryNode> lines) {

        int tempLineHeight = marginTop;
        for (int i = lines.size() - 1; i >= 0; i--) {
            PageFactoryNode tempNode = lines.get(i);
            tempLineHeight += (tempNode.line_height != -1 ? (tempNode.line_height + fontChangeSize) : mLineHeight);
            if (tempNode.pSize == 0&&isNewBook==1) {
                tempLineHeight += paragraphSpace;
            }
        }

        return tempLineHeight;
    }

    /**
     * Lays out one page forward from m_mbBufEnd and returns its lines. m_mbBufBegin becomes the
     * page start and m_mbBufEnd ends just past the last byte shown. Each pass reads one paragraph,
     * or stops at an image or title marker, strips markers and parameters, breaks the text with
     * breakText, and gives back the bytes of any tail that did not fit. It reads and clears the
     * carry-over state left by the previous turn.
     */
    protected Vector<PageFactoryNode> pageDown() throws OutOfMemoryError{
        prePageBitmapBean = null;// 清空imagebitmap
        String strParagraph = "";
        Vector<PageFactoryNode> lines = new Vector<PageFactoryNode>();
        String strReturn = "";
        String url = null;
        String title = null;
        pageDownHasBitmapShowNext = false;

        int specialType;
        String comment = null;
        int m_fontSize = this.m_fontSize;
        Bitmap bitmap = null;
        int lineNums;
        // An image that did not fit at the bottom of the previous page goes at the top of this
        // one. Its line count is reserved with type 1 placeholder lines and the bean is registered
        // for drawing. nextPageBitmapBeanForReload keeps it so that reLoadPage can rebuild the
        // same page.
        if ((isReload || isPageDown) && nextPageBitmapBean != null) {

            // 将下一页的imagebitmap画在当前页
            for (int j = 0; j < nextPageBitmapBean.lines; j++) {
                // Placeholder lines carry the current paragraph's first parameter and the integer
                // value of the second, with any 0x07 removed before parsing; missing values become
                // "" and 0.
                lines.add(new PageFactoryNode(1, "",
                                (params[0] != null ? params[0] : ""),

                                (params[1] != null ? Integer.parseInt(params[1]
                                        .replace("\007", "")) : 0), -1, -1, -1,
                                "", null)
                );
            }
            bitmapBeans.add(nextPageBitmapBean);
            nextPageBitmapBeanForReload = nextPageBitmapBean;// reload的时候处理这种情况
            nextPageBitmapBean = null;
            pageDownHasBitmapShowNext = true;

        } else if (isPageUp) {
            // pageUp filled the top of this page with blank lines because an image only fit on the
            // page before it. The same count is added here, so the forward layout matches what
            // pageUp measured. The values are also saved for reLoadPage.
            if (needSpaceLinesTop) {// 将上一页中间的空行补上
                for (int j = 0; j < spaceLines; j++) {
                    lines.add(new PageFactoryNode(1, "",
                                    (params[0] != null ? params[0] : ""),

                                    (params[1] != null ? Integer.parseInt(params[1]
                                            .replace("\007", "")) : 0), -1, -1, -1,
                                    "", null)
                    );
                }
                needSpaceLinesTopForRelaod = needSpaceLinesTop;
                spaceLinesForRelaod = spaceLines;
                needSpaceLinesTop = false;
            } else if (needSpaceLinesBottom) {// 将上一页底图占用的行补上
                // Reserves as many placeholder lines as the first image in bitmapBeans occupies,
                // which pageUp registered from prePageBitmapBean.
                lineNums = bitmapBeans.get(0).lines;
                for (int j = 0; j < lineNums; j++) {
                    lines.add(new PageFactoryNode(1, "",
                                    (params[0] != null ? params[0] : ""),

                                    (params[1] != null ? Integer.parseInt(params[1]
                                            .replace("\007", "")) : 0), -1, -1, -1,
                                    "", null)
                    );
                }
            }
        }
        // showBitmapPD sets this flag when an image did not fit during a forward layout that
        // followed a backward turn. m_mbBufEnd had already passed the image's marker, so it steps
        // back over the path bytes and both 0x08 delimiters, and this page reads the marker again.
        if (pageUpHasBitmapShowNext) {
            m_mbBufEnd = m_mbBufEnd - pageUpHasBitmapShowNextLength - 2;
            pageUpHasBitmapShowNext = false;
        }
        m_mbBufBegin = m_mbBufEnd;
        // Paragraph loop: continues while at least one line plus paragraph spacing is left and
        // bytes remain.
        while ((getLeftLineSpace(lines) >= maxLineHeight)
                && m_mbBufEnd < m_mbBufLen) {
            PageFactoryNode tempFactoryNode = null;
            byte b0;
            boolean hasSpecial = false;// 是否为图片或其它特殊符号
            specialType = 0;// 0,text 1,图片 2,标题
            int pSize = 0;
            int i = m_mbBufEnd;
            // Each pass ends after the paragraph's 0x0a, or at the first 0x08. For an image or
            // title marker, i moves past the closing 0x08, so the pass covers any text before the
            // marker plus the marker itself.
            while (i < m_mbBufLen) {
                b0 = m_mbBuf.get(i++);
                if (b0 == 0x0a) {// 换行符
                    break;
                }
                // 0x08包围的是图片路径或标题
                if (b0 == 0x08) {
                    int j = i;
                    String specialString = null;
                    // Finds the closing 0x08. The search stops at the last byte of the file if no
                    // closing delimiter exists.
                    while (j < m_mbBufLen && m_mbBuf.get(j) != 0x08 && j < m_mbBufLen - 1) {
                        j++;
                    }
                    int length = j - i;
                    if (i+length-1>=m_mbBufLen) {
                        continue;
                    }
					// The marker bytes are lowered in the MyEncode range before decoding, like the
					// paragraph text.
					byte []tempb = new byte[length];
					for (int x = 0;x < length; x++) {
						int tb = m_mbBuf.get(i+x);
						if (tb > MyEncode.a6()&&tb < MyEncode.a5()) {
							tb--;
                        }
						tempb[x] = (byte)tb;
					}
                    try {
                        specialString = new String(tempb, m_strCharsetName);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // A path containing FusionCode.SD_PATH marks an image, and "epubtitle:" marks
                    // a heading. i moves one byte past the closing delimiter.
                    if (specialString != null
                            && specialString.indexOf(FusionCode.SD_PATH) != -1) {
                        hasSpecial = true;
                        specialType = 1;
                        url = specialString;
                        i = i + length + 1;
                    } else if (specialString != null
                            && specialString.indexOf("epubtitle:") != -1) {
                        hasSpecial = true;
                        specialType = 2;
                        title = specialString;
                        i = i + length + 1;
                    }
                    // Any other 0x08 also ends the pass, with i just after the opening delimiter,
                    // and the bytes read so far are laid out as plain text.
                    break;
                }
            }

            int nParaSize = i - m_mbBufEnd;
            byte[] buf = new byte[nParaSize];
            for (i = 0; i < nParaSize; i++) {
				int tb = m_mbBuf.get(m_mbBufEnd + i);
				if (tb > MyEncode.a6()&&tb < MyEncode.a5()) {
					tb--;
                }
                buf[i] = (byte)tb;
            }
            byte[] paraBuf = buf;
            // start is the byte offset of the next line's first character. Nodes store start and
            // end offsets so that selections can be mapped back to file positions.
            int start = m_mbBufEnd;
            int end = -1;
            // m_mbBufEnd moves past the whole pass here. The bytes of any tail that does not fit
            // are subtracted again after line breaking.
            m_mbBufEnd += paraBuf.length;
            try {
                strParagraph = new String(paraBuf, m_strCharsetName);
                if (hasSpecial) {
                    if (specialType == 1) {
                        // Only the marker is removed, so text before an image in the same pass is
                        // still laid out above it.
                        strParagraph = strParagraph.replace("\b" + url
                                + "\b", "");
                    } else if (specialType == 2) {
                        // A heading is shown without its delimiters and without the "epubtitle:"
                        // prefix.
                        strParagraph = strParagraph.replaceAll("\b", "");
                        strParagraph = strParagraph.replaceAll("epubtitle:",
                                "");

                    }

                } else {
                    int position7 = strParagraph.indexOf("\007");

                    String paramString = "";
                    if (position7 != -1) {
                        paramString = strParagraph.substring(0, position7);
                        // start skips the parameter block and its 0x07, so node offsets point at
                        // the first character of text.
                        start = start+strParagraph.substring(0,
                                position7 + 1).getBytes(m_strCharsetName).length;
                        strParagraph = strParagraph.substring(position7 + 1);
                        if (paramString.indexOf(":") != -1) {
                            params = paramString.split(":");
                        } else {
                            // A block without a colon gives a seven-element array of nulls, so
                            // nodes get "" and 0.
                            params = new String[7];
                        }
                    } else {
                        // Without a parameter block, the text continues a paragraph that began
                        // before m_mbBufBegin. getHeadString recovers that paragraph's parameters,
                        // and pSize becomes the number of characters shown earlier, which keeps
                        // this first line from being indented.
                        if (!"\n".equals(strParagraph)) {// 防止行首的换行符
                            String headString = getHeadString();
                            position7 = headString.indexOf("\007");
                            if (position7 != -1) {
                                paramString = headString
                                        .substring(0, position7);
                                if (paramString.indexOf(":") != -1) {
                                    params = paramString.split(":");
                                    pSize = headString
                                            .substring(position7 + 1)
                                            .length();// 段落前面已显示的字数
                                } else {
                                    params = new String[7];
                                }
                            }
                        }
                    }
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            // The ending form is remembered so that an unfitted tail can be given back with the
            // right number of bytes.
            if ((strParagraph.indexOf("\r\n")) != -1) {
                strReturn = "\r\n";
                strParagraph = strParagraph.replaceAll("\r\n", "");
            } else if ((strParagraph.indexOf("\n")) != -1) {
                strReturn = "\n";
                strParagraph = strParagraph.replaceAll("\n", "");
            }

            while (strParagraph.length() > 0) {
                // A params[2] of "NNpx" sets the size to NN × density; otherwise m_fontSize is
                // used, and fontChangeSize is added in both cases. Example: "12px" at density 2
                // with fontChangeSize 0 gives 24.
                int tempFontSize = (int) (((params.length > 2 && !" ".equals(params[2])) && params[2] != null ? (params[2].endsWith("px") ? (Float
                        .parseFloat(params[2].replace("px", "")) * LogicFace.density)
                        : m_fontSize)
                        : m_fontSize) + fontChangeSize);
                mPaint.setTextSize(tempFontSize);
                int nSize;
                if (pSize == 0&&isNewBook==1) {
                    // 段落首行，需要判断该段落开头是否已有"\u3000"
                    if (!strParagraph.startsWith("\u3000")) {
                        // A paragraph's first line leaves room for the two ideographic spaces that
                        // the draw methods put in front of it, unless the text already starts with
                        // one.
                        nSize = mPaint.breakText(strParagraph, true,
                                mVisibleWidth - mPaint.measureText("\u3000\u3000"),
                                null);
                    } else {
                        nSize = mPaint.breakText(strParagraph, true,

                                mVisibleWidth, null);
                    }
                } else {
                    nSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);
                }
                String content = strParagraph.substring(0, nSize);

                // Heading lines are type 2 with byte offsets of -1, so they take no part in
                // underlines or byte-based selection.
                if (specialType == 2) {
                    lines.add(new PageFactoryNode(2, content,
                                    (params[0] != null ? params[0] : ""),

                                    (params[1] != null ? Integer.parseInt(params[1]
                                            .replace("\007", "")) : 0), -1, -1,
                                    -1, "", null));
                } else {
                    try {
                        // end is start plus the line's byte length, and the next line starts
                        // there, so consecutive lines chain without gaps.
                        end = start + content.getBytes(m_strCharsetName).length;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    tempFactoryNode = new PageFactoryNode(0, content,
                            (params[0] != null ? params[0] : ""),
                            (params[1] != null ? Integer.parseInt(params[1]
                                    .replace("\007", "")) : 0), pSize, start,
                            end, comment, params);
                    lines.add(tempFactoryNode);
                    start = end;
                }

                // pSize counts the paragraph characters placed so far. A value of 0 marks a first
                // line for indenting and spacing.
                pSize += nSize;
                strParagraph = strParagraph.substring(nSize);
                // Layout stops before a line that would overflow. That line uses the node's own
                // height, or mLineHeight, plus paragraphSpace when the paragraph has ended.
                int nextLineHeight = mLineHeight;
                if (tempFactoryNode != null && tempFactoryNode.line_height != -1) {
                    nextLineHeight = tempFactoryNode.line_height + fontChangeSize;
                }
                if (strParagraph.length() == 0) {// 段落结束
                    nextLineHeight += paragraphSpace;
                }
                if (getLeftLineSpace(lines) < nextLineHeight) {
                    break;
                }
            }
            // Part of the pass did not fit, and its bytes are given back so that the next page
            // starts at the first character not shown.
            if (strParagraph.length() != 0) {
                try {
                    if (specialType == 2) {
                        // A heading that does not fit is moved whole to the next page: the end
                        // steps back over its marker. Every type 2 line in lines becomes an empty
                        // type 0 line, which keeps the space those lines took.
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

                                                (params[0] != null ? params[0]
                                                        : ""),
                                                (params[1] != null ? Integer
                                                        .parseInt(params[1]
                                                                .replace("\007",
                                                                        "")) : 0),
                                                0, -1, -1, "", params)
                                );
                            }
                        }
                    } else {
                        // Gives back the unshown characters plus the line ending removed earlier,
                        // measured in bytes of the charset.
                        m_mbBufEnd -= (strParagraph + strReturn)
                                .getBytes(m_strCharsetName).length;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                continue;
            }
            // An image is placed only after the text before its marker has fit completely.
            if (hasSpecial && specialType == 1) {
                try {
                    // A failed decode, OutOfMemoryError included, is caught, a collection is
                    // requested, and the image is skipped.
                    bitmap = BitmapFactory.decodeFile(url);
                } catch (java.lang.Error e) {
                    e.printStackTrace();
                    System.gc();
                }
                if (bitmap != null) {
                    int bitmapW = bitmap.getWidth();
                    int bitmapH = bitmap.getHeight();
                    // Images wider than the text area are scaled down to its width, keeping the
                    // aspect ratio.
                    if (bitmapW > mVisibleWidth) {
                        bitmap = Util.scaleBitmapByW(bitmap,
                                mVisibleWidth);
                        bitmapW = bitmap.getWidth();
                        bitmapH = bitmap.getHeight();
                    }
                    int currentLines = lines.size();
                    PageBitmapBean pageBitmapBean = new PageBitmapBean();
                    pageBitmapBean.bitmap = bitmap;
                    bitmap = null;
                    // Centres the image horizontally. Example: margin 24, visible width 432 and
                    // image width 300 give x = 24 + 66 = 90.
                    pageBitmapBean.x = (int) (marginWidth + (mVisibleWidth - bitmapW) / 2);
                    // The image goes below the lines collected so far, plus paragraph spacing.
                    pageBitmapBean.y = getCurrentLineSpace(lines)
                            + paragraphSpace;
                    pageBitmapBean.filePath = url;
                    // Line count rounds up: a 100 px image with 36 px lines needs 3 lines (100 /
                    // 36 = 2, remainder 28).
                    int n = bitmapH / mLineHeight;
                    if (bitmapH % mLineHeight > 0) {
                        n++;
                    }
                    pageBitmapBean.lines = n;
                    showBitmapPD(lines, url, pageBitmapBean, bitmapW,
                            bitmapH, currentLines, n);

                }

            }
        }// 本页结束
        return lines;
    }

    /**
     * Decodes the part of the paragraph that lies before m_mbBufBegin, from the byte after the
     * previous 0x0a, with MyEncode-range bytes lowered. This text holds the parameter block and
     * the characters already shown. It uses the same backward search as readParagraphPre. At
     * offset 0, or when decoding fails, it returns an empty string.
     */
    public String getHeadString() {
        int i = m_mbBufBegin - 1;
        byte b0;
        for (i = m_mbBufBegin -1; i > 0; i--) {
            b0 = m_mbBuf.get(i);
            if (b0 == 0x0a && i != m_mbBufBegin -1) {
                i++;
                break;
            }
        }
        if (i < 0) {
            i = 0;
        }
        int nParaSize = m_mbBufBegin - i;
        byte[] buf = new byte[nParaSize];
        for (int j = 0; j < nParaSize; j++) {
			int tb = m_mbBuf.get(i + j);
			if (tb > MyEncode.a6()&&tb < MyEncode.a5()) {
				tb--;
            }
            buf[j] = (byte)tb;
        }
        String tempString = "";
        try {
            tempString = new String(buf, m_strCharsetName);
        } catch (Exception e) {

        }
        return tempString;
    }

    public String[] getBookMark() {

        return null;
    }

    /**
     * Places an image during forward layout. If it fits in the remaining height, it is registered
     * and n placeholder lines reserve its space. If it is taller than a whole page, it is scaled
     * to the visible height and placement is tried again. Otherwise it is handed to the next page
     * through nextPageBitmapBean, and the rest of this page is filled with blank lines.
     */
    public void showBitmapPD(Vector<PageFactoryNode> lines, String url,
                             PageBitmapBean pageBitmapBean, int bitmapW, int bitmapH,
                             int currentLines, int n) throws OutOfMemoryError{
        if (getLeftLineSpace(lines) >= bitmapH) {

            // 当前页面剩余的空间可以显示下bitmap,直接显示即可
            bitmapBeans.add(pageBitmapBean);// 收集起来以便重画
            // 图片占用的空行
            for (int j = 0; j < n; j++) {
                // Type 1 placeholder lines reserve the image height in line units, so later height
                // calculations count the image.
                lines.add(new PageFactoryNode(1, "",
                                (params[0] != null ? params[0] : ""),

                                (params[1] != null ? Integer.parseInt(params[1]
                                        .replace("\007", "")) : 0), -1, -1, -1,
                                "", null)

                );
            }
        } else if (bitmapH > mVisibleHeight) {// 一页显示不下，缩放到一页
            // After scaling to the page height, the image is centred again and the recursive call
            // retries with the new size.
            pageBitmapBean.bitmap = Util.scaleBitmapByH(
                    pageBitmapBean.bitmap, mVisibleHeight);
            pageBitmapBean.x = (int) (marginWidth + (mVisibleWidth - pageBitmapBean.bitmap
                    .getWidth()) / 2);

            pageBitmapBean.y = getCurrentLineSpace(lines)
                    + paragraphSpace;
            int i = bitmapH / mLineHeight;
            if (bitmapH % mLineHeight > 0) {// 处理不够一行的问题
                i++;
            }
            pageBitmapBean.lines = i;

            showBitmapPD(lines, url, pageBitmapBean,
                    pageBitmapBean.bitmap.getWidth(),
                    pageBitmapBean.bitmap.getHeight(), currentLines, i);
        } else {
            // 本页剩余空间不能显示下bitmap,则放到下一页显示
            nextPageBitmapBean = pageBitmapBean;
            // On the next page the image sits at the top margin.
            nextPageBitmapBean.y = marginTop;
            try {
                // The path's byte length is kept so that pageUp can step back over this marker.
                pageDownHasBitmapShowNextLength = url
                        .getBytes(m_strCharsetName).length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // 剩余空间补空行
            int leftLines = getLeftLineSpace(lines) / mLineHeight;
            for (int j = 0; j < leftLines; j++) {
                lines.add(new PageFactoryNode(1, "",
                                (params[0] != null ? params[0] : ""),

                                (params[1] != null ? Integer.parseInt(params[1]
                                        .replace("\007", "")) : 0), -1, -1, -1,
                                "", null)
                );
            }
            // During the forward layout that follows a backward turn, this also tells the next
            // pageDown to step back over the marker.
            if (isPageUp) {
                pageUpHasBitmapShowNext = true;
                try {
                    pageUpHasBitmapShowNextLength = url
                            .getBytes(m_strCharsetName).length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * 以字节为单位倒着处理，求出上一页的起始位置
     *
     */
    protected void pageUp() throws OutOfMemoryError{
        // The backward scan starts from m_mbBufBegin, clamped to 0.
        if (m_mbBufBegin < 0) {
            m_mbBufBegin = 0;
        }
        Vector<PageFactoryNode> lines = new Vector<PageFactoryNode>();
        String paramString = "";
        String strParagraph = "";
        int specialType = 0;// 0,text 1,图片 2,标题
        String url = null;
        String title = null;
        pageUpHasBitmapShowNext = false;
        // These flags are read by the pageDown that prePage calls next, so they are reset before
        // this walk decides them again.
        needSpaceLinesTop = false;
        needSpaceLinesBottom = false;
        spaceLines = 0;
        int m_fontSize = this.m_fontSize;
        // Placeholder lines for an image kept for the bottom of this page are collected first.
        // Earlier paragraphs are inserted in front of them, so they end up at the bottom.
        // needSpaceLinesBottom tells the following pageDown to reserve the same space.
        if (isPageUp && prePageBitmapBean != null) {// 先放入底图占用的行
            for (int h = 0; h < prePageBitmapBean.lines; h++) {
                lines.add(
                        0,
                        new PageFactoryNode(0, "", "", 0, -1, -1, -1, "",
                                params)
                );
            }
            bitmapBeans.add(prePageBitmapBean);
            prePageBitmapBean = null;
            needSpaceLinesBottom = true;
        }
        // The current page began with a carried-over image, so the start steps back over its
        // marker (path bytes plus two 0x08) and the backward scan includes it.
        if (pageDownHasBitmapShowNext) {
            m_mbBufBegin = m_mbBufBegin - pageDownHasBitmapShowNextLength - 2;
        }
        // Backward paragraph loop: continues while at least one line plus spacing is left and text
        // remains before the start.
        while ((getLeftLineSpace(lines) >= maxLineHeight)
                && m_mbBufBegin > 0) {
            boolean hasSpecial = false;
            specialType = 0;
            Vector<PageFactoryNode> paraLines = new Vector<PageFactoryNode>();
            int pSize = 0;
            int i = m_mbBufBegin - 1;
            byte b0;
            // Scans backwards for the previous paragraph's 0x0a, ignoring one at m_mbBufBegin − 1,
            // or for a 0x08. A 0x08 found this way is the closing delimiter of a marker.
            for (i = m_mbBufBegin - 1; i >= 0; i--) {
                b0 = m_mbBuf.get(i);
                if (b0 == 0x0a && i != m_mbBufBegin - 1) {// 换行符
                    i++;
                    break;
                } else if (b0 == 0x08) {// 0x08包围的是图片路径或标题
                    String specialString = null;
                    int h;
                    // Finds the opening 0x08 of the marker.
                    for (h = i - 1; h >= 0 && m_mbBuf.get(h) != 0x08; h--) {
                    }
                    // length counts the bytes between the delimiters. Example: opening at 100 and
                    // closing at 120 gives 19.
                    int length = i - h - 1;
                    if (i - length - 1 < 0) {
                        continue;
                    }
					byte []tempb = new byte[length];
					for (int x = 0;x < length; x++) {
						int tb = m_mbBuf.get(i-length+x);
						if (tb > MyEncode.a6()&&tb < MyEncode.a5()) {
							tb--;
                        }
						tempb[x] = (byte)tb;
					}
                    try {
                        specialString = new String(tempb, m_strCharsetName);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if (specialString != null&&specialString.indexOf(FusionCode.SD_PATH) != -1) {
                        hasSpecial = true;
                        specialType = 1;
                        url = specialString;
                        // i moves to the opening delimiter, so the pass covers the marker and
                        // whatever follows it up to m_mbBufBegin.
                        i = i - (length + 1);
                        break;
                    } else if (specialString != null&&specialString.indexOf("epubtitle:") != -1) {
                        hasSpecial = true;
                        specialType = 2;
                        title = specialString;
                        i = i - (length + 1);
                        break;
                    }
                    // For any other 0x08, the pass starts one byte before it.
                    i = i - 1;
                    break;
                }
            }
            // With no newline before the file start, the loop leaves i at −1, which is clamped to
            // 0.
            if (i < 0) {
                i = 0;
            }
            int nParaSize = (int) m_mbBufBegin - i;
            byte[] buf = new byte[nParaSize];
            for (int j = 0; j < nParaSize; j++) {
				int tb = m_mbBuf.get(i+j);
				if (tb > MyEncode.a6()&&tb < MyEncode.a5()) {
					tb--;
                }
                buf[j] = (byte)tb;
            }
            byte[] paraBuf = buf;

            // The start moves back by the whole pass, and the trim below may move it forward
            // again.
            m_mbBufBegin -= paraBuf.length;
            try {
                strParagraph = new String(paraBuf, m_strCharsetName);
                if (hasSpecial) {
                    if (specialType == 1) {
                        strParagraph = strParagraph.replace("\b" + url
                                + "\b", "");
                    } else if (specialType == 2) {
                        strParagraph = strParagraph.replaceAll("\b", "");
                        strParagraph = strParagraph.replaceAll("epubtitle:",
                                "");
                    }
                } else {
                    int position7 = strParagraph.indexOf("\007");
                    if (position7 != -1) {
                        // paramString is also used by the trim below to give back the parameter
                        // bytes together with the first removed line.
                        paramString = strParagraph.substring(0, position7);// 保存段落参数
                        strParagraph = strParagraph.substring(position7 + 1);
                        if (paramString.indexOf(":") != -1) {
                            params = paramString.split(":");
                        } else {
                            params = new String[7];
                        }
                    }
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            // Line endings are removed without being counted; the trim below works from the
            // content of each line.
            strParagraph = strParagraph.replaceAll("\r\n", "");
            strParagraph = strParagraph.replaceAll("\n", "");

            // Unlike pageDown, the whole paragraph is broken into lines. Overflow is handled
            // afterwards by dropping lines from the top.
            while (strParagraph.length() > 0) {
                int tempFontSize = (int) (((params.length > 2 && !" ".equals(params[2])) && params[2] != null ? (params[2].endsWith("px") ? (Float
                        .parseFloat(params[2].replace("px", "")) * LogicFace.density)
                        : m_fontSize)
                        : m_fontSize) + fontChangeSize);
                mPaint.setTextSize(tempFontSize);
                int nSize;
                if (pSize == 0&&isNewBook==1) {
                    nSize = mPaint.breakText(strParagraph, true,
                            mVisibleWidth - mPaint.measureText("\u3000\u3000"),
                            null);
                } else {
                    nSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);
                }
                if (specialType == 2) {
                    paraLines.add(new PageFactoryNode(2, strParagraph.substring(0, nSize), "",
                                    0, pSize, -1, -1, "",
                                    null)

                    );
                } else {
                    paraLines.add(new PageFactoryNode(0, strParagraph.substring(0, nSize), "",
                                    0, pSize, -1, -1, "",

                                    params)

                    );
                }
                pSize += nSize;
                strParagraph = strParagraph.substring(nSize);
            }
            // The paragraph's lines go in front of everything collected so far, because the walk
            // moves backwards.
            lines.addAll(0, paraLines);

            // The pass began with an image marker, so the image is placed above the text that
            // follows it.
            if (hasSpecial && specialType == 1) {
                int currentLines = lines.size();
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeFile(url);
                } catch (java.lang.Error e) {
                    e.printStackTrace();
                    System.gc();
                }
                if (bitmap != null) {
                    int bitmapW = bitmap.getWidth();
                    int bitmapH = bitmap.getHeight();
                    if (bitmapW > mVisibleWidth) {
                        bitmap = Util.scaleBitmapByW(bitmap,
                                mVisibleWidth);
                        bitmapW = bitmap.getWidth();
                        bitmapH = bitmap.getHeight();
                    }

                    PageBitmapBean pageBitmapBean = new PageBitmapBean();
                    pageBitmapBean.bitmap = bitmap;
                    pageBitmapBean.x = (int) (marginWidth + (mVisibleWidth - bitmapW) / 2);
                    pageBitmapBean.y = marginTop + getLeftLineSpace(lines)
                            - bitmapH;
                    // This y wins over the line before it. It is measured up from screenHeight −
                    // marginBottom by the image height and by getCurrentLineSpace of the lines
                    // collected so far.
                    pageBitmapBean.y = LogicFace.screenHeight - marginBottom
                            - bitmapH - getCurrentLineSpace(lines);

                    pageBitmapBean.filePath = url;// 为了显示大图
                    // Line count rounds up, as in pageDown.
                    int n = bitmapH / mLineHeight;
                    if (bitmapH % mLineHeight > 0) {
                        n++;
                    }
                    pageBitmapBean.lines = n;
                    showBitmapPU(lines, url, pageBitmapBean, currentLines,
                            bitmapW, bitmapH, n);
                }

            }

        }// 本页结束

        // 再计算lines的第一行是否排列完整，超出的行去掉
        int l = 0;
        // Paragraphs were added whole, so the lines can exceed the page. While the remaining space
        // is negative, lines are dropped from the top and m_mbBufBegin moves forward by their
        // bytes, so the page ends where the current page begins. This is skipped when the last
        // pass was an image.
        if (specialType != 1) {
            while (getLeftLineSpace(lines) < 0
                    && m_mbBufBegin != 0) {
                try {
                    if (specialType == 2) {
                        // A heading at the top that overflows is removed: the start moves past its
                        // whole marker and every type 2 line is dropped.
                        m_mbBufBegin += ("\b" + title + "\b")
                                .getBytes(m_strCharsetName).length;
                        for (int k = lines.size() - 1; k >= 0; k--) {
                            if (lines.get(k).type == 2) {
                                lines.remove(k);
                            }
                        }
                    } else {
                        // The first removed line also gives back the paragraph's parameter bytes
                        // and, when indenting, the 0x07. Example: parameters "3:7" with a 10-byte
                        // first line add 3 + 1 + 10 = 14 bytes.
                        if (l == 0) {
                            m_mbBufBegin += (lines.get(0).content
                                    + paramString + (isNewBook == 1 ? "\007" : ""))
                                    .getBytes(m_strCharsetName).length;
                        } else {
                            m_mbBufBegin += (lines.get(0).content)
                                    .getBytes(m_strCharsetName).length;
                        }
                        l++;
                        lines.remove(0);// 删除lines的首行
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        // Updates LogicFace.isFirstPage for the new start without moving it.
        isPreFirstPage();
        // The lines built here are discarded. Only the start offset is kept, and the pageDown that
        // prePage calls next lays the page out forward from it.
        m_mbBufEnd = m_mbBufBegin;
        isPageDown = false;
        isPageUp = true;
    }

    /**
     * Backward counterpart of showBitmapPD. If the image fits, n placeholder lines are put in
     * front. If it is taller than a page, it is scaled to the visible height and placement is
     * tried again. Otherwise it goes to the bottom of the page before through prePageBitmapBean,
     * the top of this page is filled with blank lines, and m_mbBufBegin moves past the marker so
     * this page starts after it.
     */
    public void showBitmapPU(Vector<PageFactoryNode> lines, String url,
                             PageBitmapBean pageBitmapBean, int currentLines, int bitmapW,
                             int bitmapH, int n) throws OutOfMemoryError{
        if (getLeftLineSpace(lines) >= bitmapH) {// 当前页面剩余的空间可以显示下bitmap,直接显示即可
            for (int h = 0; h < n; h++) {
                lines.add(0, new PageFactoryNode(0, "", "", 0, -1, -1, -1, "", params)
                );
            }

        }
        else if (bitmapH > mVisibleHeight) {// 一页显示不下，缩放到一页

            pageBitmapBean.bitmap = Util.scaleBitmapByH(
                    pageBitmapBean.bitmap, mVisibleHeight);
            pageBitmapBean.x = (int) (marginWidth + (mVisibleWidth - pageBitmapBean.bitmap
                    .getWidth()) / 2);

            // y of the scaled image: the default height of the lines before it, plus the top
            // margin and paragraph spacing.
            pageBitmapBean.y = mLineHeight * currentLines + marginTop
                    + paragraphSpace;
            int i = bitmapH / mLineHeight;
            if (bitmapH % mLineHeight > 0) {// 处理不够一行的问题
                i++;
            }
            pageBitmapBean.lines = i;

            showBitmapPU(lines, url, pageBitmapBean,
                    currentLines,
                    pageBitmapBean.bitmap.getWidth(),
                    pageBitmapBean.bitmap.getHeight(), i);
        } else {// 本页剩余空间不能显示下bitmap,则放到前一页底部
            prePageBitmapBean = pageBitmapBean;

            // On the page before, the image's bottom edge touches the bottom margin.
            prePageBitmapBean.y = LogicFace.screenHeight - marginBottom
                    - bitmapH;
            // 剩余空间补空行
            int leftLines = getLeftLineSpace(lines) / mLineHeight;
            for (int h = 0; h < leftLines; h++) {
                lines.add(0, new PageFactoryNode(0, "", "", 0, -1, -1, -1, "", params)

                );
            }

            // Recorded so that the following pageDown adds the same number of blank lines at the
            // top.
            needSpaceLinesTop = true;
            spaceLines = leftLines;
            String speString = "\b" + url + "\b";
            int length = 0;
            try {
                length = speString.getBytes(m_strCharsetName).length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The start moves forward past "\b" + url + "\b", so this page no longer includes the
            // image marker.
            m_mbBufBegin += length;
        }
    }

    /**
     * Sets LogicFace.isFirstPage by probing backwards with m_preBufBegin until mLineCount
     * default-size lines have been counted. It reports a first page as soon as a paragraph read
     * reaches byte 0. Bytes are decoded as they are, with no MyEncode shift and no marker
     * handling.
     */
    protected void isPreFirstPage() {// 是否为第一页
        // 不会改变mbBufBegin
        if (m_mbBufBegin > 0) {
            m_preBufBegin = m_mbBufBegin;
            Vector<String> lines = new Vector<String>();
            String strParagraph = "";
            // Whole paragraphs are counted, so the probe can go past mLineCount lines before it
            // stops.
            while (lines.size() < mLineCount && m_preBufBegin > 0) {
                Vector<String> paraLines = new Vector<String>();
                byte[] paraBuf = readParagraphPre(m_preBufBegin);
                m_preBufBegin -= paraBuf.length;
                if (m_preBufBegin <= 0) {
                    LogicFace.isFirstPage = true;
                    return;
                }
                try {
                    strParagraph = new String(paraBuf, m_strCharsetName);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                strParagraph = strParagraph.replaceAll("\r\n", "");
                strParagraph = strParagraph.replaceAll("\n", "");

                while (strParagraph.length() > 0) {
                    mPaint.setTextSize(m_fontSize+fontChangeSize);
                    int nSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);
                    paraLines.add(strParagraph.substring(0, nSize));
                    strParagraph = strParagraph.substring(nSize);
                }
                lines.addAll(0, paraLines);
            }
            LogicFace.isFirstPage = false;
        } else {
            LogicFace.isFirstPage = true;
        }
    }

    /**
     * Looks ahead from m_mbBufEnd with m_nextBufEnd. If a paragraph read before mLineCount lines
     * are filled reaches the end of the file, it sets LogicFace.isLastPage and calls
     * readCompleteNotify(true); otherwise it clears both.
     */
    protected void isNextLastPage() {
        if (m_mbBufEnd < m_mbBufLen) {
            m_nextBufEnd = m_mbBufEnd;
            Vector<String> lines = new Vector<String>();
            String strParagraph = "";
            String strReturn = "";
            while (lines.size() < mLineCount && m_nextBufEnd < m_mbBufLen) {
                byte[] paraBuf = readParagraphNext(m_nextBufEnd);
                m_nextBufEnd += paraBuf.length;
                // The end of the file counts as reached as soon as a paragraph read touches it,
                // before that paragraph's lines are counted.
                if (m_nextBufEnd >= m_mbBufLen) {
                    LogicFace.isLastPage = true;
                    LogicFace.getInstance().readCompleteNotify(true);
                    return;
                }
                try {
                    strParagraph = new String(paraBuf, m_strCharsetName);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if ((strParagraph.indexOf("\r\n")) != -1) {
                    strReturn = "\r\n";
                    strParagraph = strParagraph.replaceAll("\r\n", "");
                } else if ((strParagraph.indexOf("\n")) != -1) {
                    strReturn = "\n";
                    strParagraph = strParagraph.replaceAll("\n", "");
                }

                while (strParagraph.length() > 0) {
                    mPaint.setTextSize(m_fontSize+fontChangeSize);
                    int nSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);
                    lines.add(strParagraph.substring(0, nSize));
                    strParagraph = strParagraph.substring(nSize);
                    // Once the line budget is met, the unbroken tail is given back below, and the
                    // outer loop ends.
                    if (lines.size() >= mLineCount) {
                        break;
                    }
                }
                if (strParagraph.length() != 0) {
                    try {
                        m_nextBufEnd -= (strParagraph + strReturn)
                                .getBytes(m_strCharsetName).length;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            LogicFace.isLastPage = false;
            LogicFace.getInstance().readCompleteNotify(false);
        } else {
            LogicFace.isLastPage = true;
        }
    }

    // 上一页面
    public void prePage() throws IOException,OutOfMemoryError{
        // A backward turn discards the reload state of the page being left and clears the
        // last-page status. From byte 0, only m_isfirstPage changes and the page stays as it is.
        nextPageBitmapBeanForReload = null;
        needSpaceLinesTopForRelaod = false;
        LogicFace.isLastPage = false;
        LogicFace.getInstance().readCompleteNotify(false);
        if (m_mbBufBegin <= 0) {
            m_mbBufBegin = 0;
            m_isfirstPage = true;
            return;
        } else {
            m_isfirstPage = false;
        }
        // Carry-over from forward layout must not leak into the page being rebuilt.
        nextPageBitmapBean = null;
        pageUpHasBitmapShowNext = false;
        m_lines.clear();
        bitmapBeans.clear();
        // Order matters: pageUp finds the start, sets m_mbBufEnd to it and sets isPageUp, and then
        // pageDown lays the page out from there with the spacing flags pageUp left.
        pageUp();
        m_lines = pageDown();
        calculatePercent();
        isReload = false;
    }

    // 跳转后的下一页面
    public void jumpNextPage() throws IOException {
        // Lays out a page at an offset already stored in m_mbBufEnd, such as a search or sync
        // result. jumpPageDown first moves that offset to a boundary it can lay out from.
        nextPageBitmapBeanForReload = null;
        needSpaceLinesTopForRelaod = false;
        prePageBitmapBean = null;
        LogicFace.isFirstPage = false;
        if (m_mbBufEnd >= m_mbBufLen) {
            // At or past the end, the page restarts 100 bytes before the end, or at 0 for shorter
            // files. Example: length 5000 gives 4900.
            m_mbBufEnd=Math.max(0, m_mbBufLen-100);
        }else{
            m_islastPage = false;
        }
        m_lines.clear();
        bitmapBeans.clear();
        nextPageBitmapBean = null;
        m_mbBufBegin = m_mbBufEnd;
        m_lines = jumpPageDown();
        isNextLastPage();
        calculatePercent();
        isPageDown = true;
        isPageUp = false;
        isReload = false;
    }

    /**
     * Like pageDown, but it first moves m_mbBufEnd from an arbitrary offset to the next position
     * it can lay out from. That is after the next 0x0a, after a complete image or title marker,
     * just after another 0x08, or three bytes past a byte −17 followed by −67. It skips pageDown's
     * carried-image handling at the top, and its loop needs strictly more than maxLineHeight left.
     */
    protected Vector<PageFactoryNode> jumpPageDown() {
        prePageBitmapBean = null;// 清空imagebitmap
        String strParagraph = "";
        Vector<PageFactoryNode> lines = new Vector<PageFactoryNode>();
        String strReturn = "";
        String url = null;
        String title = null;
        pageDownHasBitmapShowNext = false;

        int specialType;
        String comment = null;
        int m_fontSize = this.m_fontSize;

        int i=m_mbBufEnd;
        // Offset 0 is already a paragraph start, so the boundary search is skipped.
        if (m_mbBufEnd>0){
            // 从跳转位置向后找到下一个段落的开头
            byte b0=0;
            byte b1=0;
            while (i < m_mbBufLen) {
                b0 = m_mbBuf.get(i);

                if (i+1 < m_mbBufLen){
                    b1 = m_mbBuf.get(i+1);
                }
                // The jump lands three bytes past the pair.
                if (b0 == -17&&b1 == -67) {
                    m_mbBufEnd = i+3;
                    m_mbBufBegin = m_mbBufEnd;
                    break;
                }
                // The page begins right after the newline.
                if (b0 == 0x0a) {// 换行符
                    m_mbBufEnd = i+1;
                    m_mbBufBegin = m_mbBufEnd;
                    break;
                }else
                if (b0 == 0x08) {// 0x08包围的是图片路径或标题

                    int j = i+1;
                    String specialString = null;
                    // The closing delimiter is searched for at most 100 bytes ahead.
                    while (j < m_mbBufLen && m_mbBuf.get(j) != 0x08 && j - (i+1) < 100 && j < m_mbBufLen - 1) {
                        j++;
                    }
                    int length = j - (i+1);
                    if (i+1+length-1>=m_mbBufLen) {
                        i=i+1;
                        continue;
                    }
					byte []tempb = new byte[length];
					for (int x = 0;x < length; x++) {
						int tb = m_mbBuf.get(i+1+x);
						if (tb > MyEncode.a6()&&tb < MyEncode.a5()) {
							tb--;
                        }
						tempb[x] = (byte)tb;
					}
                    try {
                        specialString = new String(tempb, m_strCharsetName);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if (specialString != null&&specialString.indexOf(FusionCode.SD_PATH) != -1) {
                        // length + 2 moves past both delimiters, so the page starts right after
                        // the complete marker.
                        i = i + length + 2;
                        m_mbBufEnd = i;
                        m_mbBufBegin = m_mbBufEnd;
                        break;
                    } else if (specialString != null&&specialString.indexOf("epubtitle:") != -1) {
                        i = i + length + 2;
                        m_mbBufEnd = i;
                        m_mbBufBegin = m_mbBufEnd;
                        break;
                    }
                    // An unrecognised 0x08 is stepped over by one byte.
                    m_mbBufEnd = i+1;
                    m_mbBufBegin = m_mbBufEnd;
                    break;
                }

                i=i+1;
            }
        }

        // From here on, the paragraph loop repeats pageDown's: marker handling, parameter
        // recovery, line breaking and giving back any tail that does not fit.
        while ((getLeftLineSpace(lines) > (maxLineHeight))
                && m_mbBufEnd < m_mbBufLen) {

            PageFactoryNode tempFactoryNode = null;
            byte b0;
            boolean hasSpecial = false;// 是否为图片或其它特殊符号
            specialType = 0;// 0,text 1,图片 2,标题
            int pSize = 0;
            int i1 = m_mbBufEnd;
            while (i1 < m_mbBufLen) {
                b0 = m_mbBuf.get(i1++);
                if (b0 == 0x0a) {// 换行符
                    break;
                }
                if (b0 == 0x08) {// 0x08包围的是图片路径或标题
                    int j = i1;
                    String specialString = null;
                    while (j < m_mbBufLen && m_mbBuf.get(j) != 0x08 && j < m_mbBufLen - 1) {
                        j++;
                    }
                    int length = j - i1;
                    if (i1+length-1>=m_mbBufLen) {
                        continue;
                    }
					byte []tempb = new byte[length];
					for (int x = 0;x < length; x++) {
						int tb = m_mbBuf.get(i1+x);
						if (tb > MyEncode.a6()&&tb < MyEncode.a5()) {
							tb--;
                        }
						tempb[x] = (byte)tb;
					}
                    try {
                        specialString = new String(tempb, m_strCharsetName);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if (specialString != null&&specialString.indexOf(FusionCode.SD_PATH) != -1) {
                        hasSpecial = true;
                        specialType = 1;
                        url = specialString;
                        i1 = i1 + length + 1;
                    } else if (specialString != null&&specialString.indexOf("epubtitle:") != -1) {
                        hasSpecial = true;
                        specialType = 2;
                        title = specialString;
                        i1 = i1 + length + 1;
                    }
                    break;
                }
            }
            int nParaSize = i1 - m_mbBufEnd;
            byte[] buf = new byte[nParaSize];
            for (i1 = 0; i1 < nParaSize; i1++) {
				int tb = m_mbBuf.get(m_mbBufEnd + i1);
				if (tb > MyEncode.a6()&&tb < MyEncode.a5()) {
					tb--;
                }
                buf[i1] = (byte)tb;
            }
            byte[] paraBuf = buf;


            int start = m_mbBufEnd;
            int end = -1;

            m_mbBufEnd += paraBuf.length;
            try {
                strParagraph = new String(paraBuf, m_strCharsetName);

                if (hasSpecial) {
                    if (specialType == 1) {
                        strParagraph = strParagraph.replace("\b" + url
                                + "\b", "");
                    } else if (specialType == 2) {
                        strParagraph = strParagraph.replaceAll("\b", "");
                        strParagraph = strParagraph.replaceAll("epubtitle:",
                                "");

                    }

                } else {
                    int position7 = strParagraph.indexOf("\007");

                    String paramString = "";
                    if (position7 != -1) {
                        paramString = strParagraph.substring(0, position7);
                        // start skips the parameter bytes, so node offsets point at the text.
                        start = start+strParagraph.substring(0,
                                position7 + 1).getBytes(m_strCharsetName).length;
                        strParagraph = strParagraph.substring(position7 + 1);
                        if (paramString.indexOf(":") != -1) {
                            params = paramString.split(":");
                        } else {
                            params = new String[7];
                        }
                    } else {
                        if (!"\n".equals(strParagraph)) {// 防止行首的换行符
                            // A landing point inside a paragraph takes its parameters and the
                            // count of characters already passed from getHeadString, so that line
                            // is not indented.
                            String headString = getHeadString();
                            position7 = headString.indexOf("\007");
                            if (position7 != -1) {
                                paramString = headString
                                        .substring(0, position7);
                                if (paramString.indexOf(":") != -1) {
                                    params = paramString.split(":");
                                    pSize = headString
                                            .substring(position7 + 1)
                                            .length();// 段落前面已显示的字数
                                } else {
                                    params = new String[7];
                                }
                            }
                        }
                    }
                }

            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            if ((strParagraph.indexOf("\r\n")) != -1) {
                strReturn = "\r\n";
                strParagraph = strParagraph.replaceAll("\r\n", "");
            } else if ((strParagraph.indexOf("\n")) != -1) {
                strReturn = "\n";
                strParagraph = strParagraph.replaceAll("\n", "");
            }



            while (strParagraph.length() > 0) {
                int tempFontSize = (int) (((params.length > 2 && !" ".equals(params[2])) && params[2] != null ? (params[2].endsWith("px") ? (Float
                        .parseFloat(params[2].replace("px", "")) * LogicFace.density)
                        : m_fontSize)
                        : m_fontSize) + fontChangeSize);
                mPaint.setTextSize(tempFontSize);
                int nSize;
                // Room for the first-line indent is reserved unless the text already starts with
                // an ideographic space.
                if (pSize == 0&&isNewBook==1) {
                    // 段落首行，需要判断该段落开头是否已有"\u3000"
                    if (!strParagraph.startsWith("\u3000")) {
                        nSize = mPaint.breakText(strParagraph, true,
                                mVisibleWidth - mPaint.measureText("\u3000\u3000"),
                                null);
                    } else {
                        nSize = mPaint.breakText(strParagraph, true,
                                mVisibleWidth, null);
                    }
                } else {
                    nSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);
                }
                String content = strParagraph.substring(0, nSize);
                if (specialType == 2) {
                    lines.add(new PageFactoryNode(2, content,
                                    (params[0] != null ? params[0] : ""),

                                    (params[1] != null ? Integer.parseInt(params[1]
                                            .replace("\007", "")) : 0), -1, -1,
                                    -1, "", null)
                    );
                } else {
                    try {
                        end = start + content.getBytes(m_strCharsetName).length;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    tempFactoryNode = new PageFactoryNode(0, content,
                            (params[0] != null ? params[0] : ""),
                            (params[1] != null ? Integer.parseInt(params[1]
                                    .replace("\007", "")) : 0), pSize, start,
                            end, comment, params);
                    lines.add(tempFactoryNode);
                    start = end;
                }

                pSize += nSize;
                strParagraph = strParagraph.substring(nSize);
                int nextLineHeight = mLineHeight;
                if (tempFactoryNode != null && tempFactoryNode.line_height != -1) {
                    nextLineHeight = tempFactoryNode.line_height + fontChangeSize;
                }
                if (strParagraph.length() == 0) {// 段落结束
                    nextLineHeight += paragraphSpace;
                }

                if (getLeftLineSpace(lines) < nextLineHeight) {
                    break;
                }
            }
            // The tail that did not fit is given back, and a heading that does not fit becomes
            // blank type 0 lines, as in pageDown.
            if (strParagraph.length() != 0) {
                try {
                    if (specialType == 2) {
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

                                                (params[0] != null ? params[0]
                                                        : ""),
                                                (params[1] != null ? Integer
                                                        .parseInt(params[1]
                                                                .replace("\007",
                                                                        "")) : 0),
                                                0, -1, -1, "", params)

                                );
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
            if (hasSpecial && specialType == 1) {
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeFile(url);
                } catch (java.lang.Error e) {
                    e.printStackTrace();
                    System.gc();
                }
                if (bitmap != null) {
                    int bitmapW = bitmap.getWidth();
                    int bitmapH = bitmap.getHeight();
                    if (bitmapW > mVisibleWidth) {
                        bitmap = Util.scaleBitmapByW(bitmap,
                                mVisibleWidth);
                        bitmapW = bitmap.getWidth();
                        bitmapH = bitmap.getHeight();
                    }
                    int currentLines = lines.size();
                    PageBitmapBean pageBitmapBean = new PageBitmapBean();
                    pageBitmapBean.bitmap = bitmap;
                    pageBitmapBean.x = (int) (marginWidth + (mVisibleWidth - bitmapW) / 2);
                    // Same image placement as pageDown, through showBitmapPD.
                    pageBitmapBean.y = getCurrentLineSpace(lines) + paragraphSpace;
                    pageBitmapBean.filePath = url;// 为了显示大图
                    int n = bitmapH / mLineHeight;
                    if (bitmapH % mLineHeight > 0) {
                        n++;
                    }
                    pageBitmapBean.lines = n;
                    showBitmapPD(lines, url, pageBitmapBean, bitmapW,
                            bitmapH, currentLines, n);

                }

            }
        }// 本页结束
        return lines;
    }
    /**
     * Moves forward one page. At the end of the file with no carried image, it only sets
     * m_islastPage and notifies. Otherwise the next page starts at the current m_mbBufEnd,
     * pageDown lays it out, and the last-page status, the progress and the direction flag are
     * refreshed.
     */
    public void nextPage() throws IOException,OutOfMemoryError {
        nextPageBitmapBeanForReload = null;
        needSpaceLinesTopForRelaod = false;
        prePageBitmapBean = null;
        LogicFace.isFirstPage = false;
        // A carried image still needs a page of its own, so the end of the file alone does not
        // make this the last page.
        if (m_mbBufEnd >= m_mbBufLen && nextPageBitmapBean == null) {
            m_islastPage = true;
            LogicFace.getInstance().readCompleteNotify(true);
        } else {
            m_islastPage = false;
            m_lines.clear();
            bitmapBeans.clear();
            // The new page starts where the shown one ended.
            m_mbBufBegin = m_mbBufEnd;
            m_lines = pageDown();
            isNextLastPage();
            calculatePercent();
            // The direction flags tell the next layout call which kind of carry-over state is
            // valid.
            isPageDown = true;
            isPageUp = false;
            isReload = false;
            pageUpHasBitmapShowNext = false;
        }
    }

    /**
     * 重新排版当前页
     *
     * @throws UnsupportedEncodingException
     */
    public void reLoadPage() throws UnsupportedEncodingException,OutOfMemoryError {
        // Lays out the current page again from m_mbBufBegin, for example after a font change. The
        // top lines added by the last turn are rebuilt: after a forward turn the carried image,
        // whose line count is recomputed with the current mLineHeight, and after a backward turn
        // the saved blank lines.
        isReload = true;
        m_lines.clear();
        bitmapBeans.clear();
        nextPageBitmapBean = null;
        m_mbBufEnd = m_mbBufBegin;

        String strParagraph = "";
        int specialType;
        Vector<PageFactoryNode> lines = new Vector<PageFactoryNode>();
        String strReturn = "";
        String url = null;
        String title = null;
        pageDownHasBitmapShowNext = false;
        String comment = null;
        int m_fontSize = this.m_fontSize;
        byte b0;

        if ((isPageDown) && nextPageBitmapBeanForReload != null) {
            // Example: a 100 px image with 40 px lines takes 3 lines.
            int bitmapH = nextPageBitmapBeanForReload.bitmap.getHeight();
            int n = bitmapH / mLineHeight;
            if (bitmapH % mLineHeight > 0) {// 处理不够一行的问题
                n++;
            }
            bitmapBeans.add(nextPageBitmapBeanForReload);
            for (int j = 0; j < n; j++) {
                lines.add(new PageFactoryNode(1, "", "", 0, 0, -1, -1, "", null));
            }
        } else if ((isPageUp) && needSpaceLinesTopForRelaod) {
            for (int j = 0; j < spaceLinesForRelaod; j++) {
                lines.add(new PageFactoryNode(1, "", "", 0, 0, -1, -1, "", null));
            }
        }

        // The paragraph loop matches pageDown's, and its lines become m_lines directly.
        while ((getLeftLineSpace(lines) >= (maxLineHeight))
                && m_mbBufEnd < m_mbBufLen) {

            PageFactoryNode tempFactoryNode = null;
            boolean hasSpecial = false;
            specialType = 0;
            int pSize = 0;
            int i = m_mbBufEnd;
            while (i < m_mbBufLen) {
                b0 = m_mbBuf.get(i++);
                if (b0 == 0x0a) {// 换行符
                    break;
                }
                if (b0 == 0x08) {// 0x08包围的是图片路径或标题
                    int j = i;
                    String specialString = null;
                    while (j < m_mbBufLen && m_mbBuf.get(j) != 0x08 && j < m_mbBufLen - 1) {
                        j++;
                    }
                    int length = j - i;
                    if (i+length-1>=m_mbBufLen) {
                        continue;
                    }
					byte []tempb = new byte[length];
					for (int x = 0;x < length; x++) {
						int tb = m_mbBuf.get(i+x);
						if (tb > MyEncode.a6()&&tb < MyEncode.a5()) {
							tb--;
                        }
						tempb[x] = (byte)tb;
					}
                    try {
                        specialString = new String(tempb, m_strCharsetName);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if (specialString != null&&specialString.indexOf(FusionCode.SD_PATH) != -1) {
                        hasSpecial = true;
                        specialType = 1;
                        url = specialString;
                        i = i + length + 1;
                    } else if (specialString != null&&specialString.indexOf("epubtitle:") != -1) {
                        hasSpecial = true;
                        specialType = 2;
                        title = specialString;
                        i = i + length + 1;
                    }
                    break;
                }
            }

            int nParaSize = i - m_mbBufEnd;
            byte[] buf = new byte[nParaSize];
            for (i = 0; i < nParaSize; i++) {
				int tb = m_mbBuf.get(m_mbBufEnd + i);
				if (tb > MyEncode.a6()&&tb < MyEncode.a5()) {
					tb--;
                }
                buf[i] = (byte)tb;
            }
            byte[] paraBuf = buf;

            int start = m_mbBufEnd;
            int end = -1;

            m_mbBufEnd += paraBuf.length;
            try {
                strParagraph = new String(paraBuf, m_strCharsetName);
                if (hasSpecial) {
                    if (specialType == 1) {
                        strParagraph = strParagraph.replace("\b" + url
                                + "\b", "");
                    } else if (specialType == 2) {
                        strParagraph = strParagraph.replaceAll("\b", "");
                        strParagraph = strParagraph.replaceAll("epubtitle:",
                                "");
                    }

                } else {
                    int position7 = strParagraph.indexOf("\007");

                    String paramString = "";
                    if (position7 != -1) {
                        paramString = strParagraph.substring(0, position7);
                        start = start+strParagraph.substring(0,
                                position7 + 1).getBytes(m_strCharsetName).length;
                        strParagraph = strParagraph.substring(position7 + 1);
                        if (paramString.indexOf(":") != -1) {
                            params = paramString.split(":");
                        } else {
                            params = new String[7];
                        }

                    } else {
                        if (!"\n".equals(strParagraph)) {
                            String headString = getHeadString();
                            position7 = headString.indexOf("\007");
                            if (position7 != -1) {
                                paramString = headString
                                        .substring(0, position7);
                                if (paramString.indexOf(":") != -1) {
                                    params = paramString.split(":");
                                    pSize = headString
                                            .substring(position7 + 1)
                                            .length();
                                } else {
                                    params = new String[7];
                                }
                            }

                        }
                    }
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            if ((strParagraph.indexOf("\r\n")) != -1) {
                strReturn = "\r\n";
                strParagraph = strParagraph.replaceAll("\r\n", "");
            } else if ((strParagraph.indexOf("\n")) != -1) {
                strReturn = "\n";
                strParagraph = strParagraph.replaceAll("\n", "");
            }

            while (strParagraph.length() > 0) {
                int tempFontSize = (int) (((params.length > 2 && !" ".equals(params[2])) && params[2] != null ? (params[2].endsWith("px") ? (Float
                        .parseFloat(params[2].replace("px", "")) * LogicFace.density)
                        : m_fontSize)
                        : m_fontSize) + fontChangeSize);
                mPaint.setTextSize(tempFontSize);
                int nSize;
                if (pSize == 0&&isNewBook==1) {
                    if (!strParagraph.startsWith("\u3000")) {
                        nSize = mPaint.breakText(
                                strParagraph,
                                true,
                                mVisibleWidth - mPaint.measureText("\u3000\u3000"),
                                null
                        );
                    } else {
                        nSize = mPaint.breakText(strParagraph,
                                true, mVisibleWidth, null
                        );
                    }
                } else {
                    nSize = mPaint.breakText(strParagraph, true,
                            mVisibleWidth, null
                    );
                }
                String content = strParagraph.substring(0, nSize);
                if (specialType == 2) {
                    lines.add(new PageFactoryNode(2, content,
                                    (params[0] != null ? params[0] : ""),

                                    (params[1] != null ? Integer.parseInt(params[1]
                                    		.replace("\007", ""))
                                            : 0),
                                    -1, -1, -1, "", null)
                    );
                } else {
                    try {
                        end = start + content.getBytes(m_strCharsetName).length;// 算字节长度
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    tempFactoryNode = new PageFactoryNode(0, content,
                            (params[0] != null ? params[0] : ""),
                            (params[1] != null ? Integer.parseInt(params[1]
                                    .replace("\007", "")) : 0), pSize,
                            start, end, comment, params);
                    lines.add(tempFactoryNode);
                    start = end;
                }

                pSize += nSize;
                strParagraph = strParagraph.substring(nSize);
                // Unlike pageDown, a default-height line here needs maxLineHeight whether or not
                // the paragraph has ended.
                int nextLineHeight = tempFactoryNode != null ? (tempFactoryNode.line_height == -1 ? maxLineHeight
                        : (tempFactoryNode.line_height + fontChangeSize))
                        : maxLineHeight;

                if (getLeftLineSpace(lines) < nextLineHeight) {
                    break;
                }
            }
            if (strParagraph.length() != 0) {
                try {
                    if (specialType == 2) {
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

                                                (params[0] != null ? params[0]
                                                        : ""),
                                                (params[1] != null ? Integer
                                                        .parseInt(params[1]
                                                                .replace("\007",
                                                                        "")) : 0),
                                                0, -1, -1, "", params)

                                );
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
            if (hasSpecial && specialType == 1) {
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeFile(url);
                } catch (java.lang.Error e) {
                    e.printStackTrace();
                    System.gc();
                }
                if (bitmap != null) {
                    int bitmapW = bitmap.getWidth();
                    int bitmapH = bitmap.getHeight();
                    if (bitmapW > mVisibleWidth) {
                        bitmap = Util.scaleBitmapByW(bitmap,
                                mVisibleWidth);
                        bitmapW = bitmap.getWidth();
                        bitmapH = bitmap.getHeight();
                    }
                    int currentLines = lines.size();
                    PageBitmapBean pageBitmapBean = new PageBitmapBean();
                    pageBitmapBean.bitmap = bitmap;
                    pageBitmapBean.x = (int) (marginWidth + (mVisibleWidth - bitmapW) / 2);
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
        // m_lines is replaced here, and the carry-over fields hold whatever this layout decided.
        m_lines = lines;

        // The paint is left at the book-name size, and every draw pass sets its own sizes again.
        mPaint.setTextSize(bookNameTextSize);
    }

    /**
     * Variant of showBitmapPD that estimates the used height as mLineHeight × currentLines, as if
     * every line had the default height. An image that does not fit goes to nextPageBitmapBean,
     * and the rest of the page is filled with blank lines.
     */
    public void showBitmapReload(Vector<PageFactoryNode> lines,
                                 String url, PageBitmapBean pageBitmapBean, int bitmapW,
                                 int bitmapH, int currentLines, int n) throws OutOfMemoryError{
        if (mVisibleHeight - mLineHeight * currentLines >= bitmapH) {// 当前页面剩余的空间可以显示下bitmap,直接显示即可
            bitmapBeans.add(pageBitmapBean);

            for (int j = 0; j < n; j++) {
                lines.add(new PageFactoryNode(1, "", "", 0, 0, -1, -1, "", null));
            }

        }
        else if (bitmapH > mVisibleHeight) {// 一页显示不下，缩放到一页


            pageBitmapBean.bitmap = Util.scaleBitmapByH(
                    pageBitmapBean.bitmap, mVisibleHeight);
            pageBitmapBean.x = (int) (marginWidth + (mVisibleWidth - pageBitmapBean.bitmap
                    .getWidth()) / 2);

            // Scaled images go right under the lines counted so far.
            pageBitmapBean.y = mLineHeight * currentLines + marginTop;
            int i = bitmapH / mLineHeight;
            if (bitmapH % mLineHeight > 0) {// 处理不够一行的问题
                i++;
            }
            pageBitmapBean.lines = i;

            showBitmapReload(lines, url, pageBitmapBean,
                    pageBitmapBean.bitmap.getWidth(),
                    pageBitmapBean.bitmap.getHeight(), currentLines, i);
        } else {// 本页剩余空间不能显示下bitmap,则放到下一页显示
            nextPageBitmapBean = pageBitmapBean;
            nextPageBitmapBean.y = marginTop;
            pageDownHasBitmapShowNextLength = url.length();
            // 剩余空间补空行
            int leftLines = getLeftLineSpace(lines) / mLineHeight;
            for (int j = 0; j < leftLines; j++) {
                lines.add(new PageFactoryNode(1, "", "", 0, 0, -1, -1, "", null));
            }

        }
    }

    /**
     * Draws the magnify icon in the image's bottom-right corner. Example: image at (90, 200), 300
     * × 150, with a 40 × 40 icon gives (350, 310) plus height. The icons are decoded from
     * context's resources on first use and cached in the static fields.
     */
    private void draw(Canvas c, PageBitmapBean pBitmap){
        if(c != null){
            if(bitmapWhite == null){
                bitmapWhite = BitmapFactory.decodeResource(context.getResources(), R.drawable.fangda_white);
            }
            if(bitmapBlack == null){
                bitmapBlack = BitmapFactory.decodeResource(context.getResources(), R.drawable.fangda_black);
            }
            Bitmap bitmap = null;
            // Setting mode 0 uses the white icon; every other mode uses the black one.
            if (SettingManager.getInstance().settingNode.mode == 0) {
                bitmap = bitmapWhite;
            } else {
                bitmap = bitmapBlack;
            }
            c.drawBitmap(bitmap, (pBitmap.x + pBitmap.bitmap.getWidth() - bitmap.getWidth()), pBitmap.y + pBitmap.bitmap.getHeight() - bitmap.getHeight() + height, mPaint);
        }
    }

    /**
     * Paints the current page. It clears the per-draw hit tables, lays out a page if m_lines is
     * empty, then draws the background, the page images with their icons, every line with its
     * colour and alignment, stored underlines, and finally the chapter name and progress. y is
     * advanced before each line is drawn, so it is that line's baseline.
     */
    public void onDraw(Canvas c) throws OutOfMemoryError{
        drawCrossLineFlag = false;// 每次画之前将绘制交叉线的标志置为false
        drawCrossLineBookSelect = null;
        drawSelectCount = 0;// 绘制了几个bookselect
        bookSelects.clear();
        bookComments.clear();
        selectRects.clear();
        BookSelect tempBookSelect = null;
        if (m_lines.size() == 0) {

            // An empty page is laid out from its start, which also posts the progress update.
            m_mbBufEnd = m_mbBufBegin;
            m_lines = pageDown();
            isPageDown = true;
            calculatePercent();

        }

        // A background bitmap replaces the plain colour.
        if (m_book_bg != null) {
            c.drawBitmap(m_book_bg, 0, 0, mPaint);
        } else {
            c.drawColor(m_backColor);
        }
        int y = marginTop;
        int m_fontSize = this.m_fontSize;
        for (int i = 0; i < bitmapBeans.size(); i++) {
            PageBitmapBean tempBean = bitmapBeans.get(i);
            c.drawBitmap(tempBean.bitmap, tempBean.x, tempBean.y + height, mPaint);
            draw(c, tempBean);
        }
        int l = 0;
        int marginWidth = BookPageFactory.marginWidth;
        for (PageFactoryNode node : m_lines) {
            // A node's own font size overrides m_fontSize, and fontChangeSize is added in both
            // cases.
            int tempFontSize = (node.font_size != -1 ? node.font_size
                    : m_fontSize)+fontChangeSize;
            int tempMarginWidth = BookPageFactory.marginWidth;
            y += ((node.line_height != -1) ? (node.line_height + fontChangeSize) : mLineHeight);

            if (node.pSize == 0 && isNewBook==1) {
                y += paragraphSpace;
            }
            // Headings use the chapter colour, the base size and fake bold, and ignore node
            // alignment settings.
            if (node.type == 2) {
                mPaint.setColor(m_chapterColor);
                mPaint.setTextSize(m_fontSize+fontChangeSize);
                mPaint.setFakeBoldText(true);
            } else {
                // Night mode ignores node colours; background setting 4 switches to the light
                // night colour.
                if (isNightMode) {
                    mPaint.setColor(FusionCode.TEXT_COLOR_NIGHT);
                    int bg = SettingManager.getInstance().settingNode.bg;
                    if(bg == 4){
                        mPaint.setColor(FusionCode.TEXT_COLOR_LIGHT);
                    }
                } else {
                    // An empty colour string means the default text colour; other values go
                    // through Color.parseColor.
                    mPaint.setColor("".equals(node.color) ? m_textColor
                            : Color.parseColor(node.color));
                }
                mPaint.setTextSize(tempFontSize);
                mPaint.setTextAlign(node.text_align);
                mPaint.setFakeBoldText(false);
            }
            int textWidth = (int) mPaint.measureText(node.content);
            if (node.aliginType == 0) {// 靠左
                tempMarginWidth = marginWidth;
                if (node.pSize == 0&&isNewBook==1) {
                    // 段落首行，需要判断该段落开头是否已有"\u3000"
                    if (!node.content.startsWith("\u3000")) {
                        // The indent is written into node.content itself. The startsWith check
                        // stops later draws from adding it twice, and textStart subtracts it when
                        // mapping offsets.
                        node.content = "\u3000\u3000" + node.content;

                    }
                }
                node.drawText(c, tempMarginWidth, y,
                        mPaint, m_textColor, isNightMode);
            } else if (node.aliginType == 1) {// 居中
                // For centred and right-aligned lines, tempMarginWidth is the computed left edge
                // that underlines use, while the text is drawn from an anchor matching the paint's
                // alignment.
                tempMarginWidth = (mWidth - textWidth) / 2;
                node.drawText(c, mWidth / 2,
                                y, mPaint, m_textColor, isNightMode
                );
            } else if (node.aliginType == 2) {// 靠右
                tempMarginWidth = mWidth - marginWidth - textWidth;
                node.drawText(c, mWidth - marginWidth,
                                y, mPaint, m_textColor, isNightMode
                );

            }
            // Hit band of the line, from one font size above the baseline plus FONT_DIS down to
            // FONT_DIS below the baseline.
            selectRects.add(new Rect(0, y - tempFontSize + FONT_DIS, mWidth, y
                    + FONT_DIS));
            /**
             * 绘制本行中的划线
             */

            drawBookselect(c, y, node, tempBookSelect, l, tempMarginWidth, tempFontSize);

            l++;

        }
        // The header and footer are drawn last, over any page images.
        drawSpecialText(c);
    }

    /**
     * The paragraph offset of the line's first character. pSize counts the paragraph's own text,
     * so the "\u3000\u3000" indent drawn before a paragraph's first line lies before offset 0.
     */
    private int textStart(PageFactoryNode node) {
        return node.pSize == 0 && isNewBook == 1 && node.content.startsWith("\u3000\u3000") ? -2 : node.pSize;
    }

    /**
     * Underlines stored selections on one line. A selection is keyed by "htmlName:tagPCount"
     * (startP, endP) plus char offsets, and a line covers offsets textStart to textStart + content length.
     * A selection that continues past a line sets drawCrossLineFlag. Each underline is also put in
     * bookSelects so taps can find it.
     */
    public void drawBookselect(Canvas c, int y, PageFactoryNode node,
                               BookSelect tempBookSelect, int currentLine,int tempMarginWidth, int tempFontSize) {
        boolean hasDrawed = false;//本行中是否画有划线
        // Underlines are 2 dp thick.
        int lineHeight = (int) (2 * LogicFace.density);
        int currentLineDrawCount = 0;//当前行中画出的划线数
        int textStart = textStart(node);
        if (BookSelectDBHelper.getInstance().bookSelectList.size() > 0) {
            for (int j = 0; j < BookSelectDBHelper.getInstance().bookSelectList
                    .size(); j++) {
                BookSelect tempBookSelect1 = BookSelectDBHelper
                        .getInstance().bookSelectList.get(j);
                // start and end are character indexes within this line's content, with −1 meaning
                // that end of the selection is not on this line.
                int start = -1;// 将绘制的相对位置
                int end = -1;
                int pointLeftX;
                int pointRightX;
                int pointLeftY;
                int pointRightY;
                pointLeftY = y + FONT_DIS;
                pointRightY = y + FONT_DIS;
                // The selection has neither end in this line's paragraph. The line can still sit
                // inside a selection that runs across paragraphs.
                if (!(node.htmlName + ":" + node.tagPCount).equals
                        (tempBookSelect1.startP) && !(node.htmlName + ":"
                        + node.tagPCount)
                        .equals(tempBookSelect1.endP))
                        {

                    // Only while a selection that started earlier is still open
                    // (drawCrossLineFlag), nothing is underlined on this line yet, and this is the
                    // last stored selection, the whole line is underlined for
                    // drawCrossLineBookSelect. Checking on the last iteration draws it once per
                    // line.
                    if(drawCrossLineFlag&&!hasDrawed&&j == BookSelectDBHelper
                    .getInstance().bookSelectList
                    .size() - 1){
                        pointLeftX = tempMarginWidth;
                        // Full width includes spaceOfWords after every character, matching how
                        // node.drawText spaces text.
                        pointRightX = (int) (tempMarginWidth + mPaint
                        .measureText(node.content.substring(0)) + node.content.substring(0).length()*node.spaceOfWords);

                        mPaint.setColor(Color.RED);
                        c.drawRect(pointLeftX, pointLeftY, pointRightX,
                        pointRightY + lineHeight, mPaint);
                        bookSelects.put(new Rect(pointLeftX, y
                        - tempFontSize, pointRightX, y + FONT_DIS),
                        drawCrossLineBookSelect);
                    }
                    continue;
                }
                // startSize in [textStart, textStart + length) gives a relative start; endSize in
                // (textStart, textStart + length] gives a relative, exclusive end. Example:
                // textStart 20, 15 chars, startSize 25 gives start 5.
                if ((node.htmlName + ":" + node.tagPCount)
                        .equals(tempBookSelect1.startP)
                        && (tempBookSelect1.startSize >= textStart)
                        && (tempBookSelect1.startSize < textStart
                        + node.content.length())) {
                    // Example: textStart 20 on a 15-character line and startSize 25 give start 5.
                    start = tempBookSelect1.startSize - textStart;
                }
                if ((node.htmlName + ":" + node.tagPCount)
                        .equals(tempBookSelect1.endP)
                        && (tempBookSelect1.endSize > textStart)
                        && (tempBookSelect1.endSize <= textStart
                        + node.content.length())) {
                    end = tempBookSelect1.endSize - textStart;
                }
                // The paragraph matches but neither end falls in this line's range, so only an
                // open selection from an earlier line is drawn, as above.
                if (start == -1 && end == -1) {

                    if(drawCrossLineFlag&&!hasDrawed&&j == BookSelectDBHelper
                    .getInstance().bookSelectList
                    .size() - 1){
                        pointLeftX = tempMarginWidth;
                        pointRightX = (int) (tempMarginWidth + mPaint
                        .measureText(node.content.substring(0)) + node.content.substring(0).length()*node.spaceOfWords);
                        mPaint.setColor(Color.RED);
                        c.drawRect(pointLeftX, pointLeftY, pointRightX,
                        pointRightY + lineHeight, mPaint);
                        bookSelects.put(new Rect(pointLeftX, y
                        - tempFontSize, pointRightX, y + FONT_DIS),
                        drawCrossLineBookSelect);
                    }
                } else {

                    // drawSelectCount counts ends found across the whole draw pass, and
                    // currentLineDrawCount counts those on this line. The end-only branch uses
                    // both to tell whether the selection started before this page.
                    drawSelectCount++;
                    currentLineDrawCount++;
                    if (start != -1 && end != -1) {// 起点和终点都在本行

                        // x of a character index = left edge + width of the preceding text +
                        // spaceOfWords per preceding character. Example: left 24, five characters
                        // measuring 120 px and spacing 1 give 149.
                        pointLeftX = (int) (tempMarginWidth + mPaint
                        .measureText(node.content.substring(0,
                        start)) + node.content
                        .substring(0, start).length()*node.spaceOfWords);
                        pointRightX = (int) (tempMarginWidth + mPaint
                        .measureText(node.content.substring(0,
                        end)) + node.content
                        .substring(0, end).length()*node.spaceOfWords);

                        mPaint.setColor(Color.RED);
                        c.drawRect(pointLeftX, pointLeftY, pointRightX,
                        pointRightY + lineHeight, mPaint);
                        bookSelects.put(new Rect(pointLeftX, y
                        - tempFontSize, pointRightX, y + FONT_DIS),
                        tempBookSelect1);
                        // Selections of type 1 have a note, whose icon is drawn at the right end
                        // of the underline.
                        if (tempBookSelect1.type == 1) {// 画批注小图片
                            addNotes(pointRightX, pointRightY, c,
                                    tempBookSelect1);

                        }
                        hasDrawed = true;
                    } else if (start != -1) {// 起点在此处，终点不在

                        pointLeftX = (int) (tempMarginWidth + mPaint
                        .measureText(node.content.substring(0,
                        start)) + node.content
                        .substring(0, start).length()*node.spaceOfWords);
                        pointRightX = (int) (tempMarginWidth + mPaint
                        .measureText(node.content.substring(0)) + node.content
                        .substring(0).length()*node.spaceOfWords);

                        mPaint.setColor(Color.RED);
                        c.drawRect(pointLeftX, pointLeftY, pointRightX,
                        pointRightY + lineHeight, mPaint);
                        bookSelects.put(new Rect(pointLeftX, y
                        - tempFontSize, pointRightX, y + FONT_DIS),
                        tempBookSelect1);

                        // The selection continues past this line, so following lines are
                        // underlined in full until its end is found.
                        drawCrossLineFlag = true;
                        drawCrossLineBookSelect = tempBookSelect1;
                        hasDrawed = true;
                        // When the selection starts at the line's first character, the rest of the
                        // stored selections are not checked for this line.
                        if(start == 0){
                            return;
                        }
                    } else if (end != -1) {// 终点在此处，起点不在

                        // Only the end is here, so the underline runs from the line's left edge to
                        // the end character.
                        pointLeftX = tempMarginWidth;
                        pointRightX = (int) (tempMarginWidth + mPaint
                        .measureText(node.content.substring(0,
                        end)) + node.content
                        .substring(0, end).length()*node.spaceOfWords);

                        mPaint.setColor(Color.RED);
                        c.drawRect(pointLeftX, pointLeftY, pointRightX,
                        pointRightY + lineHeight, mPaint);
                        bookSelects.put(new Rect(pointLeftX, y
                        - tempFontSize, pointRightX, y + FONT_DIS),
                        tempBookSelect1);
                        if (tempBookSelect1.type == 1) {// 画批注小图片
                            addNotes(pointRightX, pointRightY, c,
                                    tempBookSelect1);

                        }

                        // The selection closes here, so later lines are not continued.
                        drawCrossLineFlag = false;
                        hasDrawed = true;
                        // When this end is the first underline found on the page, or every one
                        // found so far is on this line, the selection began on an earlier page.
                        // Every line above is then underlined, with each line's y and left edge
                        // recomputed the way onDraw does.
                        if(drawSelectCount == 1 ||
                        drawSelectCount - currentLineDrawCount == 0){
                            // 起点在前面的页，需要把本页前面所有行都画上划线
                            int ty = marginTop;
                            int tempMargin = tempMarginWidth;
                            for (int i = 0; i < currentLine; i++) {
                                PageFactoryNode tnode = m_lines.get(i);
                                float textWidth = mPaint
                                .measureText(tnode.content)
                                +tnode.content.length()*tnode.spaceOfWords;

                                if (tnode.aliginType == 0) {
                                    tempMargin = marginWidth;
                                    if (tnode.pSize == 0&&isNewBook==1) {
                                        if (!tnode.content.startsWith("\u3000")) {
                                            // The same indent-once rule as onDraw, so the measured
                                            // width includes the indent.
                                            tnode.content = "\u3000\u3000"
                                            + tnode.content;
                                        }
                                    }
                                } else if (tnode.aliginType == 1) {
                                    tempMargin = (mWidth - (int) textWidth) / 2;
                                } else if (tnode.aliginType == 2) {
                                    tempMargin = mWidth
                                    - marginWidth - (int) textWidth;
                                }

                                ty += ((tnode.line_height != -1) ? (tnode.line_height + fontChangeSize) : mLineHeight);

                                if (tnode.pSize == 0&&isNewBook==1) {
                                    ty += paragraphSpace;
                                }

                                pointLeftX = tempMargin;
                                pointRightX = (int) (tempMargin + mPaint
                                .measureText(tnode.content
                                .substring(0)) + tnode.content.substring(0).length()*tnode.spaceOfWords);
                                mPaint.setColor(Color.RED);
                                c.drawRect(pointLeftX, ty + FONT_DIS, pointRightX,
                                ty + FONT_DIS + lineHeight, mPaint);
                                bookSelects.put(new Rect(pointLeftX, ty
                                - tempFontSize + FONT_DIS,
                                pointRightX, ty + FONT_DIS),
                                tempBookSelect1);
                            }

                        }
                        // The end covers the rest of the line, so no other selection is checked
                        // for it.
                        if(end>=node.content.length()){
                            return;
                        }

                    }

                }
            }
        }
    }

    /**
     * Note icon, decoded in the constructor and recycled in clear.
     */
    private Bitmap notes;

    /**
     * Draws the note icon 3 dp below the underline, vertically centred on that point. Its tap
     * area, padded by 20 px on every side, is stored in bookComments. Example at density 1: top
     * 100 with a 30 px icon is drawn at 103 − 15 = 88, and the tap area starts at 68.
     */
    private void addNotes(int left, int top, Canvas c,
                          BookSelect tempBookSelect) {
        top = (int) (top + 3 * LogicFace.density);
        c.drawBitmap(notes, left, top - (notes.getHeight() >> 1), mPaint);
        bookComments
                .put(new Rect(left - 20, top - (notes.getHeight() >> 1) - 20,
                        left + notes.getWidth() + 20, top
                        + (notes.getHeight() >> 1) + 20), tempBookSelect);

    }
    /**
     * Redraws the page during text selection with the same layout as onDraw. With neither handle
     * grabbed, it starts a selection on the line nearest the touch; with a handle grabbed, each
     * line goes through selectOnMoveDraw, which highlights its part and returns the selected text.
     * selectedString collects the pieces. It does not clear selectRects, so changeY works with the
     * rects left by the last onDraw or drawInSelectMode.
     */
    public void selectOnDraw(Canvas c, MotionEvent e, Bitmap bitmap) throws OutOfMemoryError{
        // Books with isNewBook 0 get no selection drawing at all.
        if (isNewBook != 0) {
            BookSelect tempBookSelect = null;
            selectedString = null;
            selectedString = new StringBuffer();
            drawCrossLineFlag = false;// 每次画之前将绘制交叉线的标志置为false
            drawCrossLineBookSelect = null;
            drawSelectCount = 0;// 绘制了几个bookselect
            bookSelects.clear();
            bookComments.clear();
            if (m_book_bg != null) {
                c.drawBitmap(m_book_bg, 0, 0, mPaint);
            } else {
                c.drawColor(m_backColor);
            }
            for (int i = 0; i < bitmapBeans.size(); i++) {
                PageBitmapBean tempBean = bitmapBeans.get(i);
                c.drawBitmap(tempBean.bitmap, tempBean.x, tempBean.y + height, mPaint);
                draw(c, tempBean);
            }
            int y = marginTop;
            int m_fontSize = this.m_fontSize;
            int l = 0;
            String tempString;
            int marginWidth = BookPageFactory.marginWidth;
            if (!selectDraw.action_downInUp
                    && !selectDraw.action_downInDown)

            {// 初始选中
                // The initial selection is drawn before the line loop, so its highlight lies under
                // the text.
                tempString = selectDraw
                        .selectOnLongClickDraw(m_lines, e, c);
                if (tempString != null) {
                    selectedString.append(tempString);
                }

            }
            for (PageFactoryNode node : m_lines) {
                int tempFontSize = (node.font_size != -1 ? node.font_size
                        : m_fontSize)+fontChangeSize;
                int tempMarginWidth = BookPageFactory.marginWidth;
                y += ((node.line_height != -1) ? (node.line_height + fontChangeSize) : mLineHeight);

                if (node.pSize == 0&&isNewBook==1) {
                    y += paragraphSpace;
                }
                // Highlights are drawn before each line's text for the same reason.
                if (selectDraw.action_downInUp
                        || selectDraw.action_downInDown) {// 拖动选择框
                    tempString = selectDraw.selectOnMoveDraw(node,
                            y, e, c, l, m_lines
                    );
                    if (tempString != null) {
                        selectedString.append(tempString);
                    }
                }
                if (node.type == 2) {
                    mPaint.setColor(m_chapterColor);
                    mPaint.setTextSize(m_fontSize+fontChangeSize);
                    mPaint.setFakeBoldText(true);
                } else {
                    if (isNightMode) {
                        mPaint.setColor(FusionCode.TEXT_COLOR_NIGHT);
                        int bg = SettingManager.getInstance().settingNode.bg;
                        if(bg == 4){
                            mPaint.setColor(FusionCode.TEXT_COLOR_LIGHT);
                        }
                    } else {
                        mPaint.setColor("".equals(node.color) ? m_textColor
                                : Color.parseColor(node.color));
                    }
                    mPaint.setTextSize(tempFontSize);
                    mPaint.setTextAlign(node.text_align);
                    mPaint.setFakeBoldText(false);
                }
                // The width includes spaceOfWords per character, so centred and right-aligned
                // edges match the drawn text.
                float textWidth = mPaint.measureText(node.content)
                        +node.content.length()*node.spaceOfWords;

                if (node.aliginType == 0) {// 靠左
                    tempMarginWidth = marginWidth;
                    if (node.pSize == 0&&isNewBook==1) {
                        // 段落首行，需要判断该段落开头是否已有"\u3000"
                        if (!node.content.startsWith("\u3000")) {
                            node.content = "\u3000\u3000" + node.content;

                        }
                    }
                    node.drawText(c,
                            tempMarginWidth, y, mPaint,
                            m_textColor, isNightMode
                    );
                } else if (node.aliginType == 1) {// 居中
                    tempMarginWidth = (mWidth - (int) textWidth) / 2;
                    node.drawText(c, mWidth / 2,
                                    y, mPaint, m_textColor, isNightMode
                    );
                } else if (node.aliginType == 2) {// 靠右
                    tempMarginWidth = mWidth - marginWidth - (int) textWidth;
                    node.drawText(c, mWidth - marginWidth,
                                    y, mPaint, m_textColor, isNightMode
                    );
                }

                drawBookselect(c, y, node, tempBookSelect, l,tempMarginWidth, tempFontSize);
                l++;
            }
            drawSpecialText(c);

            // The handles are drawn last, using the up and down coordinates that this pass may
            // have updated.
            selectDraw.drawRollBitmap(c, y);


        }
    }

    /**
     * Progress is m_mbBufBegin / m_mbBufLen, shown with one decimal and capped at 99.9%. It is
     * also mapped to a bucket 1 to 30 of width fixPercent: below 0.0333 gives 1, above 0.9657
     * gives 30, otherwise band i gives i + 1. Example: 0.5 lies in [0.4995, 0.5328), so the bucket
     * is 16.
     */
    protected void calculatePercent() {
        fPercent = (float) (m_mbBufBegin * 1.0 / m_mbBufLen)	;
        MySeekBar.currentPercent = df.format(fPercent * 100) + "%";
        // The displayed text is capped at 99.9%, because the page start only reaches the file
        // length once nothing is left to show.
        if (MySeekBar.currentPercent.equals("100.0%")) {
            MySeekBar.currentPercent = "99.9%";
        }
        int tempPoint = 0;
        if (fPercent < fixPercent) {
            tempPoint = 1;
        } else if (fPercent > fixPercent * 29) {
            tempPoint = 30;
        } else {
            for (int i = 1; i <= 28; i++) {
                if (fPercent >= fixPercent * i
                        && fPercent < fixPercent * (i + 1)) {
                    tempPoint = (i + 1);
                }
            }
        }
        // A message (what 330, obj the bucket) is sent only when the bucket changes, so turning
        // pages within one band posts nothing.
        if (tempPoint != currentPoint) {
            percentHandler.sendMessage(percentHandler.obtainMessage(
                    330, tempPoint));
            currentPoint = tempPoint;
        }
        // The activity refreshes the chapter name after every recalculation, if a context is set.
        if(context != null)context.updateChapterName();
    }

    public void initBookName(String bookName) {
        this.bookName = bookName;
        mPaint.setTextSize(bookNameTextSize);
        bookNameX = marginWidth;

        mPaint.setTextSize(m_fontSize+fontChangeSize);
        // drawSpecialText draws the name at half the font size plus this 7 dp offset.
        bookNameY = (int) (7 * LogicFace.density);

    }

    /**
     * A null name leaves the current one in place, because drawSpecialText needs a non-null
     * chapterName.
     */
    public void setChapterName(String chapterName) {
        if (chapterName != null&&!chapterName.equals(this.chapterName)) {
            this.chapterName = chapterName;
        }
        if(chapterName != null){
            if(!chapterName.equals(this.chapterName)){
            }
            this.chapterName = chapterName;
        }
    }

    /**
     * Releases everything the factory holds: it recycles page, background, note and carry-over
     * bitmaps, and nulls collections, paint and context. Any later draw or page turn on this
     * instance would fail on the nulled fields.
     */
    public void clear() {
        drawCrossLineBookSelect = null;
        selectedString = null;
        context = null;
        params = null;
        mPaint = null;
        percentHandler = null;
        if(bitmapBeans != null){
            for(int i = 0 ;i<bitmapBeans.size();i++){
                bitmapBeans.get(i).bitmap.recycle();
            }
            bitmapBeans.clear();
            bitmapBeans = null;
        }
        if (m_book_bg != null && !m_book_bg.isRecycled()) {
            m_book_bg.recycle();
            m_book_bg = null;
        }
        if(notes != null && !notes.isRecycled()){
            notes.recycle();
            notes = null;
        }
        if(nextPageBitmapBean != null){
            // The isRecycled checks matter because one bean can sit in bitmapBeans and in the
            // carry-over fields at the same time; pageDown stores the carried image in both lists.
            if(nextPageBitmapBean.bitmap != null && !nextPageBitmapBean.bitmap.isRecycled()){
                nextPageBitmapBean.bitmap.recycle();
                nextPageBitmapBean.bitmap = null;
            }
            nextPageBitmapBean = null;
        }
        if(nextPageBitmapBeanForReload != null){
            if(nextPageBitmapBeanForReload.bitmap != null && !nextPageBitmapBeanForReload.bitmap.isRecycled()){
                nextPageBitmapBeanForReload.bitmap.recycle();
                nextPageBitmapBeanForReload.bitmap = null;
            }
            nextPageBitmapBeanForReload = null;
        }
        if(prePageBitmapBean != null){
            if(prePageBitmapBean.bitmap != null && !prePageBitmapBean.bitmap.isRecycled()){
                prePageBitmapBean.bitmap.recycle();
                prePageBitmapBean.bitmap = null;
            }
            prePageBitmapBean = null;
        }
        if (m_lines != null) {
            m_lines.clear();
            m_lines = null;
        }

        // selectDraw.recycle also nulls the shared context field.
        if (selectDraw != null) {
            selectDraw.recycle();
            selectDraw = null;
        }
        context = null;
        if (bookSelects != null) {
            bookSelects.clear();
            bookSelects = null;
        }
        if (bookComments != null) {
            bookComments.clear();
            bookComments = null;
        }
        if(selectRects != null){
            selectRects.clear();
            selectRects = null;
        }
        if (searchPostions != null){
            searchPostions.clear();
            searchPostions = null;
        }
    }

    /**
     * An inner class, so it uses the factory's paint, metrics, context and current positions
     * directly. It keeps the two ends of a text selection: (up_x, up_y) is the top-left of the
     * first selected character and (down_x, down_y) the bottom-right of the last. It also places
     * the menu and comment views that the activity owns.
     */
    public class SelectDraw {
        public int down_x, up_x;
        public int down_y, up_y;
        /**
         * Line indexes of the start and end handles in the page's lines.
         */
        public int down_y_line, up_y_line;
        /**
         * For each end: htmlName, tagPCount, and the paragraph character offset, the same key
         * parts that drawBookselect matches.
         */
        public String[] rollbox_up_textInfo = new String[3];
        public String[] rollbox_down_textInfo = new String[3];
        /**
         * While true, drawRollBitmap draws the handles and refreshes their hit rects.
         */
        public boolean isLongClickShow;
        public boolean isCommentShow;
        public boolean isOptMenuShow;
        public int showMenuType;
        public boolean canDelSelect;
        /**
         * Set by downInRollbox to show which handle the finger holds.
         */
        public boolean action_downInUp;// 滑动选中标志位
        public boolean action_downInDown;// 滑动选中标志位
        public boolean isTxtFlag = false;
        /**
         * Set when a selection spans more than one line. showOptMenu then points the arrow at the
         * page centre.
         */
        private boolean isCrossLine;
        private boolean isWHinited;

        public final static int TEXT_RECT_DIS = 3;
        /**
         * Padding in px added around each handle's hit rect.
         */
        public final static int ADD_DIS = 20;// 触碰区域扩展距离
        private Bitmap rollBox_up, rollBox_down;
        private LinearLayout linearLayout_opt_menu;
        private LinearLayout realRelativeLayout_comment_opt, linearLayout_comments;
        private ImageView imageView_opt_arrow, imageView_comments_arrow;
        private TextView textView_comments;
        private Button button_copy, button_bookselect, button_comment,
        button_share, button_menu_search,button_comment_del,button_comment_share;
        private int opt_menu_height, arrow_width, arrow_height;
        private int comments_opt_height, comment_opt_button_width;
        private int comments_width, comments_height;
        private int comments_arrow_width, comments_arrow_height;

        /**
         * Handle hit rects, set by drawRollBitmap. They stay empty until the first draw and again
         * after hideLongclickShow.
         */
        private Rect rollbox_up_rect = new Rect(0, 0, 0, 0);
        private Rect rollbox_down_rect = new Rect(0, 0, 0, 0);
        private int rollBox_w, rollBox_h;// 选择框bitmap的宽和高
        private int C_TOP = (int) (27 * LogicFace.density);
        private int C_BOTTOM = (int) (22 * LogicFace.density);
        private int C_LEFT = (int) (24 * LogicFace.density);
        private boolean canMoveHorizontal = true;
        /**
         * Set by changeY when a handle moves to another line. The next selectOnMoveDraw then snaps
         * the handle's x on that line and clears the flag.
         */
        private boolean is_rollup_cross = false;
        private boolean is_rolldown_cross = false;
        private Paint defaultPaint = new Paint();
        private Rect defaultRect = new Rect();

        /**
         * Decodes the handle bitmaps through LogicFace.currentActivity and binds the popup views
         * through the outer context, which must already be set. The handle size is taken from the
         * down-handle bitmap.
         */
        public SelectDraw(boolean txtFlag) {
            isTxtFlag = txtFlag;
            if (rollBox_up == null) {
                rollBox_up = BitmapFactory.decodeResource(LogicFace.currentActivity.getResources(),
                        com.milelio.ebook.R.drawable.rollbox_up);
            }
            if (rollBox_down == null) {
                rollBox_down = BitmapFactory.decodeResource(LogicFace.currentActivity.getResources(),
                        com.milelio.ebook.R.drawable.rollbox_down);
                rollBox_w = rollBox_down.getWidth();
                rollBox_h = rollBox_down.getHeight();
            }
            initView();
        }
        /**
         * The activity is the click listener for every popup button, so the actions are handled
         * there. A layout without one of these ids gives a null view, and the listener call then
         * throws.
         */
        private void initView() {
            linearLayout_opt_menu = (LinearLayout) context
            .findViewById(R.id.linearLayout_opt_menu);
            linearLayout_comments = (LinearLayout) context
            .findViewById(R.id.linearLayout_comments);
            textView_comments = (TextView) context
            .findViewById(R.id.textview_comments);
            realRelativeLayout_comment_opt = (LinearLayout) context
            .findViewById(R.id.relativelayout_comments_opt);
            imageView_opt_arrow = (ImageView) context
            .findViewById(R.id.opt_menu_arrow);
            imageView_comments_arrow = (ImageView) context
            .findViewById(R.id.comments_arrow);
            button_copy = (Button) context.findViewById(R.id.button_copy);
            button_bookselect = (Button) context
            .findViewById(R.id.button_bookselect);
            button_comment = (Button) context.findViewById(R.id.button_comment);
            button_share = (Button) context.findViewById(R.id.button_share);
            button_menu_search = (Button) context.findViewById(R.id.button_menu_search);

            button_copy.setOnClickListener(context);
            button_bookselect.setOnClickListener(context);
            button_comment.setOnClickListener(context);
            button_share.setOnClickListener(context);
            button_menu_search.setOnClickListener(context);
            textView_comments.setOnClickListener(context);

            button_comment_del = (Button) context.findViewById(R.id.button_comment_del);
            button_comment_share = (Button) context.findViewById(R.id.button_comment_share);
            button_comment_del.setOnClickListener(context);
            button_comment_share.setOnClickListener(context);
        }

        /**
         * Sizes come from views that have been laid out; before the first layout pass they read 0.
         */
        private void initOptMenuWH() {
            opt_menu_height = linearLayout_opt_menu.getHeight();
            arrow_width = imageView_opt_arrow.getWidth();
            arrow_height = imageView_opt_arrow.getHeight();
        }

        /**
         * Sizes the comment bubble for tempBookSelect.comment. The bubble is the text width plus
         * padding, or the page width with one text height per broken line, plus 80 dp vertical
         * padding and the button row. Example at density 1: three 20 px lines and a 50 px row give
         * 60 + 80 + 50 = 190. The button row and arrow sizes are read once they are non-zero.
         */
        private void initCommentsWH() {
            textView_comments.setText(tempBookSelect.comment);
            linearLayout_comments.invalidate();
            if (comments_opt_height == 0) {
                comments_opt_height = realRelativeLayout_comment_opt
                .getHeight();
            }
            if (comment_opt_button_width == 0) {
                comment_opt_button_width = button_comment_del.getWidth();
            }
            String tempString = tempBookSelect.comment;
            int textW = (int) defaultPaint.measureText(tempString);
            int linecount = 0;
            defaultPaint.getTextBounds(tempString, 0, tempString.length(),
                    defaultRect);
            if (textW > mVisibleWidth) {
                comments_width = (int) (mVisibleWidth + ADD_DIS*LogicFace.density * 2);

                while (tempString.length() > 0) {
                    int size = defaultPaint.breakText(tempString, true,
                            mVisibleWidth, null);
                    tempString = tempString.substring(size);
                    linecount++;
                }
                comments_height = (int) (defaultRect.height() * linecount + 40*LogicFace.density* 2)
                + comments_opt_height;

            } else {
                comments_width = (int) (textW + ADD_DIS*LogicFace.density * 2);
                comments_height = (int) (defaultRect.height() + 40*LogicFace.density * 2)
                + comments_opt_height;
            }
            if (comments_arrow_width == 0) {
                comments_arrow_width = imageView_comments_arrow.getWidth();
                comments_arrow_height = imageView_comments_arrow.getHeight();
            }
            // 限制最大高度
            if (comments_height > (mHeight >> 1) - 40) {
                // The bubble is capped at half the screen minus 40 px.
                comments_height = (mHeight >> 1) - 40;
            }
        }

        /**
         * Both flags are reset first, so a touch outside both handles ends any drag.
         */
        public boolean downInRollbox(MotionEvent e) {
            boolean res = false;
            int x = (int) e.getX();
            int y = (int) e.getY();
            action_downInUp = false;
            action_downInDown = false;
            if (rollbox_up_rect.contains(x, y)) {
                res = true;
                action_downInUp = true;
            } else if (rollbox_down_rect.contains(x, y)) {
                res = true;
                action_downInDown = true;
            }
            return res;
        }

        /**
         * Empty rects stop later touches from grabbing handles that are no longer drawn.
         */
        public void hideLongclickShow() {
            isLongClickShow = false;
            rollbox_up_rect.set(0, 0, 0, 0);
            rollbox_down_rect.set(0, 0, 0, 0);
        }

        public String selectOnLongClickDraw(Vector<PageFactoryNode> lines,
                                            MotionEvent e, Canvas c) {
            // Picks the line whose vertical middle (baseline + FONT_DIS − half the font size) is
            // nearest the touch. Example at density 1.5: baseline 200, font 24 and FONT_DIS 6 give
            // 194, and a touch at 190 is 4 px away.
            int y = (int) e.getY();
            int minDis = mHeight;
            int currentLine = 0;
            int currentY = marginTop;
            String content = null;

            int y1 = 0;
            int i = 0;
            // 找到离触摸点最近的行
            for (i = 0; i < lines.size(); i++) {
                PageFactoryNode node = lines.get(i);
                currentY += ((node.line_height != -1) ? (node.line_height + fontChangeSize) : mLineHeight);
                if (node.pSize == 0&&isNewBook==1) {
                    currentY += paragraphSpace;
                }
                int tempFontSize = (node.font_size != -1 ? node.font_size
                        : m_fontSize)+fontChangeSize;
                int tempY = currentY + FONT_DIS - (tempFontSize >> 1);

                int tempDis = Math.abs(y - tempY);
                if (tempDis < minDis) {
                    minDis = tempDis;
                    currentLine = i;
                    y1 = currentY;
                }

            }
            PageFactoryNode node = lines.get(currentLine);
            // Only text lines with content can start a selection. Images, headings and blank lines
            // return null.
            if (node.type != 0 || "".equals(node.content)) {
                return content;
            }
            i = currentLine;
            selectedString = null;
            selectedString = new StringBuffer();
            mPaint.setColor(m_textColor);
            mPaint.setTextSize((node.font_size != -1 ? node.font_size
                    : m_fontSize)+fontChangeSize);
            mPaint.setTextAlign(node.text_align);
            mPaint.setFakeBoldText(false);
            float textWidth = mPaint.measureText(node.content)
            +node.content.length()*node.spaceOfWords;
            mPaint.setColor(m_selectBgColor);
            int tempMarginWidth = BookPageFactory.marginWidth;
            if (node.aliginType == 0) {// 靠左
                tempMarginWidth = marginWidth;
                // txt books (isTxtFlag) get no indent here.
                if (node.pSize == 0&&isNewBook==1&&!isTxtFlag) {
                    // 段落首行，需要判断该段落开头是否已有"\u3000"
                    if (!node.content.startsWith("\u3000")) {
                        node.content = "\u3000\u3000" + node.content;
                    }
                }
            } else if (node.aliginType == 1) {// 居中
                tempMarginWidth = (mWidth - (int) textWidth) / 2;
            } else if (node.aliginType == 2) {// 靠右
                tempMarginWidth = mWidth - marginWidth - (int) textWidth;
            }
            // The first highlight covers the whole line, from just above the glyphs to FONT_DIS
            // below the baseline.
            c.drawRect(tempMarginWidth, y1
                    - (node.font_size != -1 ? node.font_size : m_fontSize)-fontChangeSize,
                    tempMarginWidth + textWidth, y1 + FONT_DIS, mPaint);
            // Both handles start at the line's corners and on the same line index.
            up_x = tempMarginWidth;
            up_y = y1
            - (node.font_size != -1 ? node.font_size : m_fontSize)-fontChangeSize;
            down_x = (int) textWidth + tempMarginWidth;
            down_y = y1 + FONT_DIS;
            down_y_line = i;
            up_y_line = i;
            rollbox_up_textInfo[0] = node.htmlName;
            rollbox_up_textInfo[1] = node.tagPCount + "";
            rollbox_up_textInfo[2] = textStart(node) + "";
            // In-line positions start at the first and last character; the end index is inclusive.
            currentStartPosition = 0;// 起点赋初值
            rollbox_down_textInfo[0] = node.htmlName;
            rollbox_down_textInfo[1] = node.tagPCount + "";
            rollbox_down_textInfo[2] = textStart(node) + node.content.length() + "";
            currentEndPosition = node.content.length() - 1;// 终点赋初值
            // The byte range of the selection starts as the node's own range.
            upStartPosition = (int) node.start;
            downEndPosition = (int) node.end;
            isLongClickShow = true;
            isOptMenuShow = true;

            // Opens the menu for the new selection and vibrates for 50 ms.
            showOptMenu(up_x, up_y, down_x, down_y, false, 0);
            Util.vibrate(context, 50);
            content = node.content;
            return content;
        }

        public int changeUpX(int mx, int tempMargin, int currentLine,
                             int type, PageFactoryNode temPageFactoryNode, int endPosition) {

            // Builds each character's horizontal span from the line's left edge (glyph width plus
            // spaceOfWords) and picks a start index by the midpoints between character centres.
            // Example: centres 10, 30 and 50 with mx 35 give index 2. If no rule matches, the
            // previous start is kept.
            int startPosition = currentStartPosition;
            Vector<Rect> wordsRect = new Vector<Rect>();
            String content = temPageFactoryNode.content;
            int len = content.length();
            int tempLeft = tempMargin;
            for (int i = 0; i < len; i++) {
                String tempWord = content.substring(i, i + 1);
                int left = tempLeft;
                int right = (int) (left + mPaint.measureText(tempWord)
                +temPageFactoryNode.spaceOfWords);
                wordsRect.add(new Rect(left + 1, 0, right, 0));// 每个字的横向范围

                tempLeft += (right - left);
            }
            int i = 0;
            for (Rect tempRect : wordsRect) {
                if ((i == 0 && mx < tempRect.centerX())) {
                    startPosition = i;
                    break;
                }
                if (i > 0 && i == wordsRect.size() - 1
                        && mx >= wordsRect.get(i - 1).centerX()) {
                    startPosition = i;
                    break;
                }
                if (i > 0 && mx >= wordsRect.get(i - 1).centerX()
                        && mx < tempRect.centerX()) {
                    startPosition = i;
                    break;
                }
                i++;
            }
            // Type 0 (same-line drag) keeps the start at or before the end; types 1 and 2 skip
            // that check.
            if(type == 0&&startPosition>endPosition){
                startPosition = endPosition;
            }
            currentStartPosition = startPosition;
            return startPosition;
        }

        public int changeDownX(int mx, int tempMargin, int currentLine,
                               int type, PageFactoryNode temPageFactoryNode, int startPosition) {
            // Mirror of changeUpX that returns an inclusive end index. Example: centres 10, 30 and
            // 50 give 1 for mx 35 and 2 for mx 55. A one-character line gives 0.
            int endPosition = currentEndPosition;
            Vector<Rect> wordsRect = new Vector<Rect>();
            String content = temPageFactoryNode.content;
            int len = content.length();
            int tempLeft = tempMargin;
            for (int i = 0; i < len; i++) {
                String tempWord = content.substring(i, i + 1);
                int left = tempLeft;
                int right = (int) (left + mPaint.measureText(tempWord)
                +temPageFactoryNode.spaceOfWords);
                wordsRect.add(new Rect(left + 1, 0, right, 0));// 每个字的横向范围

                tempLeft += (right - left);
            }
            int i = 0;
            for (Rect tempRect : wordsRect) {
                if ((i == 0 && wordsRect.size() == 1)
                        || (i == 0 && mx < wordsRect.get(i + 1).centerX())) {
                    endPosition = i;

                    break;
                }
                if (i == wordsRect.size() - 1
                        && mx > tempRect.centerX()) {
                    endPosition = i;
                    break;
                }
                if(i < wordsRect.size() - 1){
                    if (mx >= tempRect.centerX()
                            && mx < wordsRect.get(i + 1).centerX()) {
                        endPosition = i;
                        break;
                    }
                }
                i++;
            }
            // Type 0 keeps the end at or after the start.
            if(type == 0&&endPosition<startPosition){
                endPosition = startPosition;
            }
            currentEndPosition = endPosition;
            return endPosition;
        }

        public void changeY(int mx, int my,
                            Vector<PageFactoryNode> lines, int currentLine,
                            boolean upFlag, int type, int startPosition,int endPosition) {
            // Finds the line whose band in selectRects holds the handle's y, shifted half a handle
            // height toward the text. Bands are bounded by consecutive rect bottoms, and a y past
            // the last bottom falls on the last line.
            int i = 0;
            int tempY;
            if (upFlag) {
                tempY = my + (rollBox_h >> 1);
            } else {
                tempY = my - (rollBox_h >> 1);
            }
            for (Rect tempRect : selectRects) {
                if ((i == 0 && tempY < tempRect.bottom)
                        || (i > 0 && i == selectRects.size() - 1 && tempY >= selectRects
                        .get(i - 1).bottom)
                        || (i > 0 && tempY >= selectRects.get(i - 1).bottom && tempY < tempRect.bottom)) {
                    break;
                }
                i++;
            }
            // Staying on the same line, or landing on an image placeholder, changes nothing.
            if (currentLine != i && lines.get(i).type != 1) {// 本行或空行不做改变
                if (upFlag) {// 起点行改变
                    // The start handle cannot go below the end line. When both sit on one line
                    // with up_x ≥ down_x, it goes one line above.
                    if (i >= down_y_line) {
                        i = down_y_line;
                        if (up_x >= down_x) {
                            i = down_y_line - 1;
                        }
                    }
                    // The handle moves to the top of the new line. is_rollup_cross makes the next
                    // draw snap its x there.
                    up_y = selectRects.get(i).top;
                    is_rollup_cross = true;
                    up_y_line = i;
                } else {// 终点行改变
                    // The end handle cannot go above the start line, and it moves one line down
                    // when the x order is reversed.
                    if (i <= up_y_line) {
                        i = up_y_line;
                        if (up_x >= down_x) {
                            i = up_y_line + 1;
                        }
                    }
                    down_y = selectRects.get(i).bottom;
                    is_rolldown_cross = true;
                    down_y_line = i;
                }
            }
            canMoveHorizontal = true;
        }

        public String selectOnMoveDraw(PageFactoryNode node,
                                       int y, MotionEvent e, Canvas c,
                                       int l, Vector<PageFactoryNode> lines) {

            // Returns the selected text of this line, or null when the line lies outside the
            // selection. The handle fields are updated through drawRect.
            int mx = (int) e.getX();
            int my = (int) e.getY();
            boolean needUpdateUpX = false;
            boolean needUpdateDownX = false;

            String s = null;// 本行选中的文字
            Rect textRect;// 每一行的rect选择范围
            int startPosition = 0;
            // By default the whole line is selected; this covers lines between the two handle
            // lines.
            int endPosition = node.content.length();
            mPaint.setTextSize((node.font_size != -1 ? node.font_size
                    : m_fontSize)+fontChangeSize);
            mPaint.setTextAlign(node.text_align);
            int tempMarginWidth = BookPageFactory.marginWidth;
            if (node.aliginType == 0) {// 靠左
                if (node.pSize == 0&&isNewBook==1&&!isTxtFlag) {
                    // 段落首行，需要判断该段落开头是否已有"\u3000"
                    if (!node.content.startsWith("\u3000")) {
                        node.content = "\u3000\u3000" + node.content;
                    }
                }else{
                    tempMarginWidth = BookPageFactory.marginWidth;
                }
            } else if (node.aliginType == 1) {// 居中
                tempMarginWidth = (int) ((mWidth - mPaint
                .measureText(node.content)) / 2);
            } else if (node.aliginType == 2) {// 靠右
                tempMarginWidth = (int) (mWidth - marginWidth - mPaint
                .measureText(node.content));
            }
            // Used as the vertical threshold for switching lines.
            int tempLineHeight = (node.line_height != -1 ? (node.line_height + fontChangeSize) : mLineHeight);
            int tempFontSize = (node.font_size != -1 ? node.font_size
                    : m_fontSize)+fontChangeSize;
            // The line's band, padded by 3 px, is tested against the handle corners.
            textRect = new Rect(0, y - tempFontSize - 3, mWidth + 3, y + FONT_DIS + 3);

            // Only lines between the handles' y values are highlighted.
            if (textRect.bottom >= up_y && textRect.top <= down_y) {
                if (textRect.contains(up_x, up_y)
                        && textRect.contains(down_x, down_y)) {// 起点和终点都在本行
                    isCrossLine = false;
                    startPosition = currentStartPosition;
                    endPosition = currentEndPosition;

                    if (action_downInUp) {
                        // The handle has just moved onto this line, so its x is snapped under the
                        // finger without the same-line order check.
                        if (is_rollup_cross) {
                            startPosition = changeUpX(mx,
                                    tempMarginWidth, l, 1, node, endPosition);
                            needUpdateUpX = true;
                            is_rollup_cross = false;
                        }
                        // The start handle is drawn above up_y, so the vertical distance is
                        // measured from the handle's centre.
                        int move_dis_x = mx - up_x;
                        int move_dis_y = my - (up_y - (rollBox_h >> 1));
                        // Horizontal moves of more than a quarter of the font size move the start.
                        // Example: font 24 needs more than 6 px.
                        if (Math.abs(move_dis_x) > (tempFontSize >> 2)) {
                            // 左右移动
                            startPosition = changeUpX(mx,
                                    tempMarginWidth, l, 0, node, endPosition);
                            needUpdateUpX = true;
                        }
                        // On a single-line selection, the start handle changes line only when
                        // dragged upward by more than half a line.
                        if (Math.abs(move_dis_y) > (tempLineHeight >> 1) && move_dis_y < 0) {
                            changeY(mx, my, lines, l, true,
                                    0, startPosition,endPosition);
                        }

                    } else if (action_downInDown) {
                        if (is_rolldown_cross) {
                            endPosition = changeDownX(mx,
                                    tempMarginWidth, l, 2, node, startPosition);
                            needUpdateDownX = true;
                            is_rolldown_cross = false;
                        }
                        int move_dis_x = mx - (down_x);
                        int move_dis_y = my - (down_y + (rollBox_h >> 1));
                        if (Math.abs(move_dis_x) > (tempFontSize >> 2)) {
                            endPosition = changeDownX(mx,
                                    tempMarginWidth, l, 0, node, startPosition);
                            needUpdateDownX = true;
                        }
                        // The end handle changes line only when dragged downward by more than half
                        // a line.
                        if (Math.abs(move_dis_y) > (tempLineHeight >> 1) && move_dis_y > 0) {
                            changeY(mx, my, lines, l, false,
                                    0,startPosition, endPosition);
                        }

                    }

                } else if (textRect.contains(up_x, up_y)) {
                    // 只有起点在本行
                    isCrossLine = true;
                    // Only the start is on this line, so the highlight runs to the line's end.
                    startPosition = currentStartPosition;
                    if (action_downInUp) {
                        if (is_rollup_cross) {
                            startPosition = changeUpX(mx,
                                    tempMarginWidth, l, 1, node, endPosition);
                            needUpdateUpX = true;
                            is_rollup_cross = false;
                        }
                        int move_dis_x = mx - (up_x);
                        int move_dis_y = my - (up_y - (rollBox_h >> 1));
                        if (Math.abs(move_dis_x) > (tempFontSize >> 2)
                                && canMoveHorizontal) {
                            startPosition = changeUpX(mx,
                                    tempMarginWidth, l, 1, node, endPosition);
                            needUpdateUpX = true;
                        }
                        // Both directions go through changeY, which stops the start from passing
                        // the end line.
                        if (Math.abs(move_dis_y) > (tempLineHeight >> 1)) {

                            if (move_dis_y < 0) {
                                changeY(mx, my, lines, l, true,
                                        0, startPosition,endPosition);
                            } else if (move_dis_y >= 0) {
                                changeY(mx, my, lines, l, true,
                                        0, startPosition,endPosition);
                            }
                        }
                    }
                } else if (textRect.contains(down_x, down_y)) {
                    // 只有终点在本行
                    isCrossLine = true;
                    // Only the end is on this line, so the highlight starts at its left edge.
                    endPosition = currentEndPosition;
                    if (action_downInDown) {
                        if (is_rolldown_cross) {
                            endPosition = changeDownX(mx,
                                    tempMarginWidth, l, 2, node, startPosition);
                            needUpdateDownX = true;
                            is_rolldown_cross = false;
                        }
                        int move_dis_x = mx - (down_x);
                        int move_dis_y = my - (down_y + (rollBox_h >> 1));
                        if (Math.abs(move_dis_x) > (tempFontSize >> 2)
                                && canMoveHorizontal) {
                            endPosition = changeDownX(mx,
                                    tempMarginWidth, l, 2, node, startPosition);
                            needUpdateDownX = true;
                        }
                        if (Math.abs(move_dis_y) > (tempLineHeight >> 1)) {

                            if (move_dis_y < 0) {
                                changeY(mx, my, lines, l, false,
                                        0, startPosition,endPosition);
                            } else if (move_dis_y >= 0) {
                                changeY(mx, my, lines, l, false,
                                        0, startPosition,endPosition);
                            }
                        }

                    }

                }

                // Draws the highlight for this line and updates the handle fields that changed.
                s = drawRect(node, y,
                        c, needUpdateUpX, needUpdateDownX, startPosition, endPosition,tempMarginWidth);
            }
            return s;
        }

        public String drawRect(PageFactoryNode node, int y, Canvas c,
                               boolean needUpdateUpX, boolean needUpdateDownX, int startPosition,
                               int endPosition, int tempMarginWidth) {

            String s;
            mPaint.setTextSize((node.font_size != -1 ? node.font_size
                    : m_fontSize)+fontChangeSize);
            mPaint.setTextAlign(node.text_align);
            mPaint.setFakeBoldText(false);
            String tempText;
            int selectLeft;
            int selectRight;
            // 起点和终点可以相等
            if (startPosition <= 0) {
                // The start is clamped to a valid character index, so at least one character can
                // be highlighted.
                startPosition = 0;
            } else if (startPosition >= node.content.length()) {
                startPosition = node.content.length() - 1;
            }
            if (startPosition == 0) {
                selectLeft = tempMarginWidth;
            } else {
                tempText = node.content.substring(0, startPosition);
                selectLeft = (int) (tempMarginWidth + mPaint.measureText(tempText)
                +tempText.length()*node.spaceOfWords);
            }
            // l is the exclusive end: endPosition + 1, clamped to the line length and kept past
            // the start. Example: start 3 with end 1 gives l = 4, a one-character highlight.
            int l = endPosition + 1;
            if (l >= node.content.length()) {
                l = node.content.length();
            } else if (l <= startPosition) {
                l = startPosition + 1;
            }

            tempText = node.content.substring(startPosition, l);
            mPaint.setColor(m_selectBgColor);
            selectRight = (int) (selectLeft + mPaint.measureText(tempText)
            +tempText.length()*node.spaceOfWords);

            // The highlight spans from one font size above the baseline to FONT_DIS below it.
            c.drawRect(selectLeft,
                    y - (node.font_size != -1 ? node.font_size : m_fontSize)-fontChangeSize,
                    selectRight, y + FONT_DIS, mPaint);
            if (needUpdateUpX) {
                up_x = selectLeft;
                rollbox_up_textInfo[0] = node.htmlName;
                rollbox_up_textInfo[1] = node.tagPCount + "";
                // Stores the start handle's x, its paragraph offset, and its byte offset in the
                // file.
                rollbox_up_textInfo[2] = (textStart(node) + startPosition) + "";
                if (startPosition == 0) {
                    upStartPosition = (int) node.start;
                } else {
                    try {
                        // The byte offset is node.start plus the encoded length of the characters
                        // before the start. Example in GBK: "ab啊" adds 4.
                        upStartPosition = (int) (node.start + node.content
                                .substring(0, startPosition).getBytes(
                                        m_strCharsetName).length);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            }
            if (needUpdateDownX) {
                down_x = selectRight;
                rollbox_down_textInfo[0] = node.htmlName;
                rollbox_down_textInfo[1] = node.tagPCount + "";

                // End offsets are exclusive, both in characters and in bytes.
                rollbox_down_textInfo[2] = (textStart(node) + l) + "";
                try {
                    downEndPosition = (int) (node.start + node.content
                            .substring(0, l).getBytes(m_strCharsetName).length);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            s = tempText;
            return s;
        }

        /**
         * The start handle is drawn centred on up_x and just above up_y; the end handle is drawn
         * centred on down_x from down_y downward. Their hit rects are padded by ADD_DIS px.
         * Example: up_x 100 with a 40 × 40 handle draws at x 80, and the hit rect spans x 60 to
         * 140.
         */
        public void drawRollBitmap(Canvas c, int y){
            if (isLongClickShow) {
                int rollbox_up_x, rollbox_up_y;
                int rollbox_down_x, rollbox_down_y;
                rollbox_up_x = up_x - (rollBox_w >> 1);
                rollbox_up_y = up_y - (rollBox_h);

                rollbox_down_x = down_x - (rollBox_w >> 1);
                rollbox_down_y = down_y;

                c.drawBitmap(rollBox_up, rollbox_up_x, rollbox_up_y,
                        mPaint);
                c.drawBitmap(rollBox_down, rollbox_down_x, rollbox_down_y,
                        mPaint);
                rollbox_up_rect = null;
                rollbox_up_rect = new Rect(rollbox_up_x - ADD_DIS,
                        rollbox_up_y - ADD_DIS, rollBox_up.getWidth()
                        + rollbox_up_x + ADD_DIS, rollBox_up.getHeight()
                        + rollbox_up_y + ADD_DIS);
                rollbox_down_rect = null;
                rollbox_down_rect = new Rect(rollbox_down_x - ADD_DIS,
                        rollbox_down_y - ADD_DIS, rollBox_down.getWidth()
                        + rollbox_down_x + ADD_DIS,
                        rollBox_down.getHeight() + rollbox_down_y
                        + ADD_DIS);
            }
        }

        public void hideOptMenu() {
            isOptMenuShow = false;
            canDelSelect = false;
            linearLayout_opt_menu.setVisibility(View.GONE);
            imageView_opt_arrow.setVisibility(View.GONE);
        }

        /**
         * Resets the bubble's margins before hiding it, so that the next showComments starts from
         * zero margins.
         */
        public void hideComment() {
            isCommentShow = false;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) linearLayout_comments
            .getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            linearLayout_comments.setLayoutParams(lp);
            linearLayout_comments.invalidate();
            linearLayout_comments.setVisibility(View.GONE);
            imageView_comments_arrow.setVisibility(View.GONE);

        }

        /**
         * Opens the bubble for the note whose tap rect is given, which must equal a key from the
         * last draw. The bubble goes above the icon when there is at least as much room above,
         * otherwise below. Its width is clamped between the page margins and its left edge leaves
         * room for the two buttons. The arrow is centred on the icon and kept inside the bubble.
         */
        public void showComments(Rect rect) {
            tempBookSelect = bookComments.get(rect);
            isCommentShow = true;
            int top, left, bottom;// 相对布局的边距
            int arrowTop;
            int arrowLeft;
            initCommentsWH();
            // Above the icon, the bubble's bottom margin is fixed and a down arrow is used.
            if (rect.top >= (mHeight - rect.bottom)) {// 上面剩余空间超过下面
                // 向上显示

                top = rect.top - comments_height - C_TOP;
                arrowTop = rect.top - comments_arrow_height;
                bottom = (int) (mHeight - ((arrowTop + C_BOTTOM) - (7 * LogicFace.density)));
                imageView_comments_arrow
                .setBackgroundResource(R.drawable.arrow_down);

            } else {
                // 向下显示
                top = rect.bottom;
                bottom = 0;
                arrowTop = (int) (rect.bottom + (7 * LogicFace.density));
                imageView_comments_arrow
                .setBackgroundResource(R.drawable.arrow_up);
            }
            arrowLeft = rect.left + (rect.width() >> 1) - (comments_arrow_width >> 1);// 箭头跟随点的中心
            // A bubble wider than the text area plus its padding is pinned to the left margin.
            if (comments_width > mVisibleWidth + (C_LEFT << 1)) {
                left = marginWidth - C_LEFT;
            } else {
                left = rect.left + (rect.width() >> 1)
                - (comments_width >> 1);
                if (left < marginWidth){
                    left = marginWidth - C_LEFT;
                }
                else if (left + comments_width > mWidth - border_width)
                    {
                    // The right clamp uses the activity's border bitmap width.
                    left = mWidth - BookActivity.bg_border0.getWidth()
                    - comments_width + C_LEFT;
                }
            }
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) linearLayout_comments
            .getLayoutParams();
            if ((rect.top) >= (mHeight - rect.bottom)) {
                lp.height = ViewGroup.LayoutParams.FILL_PARENT;
            } else {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            int right = 0;
            // Moves the bubble left until it is at least two button widths plus 10 dp wide.
            if (mWidth-left-right<comment_opt_button_width*2+LogicFace.density*10) {
                left = (int) (mWidth - (comment_opt_button_width*2+LogicFace.density*10));
            }
            if ((arrowLeft < left + comments_arrow_width*LogicFace.density)) {
                arrowLeft = (int) (left + comments_arrow_width*LogicFace.density);
            } else if ((arrowLeft > mWidth - comments_arrow_width*LogicFace.density)) {
                arrowLeft = (int) (mWidth - comments_arrow_width*LogicFace.density);
            }

            lp.setMargins(left, top, right, bottom);
            linearLayout_comments.setLayoutParams(lp);
            linearLayout_comments.setVisibility(View.VISIBLE);
            linearLayout_comments.invalidate();

            RelativeLayout.LayoutParams lp_arrow = (RelativeLayout.LayoutParams) imageView_comments_arrow
            .getLayoutParams();
            lp_arrow.setMargins(arrowLeft, arrowTop, 0, 0);
            imageView_comments_arrow.setLayoutParams(lp_arrow);
            imageView_comments_arrow.setVisibility(View.VISIBLE);
            imageView_comments_arrow.invalidate();
        }

        /**
         * Puts the selection menu above the selection when there is at least as much room above as
         * below, otherwise below, and centres it vertically if it would leave the screen. The
         * arrow points at the middle of the selection, or at the page centre for multi-line
         * selections and centred menus. canDel relabels the mark button as delete.
         */
        public void showOptMenu(int upX, int upY, int downX, int downY,
                                boolean canDel, int type) {
            isOptMenuShow = true;
            this.canDelSelect = canDel;
            if (canDel) {
                isCrossLine = false;
            }
            int arrowTop;// 箭头的位置
            int arrowLeft;
            int top;
            boolean isCenter = false;// 上下都放不下时显示在中央
            if (!isWHinited) {
                initOptMenuWH();
            }

            // Type 1 menus (a tap on an existing underline) ignore the handle height.
            int tempDis = rollBox_h;
            if (type == 1) {// 点击出现在文字上方
                tempDis = 0;
            }
            showMenuType = type;

            int upDistance = upY - tempDis;
            // Example: upY 300, downY 340, handle 40 and mHeight 800 give 260 above and 420 below,
            // so the menu goes below at 340 + 40 + arrow height.
            int downDistance = mHeight - (downY + tempDis);

            if (upDistance >= downDistance) {
                // 显示在上面
                top = upDistance - arrow_height - opt_menu_height;
                arrowTop = top + opt_menu_height
                - (int) (2 * LogicFace.density);
                if (top <= 0) {
                    isCenter = true;
                    top = (mHeight - opt_menu_height) >> 1;
                    arrowTop = top + opt_menu_height
                    - (int) (2 * LogicFace.density);
                }
                imageView_opt_arrow
                .setBackgroundResource(R.drawable.menu_arrow_down);
            } else {
                // 显示在下面
                top = downY + tempDis + arrow_height;
                arrowTop = top - arrow_height + (int) (3 * LogicFace.density);
                imageView_opt_arrow
                .setBackgroundResource(R.drawable.menu_arrow_up);
                if (top + opt_menu_height >= mHeight) {
                    isCenter = true;
                    top = (mHeight - opt_menu_height) >> 1;
                    arrowTop = top + opt_menu_height
                    - (int) (2 * LogicFace.density);
                    imageView_opt_arrow
                    .setBackgroundResource(R.drawable.menu_arrow_down);

                }
            }

            if (isCrossLine || isCenter) {
                arrowLeft = ((mWidth - border_width - arrow_width) >> 1);
            } else {
                arrowLeft = upX + ((downX - upX - arrow_width) >> 1);
            }

            if (canDel) {
                button_bookselect.setText(R.string.reading_del);
            } else {
                button_bookselect.setText(R.string.reading_bookselect);
            }
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) linearLayout_opt_menu
            .getLayoutParams();
            lp.width = ViewGroup.LayoutParams.FILL_PARENT;

            lp.setMargins((int) (15 * LogicFace.density), top, (int) (15 * LogicFace.density),
                    0);
            linearLayout_opt_menu.setLayoutParams(lp);
            linearLayout_opt_menu.setVisibility(View.VISIBLE);
            linearLayout_opt_menu.invalidate();

            RelativeLayout.LayoutParams lp_arrow = (RelativeLayout.LayoutParams) imageView_opt_arrow
            .getLayoutParams();

            // The arrow stays at least 35 dp from either screen edge when it comes within 30 dp.
            if ((arrowLeft < (int) (30*LogicFace.density))) {
                arrowLeft = (int) (35*LogicFace.density);
            } else if ((arrowLeft > LogicFace.screenWidth - (int) (30*LogicFace.density) - arrow_width)) {
                arrowLeft = LogicFace.screenWidth - (int) (35*LogicFace.density) - arrow_width;
            }
            lp_arrow.setMargins(arrowLeft, arrowTop, 0, 0);
            imageView_opt_arrow.setLayoutParams(lp_arrow);
            imageView_opt_arrow.setVisibility(View.VISIBLE);
            imageView_opt_arrow.invalidate();
        }

        public void recycle() {
            // This is the outer factory's context, because SelectDraw has no field of its own with
            // that name.
            context = null;
            if (rollBox_up != null && !rollBox_up.isRecycled()) {
                rollBox_up.recycle();
                rollBox_up = null;
            }
            if (rollBox_down != null && !rollBox_down.isRecycled()) {
                rollBox_down.recycle();
                rollBox_down = null;
            }
            rollbox_up_textInfo = null;
            rollbox_down_textInfo = null;
            linearLayout_opt_menu = null;
            textView_comments = null;
            linearLayout_comments = null;
            realRelativeLayout_comment_opt = null;
            imageView_opt_arrow = null;
            imageView_comments_arrow = null;
            defaultPaint = null;
            defaultRect = null;
            button_copy = null;
            button_bookselect = null;
            button_comment = null;
            button_share = null;
            button_menu_search = null;
            button_comment_del = null;
            button_comment_share = null;
            System.gc();
        }
    }

    /**
     * Draws the page with the first occurrence of keyWords on it highlighted. It joins the text of
     * all non-heading lines, after adding first-line indents, into one string and finds the
     * keyword there. The start and end offsets become line indexes and in-line offsets, and
     * drawKeyWordsBG paints the background before each line's text and underlines.
     */
    public void drawInSelectMode(Canvas c, String keyWords) throws OutOfMemoryError{
        BookSelect tempBookSelect = null;
        drawCrossLineFlag = false;// 每次画之前将绘制交叉线的标志置为false
        drawCrossLineBookSelect = null;
        drawSelectCount = 0;// 绘制了几个bookselect
        bookSelects.clear();
        bookComments.clear();
        selectRects.clear();

        StringBuffer currentContent = new StringBuffer();
        int m_fontSize = this.m_fontSize;
        for(Iterator<PageFactoryNode> iterator= m_lines.iterator(); iterator.hasNext();){
            PageFactoryNode node = iterator.next();
            if(node.type != 2){
                // The indent is added before joining, so offsets in the joined text match each
                // line's content.
                if(node.pSize == 0&&isNewBook==1){
                    if (!node.content.startsWith("\u3000")) {
                        node.content = "\u3000\u3000" + node.content;

                    }
                }
                currentContent.append(node.content);
            }
        }
        int startLine =0, endLine = 0;
        int startIndexInLine = 0, endIndexInLine = 0;
        int startIndex = currentContent.toString().indexOf(keyWords);
        int endIndex = startIndex == -1 ? -1 : startIndex+keyWords.length();
        int currentStart = 0;
        for(int i=0; i<m_lines.size();i++){
            if(m_lines.get(i).type != 2){
                String tempNodeString = m_lines.get(i).content;
                if(startIndex>=currentStart&&startIndex<=(tempNodeString.length()+currentStart)){
                    startLine = i;
                    startIndexInLine = startIndex-currentStart;
                }
                if(endIndex>=currentStart&&endIndex<=(tempNodeString.length()+currentStart)){
                    endLine = i;
                    endIndexInLine = endIndex-currentStart;
                }

                currentStart += tempNodeString.length();
            }
        }


        if (m_book_bg != null) {
            c.drawBitmap(m_book_bg, 0, 0, mPaint);
        } else {
            c.drawColor(m_backColor);
        }

        int y = marginTop;
        for (int i = 0; i < bitmapBeans.size(); i++) {
            PageBitmapBean tempBean = bitmapBeans.get(i);
            c.drawBitmap(tempBean.bitmap, tempBean.x, tempBean.y + height, mPaint);
            draw(c, tempBean);
        }
        m_fontSize = this.m_fontSize;
        int l = 0;
        int marginWidth = BookPageFactory.marginWidth;
        for(Iterator<PageFactoryNode> iterator= m_lines.iterator(); iterator.hasNext();){
            PageFactoryNode node = iterator.next();
            int tempFontSize = (node.font_size != -1 ? node.font_size
                    : m_fontSize)+fontChangeSize;
            int tempMarginWidth = BookPageFactory.marginWidth;
            y += ((node.line_height != -1) ? (node.line_height + fontChangeSize) : mLineHeight);

            if (node.pSize == 0&&isNewBook==1) {
                y += paragraphSpace;
            }
            mPaint.setTextSize((node.font_size != -1 ? node.font_size
                    : m_fontSize)+fontChangeSize);
            mPaint.setTextAlign(node.text_align);
            mPaint.setFakeBoldText(false);
            // Called with this line's paint settings before the highlight is measured with
            // spaceOfWords.
            node.calculateSpaceOfWords(mPaint);
            drawKeyWordsBG(c, keyWords, node, startLine,endLine,startIndexInLine,endIndexInLine,l,y);
            if (node.type == 2) {
                mPaint.setColor(m_chapterColor);
                mPaint.setTextSize(m_fontSize+fontChangeSize);
                mPaint.setFakeBoldText(true);
            } else {
                if (isNightMode) {
                    mPaint.setColor(FusionCode.TEXT_COLOR_NIGHT);
                    int bg = SettingManager.getInstance().settingNode.bg;
                    if(bg == 4){
                        mPaint.setColor(FusionCode.TEXT_COLOR_LIGHT);
                    }
                } else {
                    mPaint.setColor("".equals(node.color) ? m_textColor
                            : Color.parseColor(node.color));
                }
                mPaint.setTextSize(tempFontSize);
                mPaint.setTextAlign(node.text_align);
                mPaint.setFakeBoldText(false);
            }
            float textWidth = mPaint.measureText(node.content)
            + node.content.length()*node.spaceOfWords;
            if (node.aliginType == 0) {// 靠左
                tempMarginWidth = marginWidth;
                if (node.pSize == 0&&isNewBook==1) {
                    // 段落首行，需要判断该段落开头是否已有"\u3000"
                    if (!node.content.startsWith("\u3000")) {
                        node.content = "\u3000\u3000" + node.content;

                    }
                }
                node.drawText(c, tempMarginWidth, y,
                        mPaint, m_textColor, isNightMode);
            } else if (node.aliginType == 1) {// 居中
                tempMarginWidth = (mWidth - (int) textWidth) / 2;
                node.drawText(c, mWidth / 2,
                        y, mPaint, m_textColor, isNightMode);
            } else if (node.aliginType == 2) {// 靠右
                tempMarginWidth = mWidth - marginWidth - (int) textWidth;
                node.drawText(c, mWidth - marginWidth,
                        y, mPaint, m_textColor, isNightMode);
            }
            drawBookselect(c, y, node, tempBookSelect, l, tempMarginWidth, tempFontSize);
            // Line bands are collected for changeY, as in onDraw.
            selectRects.add(new Rect(0, y - tempFontSize + FONT_DIS,
                    mWidth, y + FONT_DIS));
            l++;
        }
        drawSpecialText(c);
    }

    /**
     * Draws the header and footer. The chapter name goes at the top left and is shortened with
     * "..." when wider than the text area. The progress text is right-aligned at the right margin,
     * bookNameY above the bottom. chapterName is trimmed and shortened in place.
     */
    protected void drawSpecialText(Canvas c){
        mPaint.setFakeBoldText(false);
        mPaint.setTextAlign(Align.LEFT);
        mPaint.setTextSize(bookNameTextSize);
        mPaint.setColor(m_bookNameColor);
        chapterName = chapterName.trim();
        if(mPaint.measureText(chapterName)>mVisibleWidth){
            int position = mPaint.breakText(chapterName, true, mVisibleWidth, null);
            chapterName = chapterName.substring(0, position - 1)+"...";
        }
        // Baseline at half of m_fontSize plus bookNameY. Example: font 24 at density 1.5 gives 12
        // + 10 = 22.
        c.drawText(chapterName, bookNameX, (m_fontSize >> 1) + bookNameY, mPaint);
        mPaint.setTextAlign(Align.RIGHT);
        c.drawText(MySeekBar.currentPercent, (marginWidth + mVisibleWidth)
                , (mHeight - bookNameY), mPaint);
    }

    /**
     * Paints the keyword background for one line when it lies between startLine and endLine. The
     * start line is painted from its offset, and to the end of the line unless it is also the end
     * line. The end line is painted from its left edge to its offset, and lines in between are
     * painted in full. Widths include spaceOfWords per character, like the drawn text.
     */
    private void drawKeyWordsBG(Canvas canvas, String keyWords,
                                PageFactoryNode node, int startLine, int endLine,
                                int startIndexInLine, int endIndexInLine, int currentLine, int y){
        if(currentLine>=startLine&&currentLine<=endLine){
            mPaint.setTextSize((node.font_size != -1 ? node.font_size
                    : m_fontSize)+fontChangeSize);
            mPaint.setTextAlign(node.text_align);
            mPaint.setFakeBoldText(false);
            int tempMarginWidth = marginWidth;
            float textWidth = mPaint.measureText(node.content)+node.content.length()*node.spaceOfWords;
            if (node.aliginType == 0) {// 靠左
                tempMarginWidth = marginWidth;
                // The indent is added here too, so widths match the content that onDraw draws.
                if (node.pSize == 0&&isNewBook==1) {
                    // 段落首行，需要判断该段落开头是否已有"\u3000"
                    if (!node.content.startsWith("\u3000")) {
                        node.content = "\u3000\u3000" + node.content;
                    }
                }
            } else if (node.aliginType == 1) {// 居中
                tempMarginWidth = (mWidth - (int)textWidth) / 2;
            } else if (node.aliginType == 2) {// 靠右
                tempMarginWidth = mWidth - marginWidth - (int)textWidth;
            }
            float selectLeft;
            float selectRight;

            if(startLine == currentLine){
                if(startLine == endLine){
                    if(startIndexInLine<=0){
                        selectLeft = tempMarginWidth;
                    }else{
                        selectLeft = tempMarginWidth+mPaint.measureText(node.content.substring(0, startIndexInLine))
                        +node.content.substring(0, startIndexInLine).length()*node.spaceOfWords;
                    }
                    if(endIndexInLine>=node.content.length()){
                        selectRight = tempMarginWidth + mPaint.measureText(node.content)
                        +node.content.length()*node.spaceOfWords;
                    }else{
                        selectRight = tempMarginWidth+mPaint.measureText(node.content.substring(0, endIndexInLine))
                        +node.content.substring(0, endIndexInLine).length()*node.spaceOfWords;
                    }
                }else{
                    if(startIndexInLine<=0){
                        selectLeft = tempMarginWidth;
                    }else{
                        selectLeft = tempMarginWidth+mPaint.measureText(node.content.substring(0, startIndexInLine))
                        +node.content.substring(0, startIndexInLine).length()*node.spaceOfWords;
                    }
                    selectRight = tempMarginWidth + mPaint.measureText(node.content)
                    +node.content.length()*node.spaceOfWords;
                }
            }else{
                if(endLine == currentLine){
                    selectLeft = tempMarginWidth;

                    selectRight = tempMarginWidth+mPaint.measureText(node.content.substring(0, endIndexInLine))
                    +node.content.substring(0, endIndexInLine).length()*node.spaceOfWords;
                }else{
                    selectLeft = tempMarginWidth;
                    selectRight = tempMarginWidth + mPaint.measureText(node.content)
                    +node.content.length()*node.spaceOfWords;
                }
            }
            mPaint.setColor(m_selectBgColor);
            // The band runs from one font size above the baseline to FONT_DIS below it, matching
            // selection highlights.
            canvas.drawRect(selectLeft, y
                    - (node.font_size != -1 ? node.font_size : m_fontSize)-fontChangeSize
                    , selectRight, y + FONT_DIS, mPaint);
        }

    }
}
