/*
 * Process-wide hub made of a lazily created singleton plus many public static fields that screens
 * read and write directly. init must run first: it loads the "ebook" preferences into sPrefer,
 * which changeDBDataAfterUpdate and SettingManager.getInfo read. It then fixes the device id,
 * measures the display, creates two timers, loads settings and the saved login through
 * SettingManager, and starts the bookshelf manager. The remaining methods build file paths from
 * FusionCode fragments, sign Alipay order strings, and forward reading-tip and read-complete
 * events to handlers that screens register.
 */
package com.milelio.ebook.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.bookstore.RechargeManager;
import com.milelio.ebook.logic.bookstore.setting.ShopSetInfo;
import com.milelio.ebook.logic.model.store.BuyedListItem;
import com.milelio.ebook.logic.setting.SettingManager;
import com.milelio.ebook.logic.user.UserInfo;
import com.milelio.ebook.service.database.DBHelper;
import com.milelio.ebook.ui.activity.store.BaseActivity;
import com.milelio.ebook.ui.activity.store.BillboardActivity;
import com.milelio.ebook.ui.bookview.BookPageFactory;
import com.milelio.ebook.util.alipay.PartnerConfig;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Timer;
import java.util.UUID;

/**
 * 全局逻辑入口：各界面共享的状态（静态字段）与单例中的初始化、路径等方法
 */
public class LogicFace {
	private static LogicFace instance;

	// 当前界面，对话框、提示和数据库都以它为上下文
	public static Activity currentActivity;
	// 超时提示的目标界面
	public static Activity activityForToastShow;
	// 共享的数据库句柄
	public static DBHelper db;
	// Main 已启动过
	public static boolean doStart = false;
	public static boolean sdCardIsExist = true;
	/**
	 * init overwrites these two from the "isFirst" and "notify" preferences, with true as the
	 * default for each.
	 */
	public static boolean isFirstStartUp = true;
	public static boolean notifyOn = true;

	// 设备信息
	public static String model;
	public static String deviceId;
	public static String channel;
	/**
	 * Empty until init copies FusionCode.version into it.
	 */
	public static String engine_version = "";
	public static Handler channelHandler;

	public static SharedPreferences sPrefer;
	// 已保存的登录信息，null 表示没有
	public static UserInfo user_info;
	// 收藏时间戳
	public static String collect_date;

	// 屏幕参数
	public static float density = 1.0f;
	/**
	 * init fills these from the display metrics. fullScreenHeight, screenHeight_statusBar and
	 * storeHeight all start equal to heightPixels, and statusHeight and tabMenuHeight are not set
	 * there.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int fullScreenHeight;
	public static int screenHeight_statusBar;
	public static int storeHeight;
	public static int statusHeight;
	/**
	 * init sets this to 10 dp in pixels; at density 1.5 that is (int) 15.0 = 15.
	 */
	public static int margin_right;
	public static int tabMenuHeight;
	public static int deviceBrightness;

	public static Toast myToast;
	// 书名两边的括号
	public static String leftc = "《";
	public static String rightc = "》";

	// 定时重载配置项
	public static Timer switch_timer;
	// 网络请求超时
	public static Timer timer;

	// 界面之间共享的标志
	public static boolean isOutOfMemory;
	public static boolean isReadingBook;
	public static boolean isTryingBook;
	public static boolean isFirstPage;
	public static boolean isLastPage;
	public static boolean isProgressChangeZero;
	public static boolean isBookCityClicked;
	public static boolean fromAd;
	public static boolean isFromBook;
	public static boolean isFromCommment;
	public static boolean needShowNetTypeTip = true;

	// 广告跳转
	public static int ad_Type;
	public static String ad_url;
	public static String detail_id;
	public static String sort_id;

	public static Button account_btn;
	public static Button freeAccount_btn;
	public static BillboardActivity billbordActivity;
	public static BaseActivity detailActivity;
	public static BookPageFactory bookPageFactory;
	public static BuyedListItem tempItem;
	public static View gl_view;
	public static Bitmap store_Cover;
	public static Bitmap shelf_Cover;

