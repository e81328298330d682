/*
 * Holds app-wide constants and a few mutable globals that screens share directly. The directory
 * constants are fragments relative to SD_PATH, and LogicFace joins them with a book id to build
 * full paths, for example SD_PATH + INSTALL_PATH + id + "/". The login, tab host, category and
 * navigation fields are plain static fields with no locking, so the last screen to assign one
 * wins.
 */
package com.milelio.ebook.logic;

import android.os.Environment;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.milelio.ebook.logic.model.store.User;

import org.json.JSONArray;

/**
 * 全局常量与少量全局状态
 */
public class FusionCode {
	// 客户端版本号，随每个请求发送（VER、cv）
	public static String version = "2.1.0";

	// SD卡上的应用根目录，以"/"结尾
	public static String SD_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/milelio_ebook/";
	// 书城图片缓存目录
	public static String STORE_COVER_PATH = "cache/cover/";
	// 书籍解压目录，后接 bookId + "/"
	public static String INSTALL_PATH = "books/install/";
	// 试读书籍解压目录
	public static String INSTALL_PATH_TRY = "books/try_install/";
	// 试读书籍下载目录
	public static String DOWNLOAD_PATH_TRY = "books/try_download/";
	// 解压目录中转换后的正文文件名
	public static String TEMP_PNG = "temp.png";

	// 文件后缀
	public static String IMG_PNG = ".png";
	/**
	 * Each suffix includes its leading dot, so it can be appended straight to an id, as
	 * getCloudZipPathById does with FILE_EPUB.
	 */
	public static String FILE_TXT = ".txt";
	public static String FILE_EPUB = ".epub";
	public static String FILE_HTML = ".html";

	public static String ELLIPSIS_TXT = "...";
	// 解析 HTML 时忽略的文字内容
	public static String UN_KNOWN = "&nbsp;";

	// 界面文字
	public static String MONEY_UNIT = "E币";
	public static String FREE = "免费";
	public static String BUYED_TIME = "购买时间：";
	public static String COLLECT_TIME = "收藏时间：";
	// 阅读提醒：0 关闭，1-4 每 15/30/45/60 分钟
	public static CharSequence[] READTIPS = { "关闭", "15分钟", "30分钟", "45分钟", "60分钟" };
	// 充值卡面值（标签与数值同序）
	public static CharSequence[] PHONECARD_TYPE = { "10元", "20元", "30元", "50元", "100元", "300元", "500元" };
	/**
	 * Must keep the same length and order as PHONECARD_TYPE, because one index selects both the
	 * label and the amount; index 3 gives "50元" and "50".
	 */
	public static Object[] PHONECARD_VALUE = { "10", "20", "30", "50", "100", "300", "500" };

	// 内置帮助书：id、书名、作者、分类
	public static String[] BOOK4 = { "0", "使用帮助", "电子书城", "帮助" };

	// MM 阅读页面
	public static String MM_URL = "http://wap.bookshop.example/mm/index.html";
	// 支付宝异步通知地址，由服务器下发
	public static String NOTIFY_URL = "http://wap.bookshop.example/alipay/notify.php";

	// 阅读模式
	public static int MODE_LIGHT = 0;
	public static int MODE_NIGHT = 1;

	// 阅读背景色（8 为白色，写在代码中；9 为夜间背景）
	public static int BG_COLOR_1 = 0xfff5ecd3;
	public static int BG_COLOR_2 = 0xffe6f0e0;
	public static int BG_COLOR_3 = 0xffdde8f0;
	public static int BG_COLOR_4 = 0xfff3e1e4;
	public static int BG_COLOR_5 = 0xffe9e2d0;
	public static int BG_COLOR_6 = 0xffcfe3cf;
	public static int BG_COLOR_7 = 0xffd9d9d9;
	public static int BG_COLOR_9 = 0xff1c1c1c;

	// 文字颜色
	// 浅色文字，配深色纹理背景4
	public static int TEXT_COLOR_LIGHT = 0xffd8cfc0;
	public static int TEXT_COLOR_NIGHT = 0xff707070;
	public static int CHAPTER_COLOR_LIGHT = 0xff8b5a2b;
	public static int CHAPTER_COLOR_NIGHT = 0xff5a5a5a;
	public static int BOOKNAME_COLOR_LIGHT = 0xff666666;
	public static int BOOKNAME_COLOR_NIGHT = 0xff4a4a4a;
	public static int SELECTBG_COLOR_1 = 0x6633b5e5;
	public static int SELECTBG_COLOR_2 = 0x66336699;
	public static int SEEKBAR_TEXT_COLOR_NIGHT = 0xff707070;
	// 当前章节高亮
	public static int HIGHTLIGHT_COLOR_1 = 0xffe07000;
	// 搜索关键字高亮
	public static int HIGHTLIGHT_COLOR_2 = 0xffff0000;

	// 登录状态
	public static boolean hasLogin = false;
	/**
	 * Both login flags start false, and only other code sets them.
	 */
	public static boolean isClickLogin = false;
	// 当前用户id，"00000000" 表示未登录
	public static String use_id = "00000000";
	/**
	 * Static reference that stays null until some screen assigns it.
	 */
	public static User user;

	// 书城标签页与标题栏
	public static TabHost tabHost;
	public static RelativeLayout title_img;
	// 分类树数据
	public static JSONArray sortData;
	// 当前 epub 导航
	public static Navigate nav;
}
