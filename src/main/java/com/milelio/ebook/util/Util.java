/*
 * Static helpers for the Android reader app: network checks through ConnectivityManager, window
 * brightness and keyboard control on LogicFace.currentActivity, login and input checks, MD5 hex
 * digests, time and version formatting, bitmap scaling and encoding, zip extraction, recursive
 * deletion and file-browser listing for ReActivity. The class's only own state is lastClickTime,
 * which the click debounce uses. It also writes LogicFace.statusHeight and LogicFace.user_info.
 * Helpers that take no Context or Activity rely on LogicFace.currentActivity being set.
 */
package com.milelio.ebook.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookshelf.ActionManager;
import com.milelio.ebook.logic.bookshelf.ListLogic;
import com.milelio.ebook.logic.bookstore.LoginManager;
import com.milelio.ebook.logic.model.SettingNode;
import com.milelio.ebook.logic.setting.SettingManager;
import com.milelio.ebook.logic.user.UserInfo;
import com.milelio.ebook.ui.activity.bookshelf.ReActivity;

import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 工具类
 */
public class Util {
	// 推送服务类名
	private static final String PUSH_SERVICE = "com.milelio.ebook.service.push.PushService";
	// 上次接受的点击时间
	private static long lastClickTime;

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which gives false.
		return info != null && info.isConnected();
	}

	/**
	 * 当前是否为 WIFI 连接
	 */
	public static boolean isCurrentWIFI(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only the network type is checked here, not whether it is connected.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * wap 接入点的代理地址，直连时为 ""
	 */
	@SuppressWarnings("deprecation")
	public static String getProxy(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A proxy host is returned only for a mobile network whose APN extra info contains "wap"
		// in any letter case; every other case gives "".
		if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
			String apn = info.getExtraInfo();
			if (apn != null && apn.toLowerCase().contains("wap")) {
				String host = android.net.Proxy.getDefaultHost();
				if (host != null) {
					return host;
				}
			}
		}
		return "";
	}

	/**
	 * 推送服务是否已在运行
	 */
	@SuppressWarnings("deprecation")
	public static boolean isServiceOn(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// At most 100 running services are listed, and each is compared by its full class name.
		java.util.List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(100);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				if (PUSH_SERVICE.equals(info.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 计算状态栏高度，存入 LogicFace.statusHeight
	 */
	public static int getStatusHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// frame.top equals the status bar height once the window is laid out; before that it can
		// be 0, hence the fallback to the system dimension resource.
		int height = frame.top;
		if (height <= 0) {
			int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (id > 0) {
				height = activity.getResources().getDimensionPixelSize(id);
			}
		}
		LogicFace.statusHeight = height;
		return height;
	}

	/**
	 * 系统屏幕亮度 0-255
	 */
	public static int getScreenBrightness(Context context) {
		// 255 is returned when the setting is absent.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 255);
	}

	/**
	 * 阅读界面：按日间/夜间模式使用阅读亮度
	 */
	public static void setBrightnessInBookpage() {
		SettingNode node = SettingManager.getInstance().settingNode;
		// Mode 0 uses the day brightness; any other mode uses the night brightness.
		if (node.mode == 0) {
			setBrightnessChangeMode(node.brightnessOfLight);
		} else {
			setBrightnessChangeMode(node.brightnessOfNight);
		}
	}

	/**
	 * 离开阅读界面：恢复系统亮度
	 */
	public static void setBrightnessOutOfBookpage() {
		// BRIGHTNESS_OVERRIDE_NONE lets the window follow the system brightness again.
		setWindowBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
	}

	/**
	 * 设置当前界面的亮度，value 为 0-255
	 */
	public static void setBrightnessChangeMode(int value) {
		// Maps 0-255 onto the window's 0.0-1.0 scale, for example 128 becomes about 0.502.
		setWindowBrightness(value / 255.0f);
	}

	private static void setWindowBrightness(float brightness) {
		Activity activity = LogicFace.currentActivity;
		// With no current activity the call does nothing.
		if (activity == null) {
			return;
		}
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = brightness;
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * 隐藏当前界面的软键盘
	 */
	public static void hidekeyboard() {
		hidekeyboard(LogicFace.currentActivity);
	}

	public static void hidekeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		// When nothing has focus, the decor view's window token is used, so the keyboard of this
		// window is still hidden.
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 检查登录输入；通过时保存登录信息并发送登录请求
	 */
	public static boolean check(String name, String pwd) {
		// Names or passwords that are empty or only whitespace are rejected with a warning toast
		// and no request is sent.
		if (name == null || pwd == null || name.trim().equals("") || pwd.trim().equals("")) {
			ToastUtil.showShotToast(R.string.warning);
			return false;
		}
		UserInfo info = new UserInfo();
		info.name = name;
		info.pwd = pwd;
		info.from = 0;
		// The user info is stored before the login request is sent.
		LogicFace.user_info = info;
		LoginManager.getInstance().login(name, pwd);
		return true;
	}

	public static boolean checkEmail(String email) {
		// Requires a local part of word characters, dots, plus or minus signs, at least one dotted
		// domain label, and a final label of two or more letters.
		return Pattern.matches("^[\\w.+-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}$", email);
	}

	/**
	 * 金额格式：整数或最多两位小数
	 */
	public static boolean checkMoney(String money) {
		// "12", "12.5" and "12.50" pass; "12.", ".5" and "12.345" fail.
		return Pattern.matches("^\\d+(\\.\\d{1,2})?$", money);
	}

	/**
	 * 服务器用户id补足为8位
	 */
	public static String createUserId(String id) {
		// Zeros are added on the left up to 8 characters, so "123" becomes "00000123"; longer ids
		// are returned unchanged.
		StringBuffer sb = new StringBuffer(id);
		while (sb.length() < 8) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/**
	 * 防止连续点击：两次点击间隔不足 500 毫秒时返回 true（忽略本次点击），其余点击返回 false
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		// A rejected click does not move lastClickTime, so the 500 ms window counts from the last
		// accepted click: taps at 0, 300 and 600 ms are accepted, rejected and accepted.
		if (time - lastClickTime < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * 本机 IPv4 地址
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en != null && en.hasMoreElements()) {
				Enumeration<InetAddress> addrs = en.nextElement().getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					// The first non-loopback IPv4 address in enumeration order wins; none found or
					// an error gives "".
					if (!addr.isLoopbackAddress() && addr instanceof java.net.Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static void startBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets this be called with a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 版本号转成可比较的整数，按三段计算："2.1.0" → 20100，"2.2" → 20200
	 */
	public static int getVersion(String version) {
		int value = 0;
		String[] parts = split2(version.trim(), ".");
		for (int i = 0; i < 3; i++) {
			// Three parts of two decimal digits each: "2.1.0" gives ((2)*100+1)*100+0 = 20100;
			// parts after the third are ignored, and a non-numeric part throws
			// NumberFormatException.
			value = value * 100 + (i < parts.length ? Integer.parseInt(parts[i].trim()) : 0);
		}
		return value;
	}

	/**
	 * 时间戳（秒）转日期
	 */
	public static String getTime(String time) {
		return formatTime(time, "yyyy-MM-dd");
	}

	/**
	 * 时间戳（秒）转日期和时间
	 */
	public static String getDetailTime(String time) {
		return formatTime(time, "yyyy-MM-dd HH:mm");
	}

	private static String formatTime(String time, String pattern) {
		try {
			long seconds = Long.parseLong(time.trim());
			// The seconds are converted to milliseconds and formatted in the device's default time
			// zone; input that cannot be parsed is returned unchanged.
			return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
		} catch (Exception e) {
			return time;
		}
	}

	/**
	 * 文件的 MD5
	 */
	public static String getFileMD5(String path) {
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}
			return toHex(md.digest());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 数据片段的 MD5
	 */
	public static String getFragmentMD5(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHex(md.digest(data));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 字符串摘要（MD5）
	 */
	public static String getDigest(String str) {
		try {
			return getFragmentMD5(str.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (byte b : bytes) {
			// OR-ing with 0x100 always gives three hex digits, and dropping the first keeps the
			// leading zero: byte 0x0a gives "10a", then "0a".
			sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
		}
		return sb.toString();
	}

	/**
	 * 图片缓存文件名：网址的 MD5
	 */
	public static String getImgFileName(String url) {
		return getDigest(url);
	}

	/**
	 * 按字符串（非正则）分割
	 */
	public static String[] split2(String str, String sep) {
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		int index;
		// The separator is matched literally, and empty pieces are kept: "a..b." split on "."
		// gives ["a", "", "b", ""].
		while ((index = str.indexOf(sep, start)) != -1) {
			parts.add(str.substring(start, index));
			start = index + sep.length();
		}
		parts.add(str.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	public static long getFileTime(String path) {
		return new File(path).lastModified();
	}

	/**
	 * 保留两位小数
	 */
	public static float round(float value) {
		// 3.14159 becomes 314 after rounding, then 3.14.
		return Math.round(value * 100) / 100.0f;
	}

	/**
	 * 图片转字节：asJpeg 为 true 时用 JPEG，否则 PNG；needCompress 时降低质量
	 */
	public static byte[] bitmapToBytes(Bitmap bitmap, boolean needCompress, boolean asJpeg) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(asJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
				needCompress ? 60 : 100, out);
		return out.toByteArray();
	}

	/**
	 * 按高度等比缩放
	 */
	public static Bitmap scaleBitmapByH(Bitmap bitmap, float height) {
		float scale = height / bitmap.getHeight();
		return scale(bitmap, scale);
	}

	/**
	 * 按宽度等比缩放
	 */
	public static Bitmap scaleBitmapByW(Bitmap bitmap, float width) {
		float scale = width / bitmap.getWidth();
		return scale(bitmap, scale);
	}

	private static Bitmap scale(Bitmap bitmap, float scale) {
		// Each side is kept at least 1 pixel, because createScaledBitmap rejects zero sizes; a
		// 300x400 image scaled to height 100 becomes 75x100.
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * 缩放到指定宽高
	 */
	public static Bitmap MatrixBitmap2(Bitmap bitmap, int width, int height) {
		Matrix matrix = new Matrix();
		// Width and height are scaled separately, so the aspect ratio is not kept.
		matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 圆角图片
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, float pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		// The rounded rectangle acts as a mask; only its alpha matters, not the grey color.
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		// With SRC_IN the bitmap is drawn only where the mask is opaque, so the corners stay
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 视图截图
	 */
	public static Bitmap takeScreenShot(View view, int width, int height) {
		// Sizes are kept at least 1, so a view that has not been measured yet does not make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static int getDrawableId(String name) {
		Context context = LogicFace.currentActivity;
		// getIdentifier returns 0 when no drawable has that name.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/**
	 * "rgb{r,g,b}" 或 "rgb(r,g,b)" 转颜色值，失败返回 -1
	 */
	public static int excuteRgb(String str) {
		try {
			// Braces are used if the string contains '{', otherwise parentheses; "rgb(255,128,0)"
			// gives 0xFF8000.
			int start = str.indexOf(str.indexOf('{') != -1 ? '{' : '(');
			int end = str.lastIndexOf(str.indexOf('}') != -1 ? '}' : ')');
			String[] rgb = str.substring(start + 1, end).split(",");
			int r = Integer.parseInt(rgb[0].trim());
			int g = Integer.parseInt(rgb[1].trim());
			int b = Integer.parseInt(rgb[2].trim());
			// No alpha is set, so any successful result is zero or more and -1 can only mean
			// failure.
			return (r << 16) | (g << 8) | b;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * 节点的文字内容
	 */
	public static String getNodeValue(Node node) {
		return node.getTextContent();
	}

	/**
	 * 读取整个文本文件（UTF-8）
	 */
	public static String readTextFile(String path) throws IOException {
		FileInputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// The whole file is held in memory and always decoded as UTF-8.
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * 解压 zip 到目录，保留子目录
	 */
	public static boolean openZip(String zipPath, String targetPath) {
		ZipInputStream zis = null;
		try {
			File target = new File(targetPath);
			target.mkdirs();
			zis = new ZipInputStream(new FileInputStream(zipPath));
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(target, entry.getName());
				// Canonical paths resolve "../" and links; an entry that would land outside the
				// target aborts the extraction and the method returns false. The separator is
				// appended so that a sibling directory such as "out2" does not pass as being
				// inside "out".
				if (!(file.getCanonicalPath() + File.separator)
						.startsWith(target.getCanonicalPath() + File.separator)) {
					throw new IOException("Invalid zip entry: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent directories are created because an archive may list files before, or
				// without, their directory entries.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					int len;
					// The stream returns -1 at the end of the current entry, so only that entry's
					// bytes are copied.
					while ((len = zis.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			}
			// On failure, entries already extracted stay on disk.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 删除文件或整个目录（rm -r）
	 */
	public static void deleteAllByLinux(String path) {
		if (path == null) {
			return;
		}
		delete(new File(path));
	}

	private static void delete(File file) {
		// listFiles returns null for plain files, which ends the recursion; children are removed
		// first because File.delete fails on a non-empty directory, and delete failures are
		// ignored.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		file.delete();
	}

	/**
	 * 书籍文件在下载服务器上的路径：type 0 为目录 "book/<id>/"，type 1 为文件名本身
	 */
	public static String getPath(String str, int type) {
		if (type == 0) {
			// For example, id "123" gives "book/123/".
			return "book/" + str + "/";
		}
		return str;
	}

	/**
	 * 短信充值金额代码：金额补足3位
	 */
	public static String getMoneyCode(String money) {
		// "5" becomes "005", and "1000" stays "1000"; a non-integer throws NumberFormatException.
		return String.format("%03d", Integer.parseInt(money.trim()));
	}

	public static void vibrate(Context context, int time) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// time is the vibration length in milliseconds.
		vibrator.vibrate(time);
	}

	/**
	 * 文件浏览器根目录列表
	 */
	public static void isSuEnable(ReActivity activity) {
		// The list is replaced but no message is sent, so the caller must refresh the view itself.
		activity.datas = ListLogic.getInstance().getBeansByFiles(
				ActionManager.getInstance().getPath());
	}

	/**
	 * 进入目录：列出文件后通知界面刷新
	 */
	public static void excuteCd(String path, ReActivity activity, Handler handler) {
		activity.datas = ListLogic.getInstance().getBeansByFiles(path);
		// The message is sent only after datas is replaced, so the handler refreshes with the new
		// list.
		handler.sendEmptyMessage(0);
	}
}