	// 无网络提示
	public Handler netHandler;
	/**
	 * changeDBDataAfterUpdate sets this to true when the stored version differs from the current
	 * one.
	 */
	public boolean needCopy;
	public boolean needShowProgress;
	// 开始下载后跳到书架
	public boolean need_jump = true;
	// 阅读提醒间隔 0-4
	public int tip_index;
	public boolean hasNobook;
	public int product_req_id;
	public String recom_ad_id;
	public Handler secondRequestHandler;
	public Handler buyFromTryHandler;
	public Handler setTryHandler;

	/**
	 * Each holds the one handler last registered; registering again replaces it, and events sent
	 * before any registration are dropped.
	 */
	private Handler tipsHandler;
	private Handler readCompleteHandler;

	// 下载文件所在目录
	private static final String DOWNLOAD_PATH = "books/download/";
	// 书架封面目录
	private static final String COVER_PATH = "/data/data/com.milelio.ebook/cover/";

	private LogicFace() {

	}

	public static LogicFace getInstance() {
		if (instance == null) {
			instance = new LogicFace();
		}
		return instance;
	}

	/**
	 * 初始化全局参数。在 Main 的工作线程中执行，因此这里不创建 Handler 和 Toast。
	 */
	public void init(Activity activity) {
		// Every preference read and write in the app goes through sPrefer, so this assignment has
		// to happen before changeDBDataAfterUpdate or SettingManager.getInfo runs.
		Context context = activity.getApplicationContext();
		sPrefer = context.getSharedPreferences("ebook", Context.MODE_PRIVATE);
		isFirstStartUp = sPrefer.getBoolean("isFirst", true);
		notifyOn = sPrefer.getBoolean("notify", true);

		// 设备id：首次生成后保存，之后保持不变
		deviceId = sPrefer.getString("deviceId", null);
		// A saved id is reused as it is. Only on the first run is it taken from ANDROID_ID, or
		// from a random UUID with its dashes removed (32 hex characters) when that is null or
		// empty, and then committed so later launches read the same value.
		if (deviceId == null) {
			deviceId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (deviceId == null || deviceId.length() == 0) {
				deviceId = UUID.randomUUID().toString().replace("-", "");
			}
			sPrefer.edit().putString("deviceId", deviceId).commit();
		}
		model = Build.MODEL;
		channel = getChannel(context);
		engine_version = FusionCode.version;

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		fullScreenHeight = dm.heightPixels;
		screenHeight_statusBar = dm.heightPixels;
		storeHeight = dm.heightPixels;
		// 10 dp converted to pixels with the measured density.
		margin_right = (int) (10 * density);

		// Each call creates fresh Timer objects and replaces any earlier ones in these static
		// fields.
		timer = new Timer();
		switch_timer = new Timer();

		// 阅读、书架设置与书城设置
		SettingManager.getInstance().initSettingManager();
		// Read after initSettingManager; the shop settings supply the jump-after-download flag and
		// the reading-tip index.
		ShopSetInfo info = SettingManager.getInstance().getSetInfo();
		need_jump = info.need_jump;
		tip_index = info.read_tip;
		// 已保存的登录
		user_info = SettingManager.getInstance().getInfo();

		// 书架数据与安装、解析队列
		BookShelfManager.getInstance().initApplicationMgr();
	}

	/**
	 * Returns the BaiduMobAd_CHANNEL meta-data value from the manifest. When the key is absent,
	 * metaData is null, or the package lookup throws, it returns "official".
	 */
	private String getChannel(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null && ai.metaData.get("BaiduMobAd_CHANNEL") != null) {
				return ai.metaData.get("BaiduMobAd_CHANNEL").toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "official";
	}

	/**
	 * 升级后整理数据库：版本号变化时清理旧版本书架表中的本地书和帮助书，并显示帮助
	 */
	public static void changeDBDataAfterUpdate() {
		// Needs sPrefer, so init must have run. A null result means no version was ever stored.
		String oldVersion = sPrefer.getString("version", null);
		// Copies only on a real upgrade: stored "2.0.0" against current "2.1.0" moves the local
		// books and sets needCopy, while a fresh install, where the stored value is null, skips
		// this block.
		if (oldVersion != null && !oldVersion.equals(FusionCode.version)) {
			BookShelfManager.getInstance().copyLocalBooksToUploadtable();
			getInstance().needCopy = true;
		}
		// Writes the current version on a fresh install and after an upgrade, so the copy runs
		// once per version change.
		if (!FusionCode.version.equals(oldVersion)) {
			sPrefer.edit().putString("version", FusionCode.version).commit();
		}
	}

	/**
	 * 启动界面；name 不为空时带上一个字符串参数
	 */
	public void startActivity(Activity activity, Class<?> cls, String name, String value) {
		// The extra is added only when name is non-null; value may still be null.
		Intent intent = new Intent(activity, cls);
		if (name != null) {
			intent.putExtra(name, value);
		}
		activity.startActivity(intent);
	}

	public void registerTipsHandler(Handler handler) {
		tipsHandler = handler;
	}

	/**
	 * 重新开始阅读提醒计时
	 */
	public void startTipsTimer() {
		// Sends message 0 to the registered reading-tip handler; does nothing when no handler is
		// registered.
		if (tipsHandler != null) {
			tipsHandler.sendEmptyMessage(0);
		}
	}

	public void registerReadCompleteHandler(Handler handler) {
		readCompleteHandler = handler;
	}

	/**
	 * 通知阅读界面是否已读到结尾：1 读完，0 未读完
	 */
	public void readCompleteNotify(boolean complete) {
		if (readCompleteHandler != null) {
			// what is 1 when the book is finished and 0 otherwise.
			readCompleteHandler.sendEmptyMessage(complete ? 1 : 0);
		}
	}

	/**
	 * 支付宝订单信息：订单串加上 RSA 签名
	 */
	public String initPaySystem(String money, String order_id) {
		// The order string comes from RechargeManager, and the signature covers exactly that
		// string, so nothing may be added to info before signing.
		String info = RechargeManager.getInstance().getOrderInfo(money, order_id);
		String sign = sign(info, PartnerConfig.RSA_PRIVATE);
		try {
			// The Base64 signature can contain '+', '/' and '=', so it is URL-encoded before going
			// into the parameter string; if encoding throws, the raw signature is kept.
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Result shape: info&sign="<encoded>"&sign_type="RSA". If signing failed, the quoted sign
		// value is empty.
		return info + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
	}

	/**
	 * Decodes the Base64 PKCS#8 private key, signs the UTF-8 bytes of content with SHA1withRSA,
	 * and returns the signature as Base64 without line breaks. Any exception is printed and the
	 * method returns "".
	 */
	private String sign(String content, String privateKey) {
		try {
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(
					Base64.decode(privateKey, Base64.DEFAULT));
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	// 书籍解压目录
	public String getInstallPathById(String id) {
		// For id "42" this gives SD_PATH + "books/install/42/", with a trailing slash so file
		// names can be appended.
		return FusionCode.SD_PATH + FusionCode.INSTALL_PATH + id + "/";
	}

	// 书籍解压目录（删除用）
	public String getInstallPathById2(String id) {
		// Same directory without the trailing slash, for callers that need the directory itself
		// rather than a prefix.
		return FusionCode.SD_PATH + FusionCode.INSTALL_PATH + id;
	}

	public String getTryInstallPathById(String id) {
		return FusionCode.SD_PATH + FusionCode.INSTALL_PATH_TRY + id + "/";
	}

	public String getTryInstallPathById2(String id) {
		return FusionCode.SD_PATH + FusionCode.INSTALL_PATH_TRY + id;
	}

	// 书城书籍下载文件
	public String getZipPathById(String id) {
		// Store downloads go to SD_PATH + "books/download/" + id + ".epub".
		return getCloudZipPathById(id, FusionCode.FILE_EPUB);
	}

	public String getTryZipPathById(String id) {
		// Trial downloads use their own directory, separate from purchased books.
		return FusionCode.SD_PATH + FusionCode.DOWNLOAD_PATH_TRY + id + FusionCode.FILE_EPUB;
	}

	// 云端或本地书的文件，suffix 带点
	public String getCloudZipPathById(String id, String suffix) {
		return FusionCode.SD_PATH + DOWNLOAD_PATH + id + suffix;
	}

	// 书架封面
	public String getCoverPathById(String id) {
		// Covers are kept in a fixed app-private data directory rather than under SD_PATH.
		return COVER_PATH + id + FusionCode.IMG_PNG;
	}
}
