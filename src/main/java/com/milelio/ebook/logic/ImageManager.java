/*
 * Caches cover bitmaps in memory through soft references, backed by files on disk and by network
 * requests as a last resort. A lookup checks the memory map, then the disk cache, and otherwise
 * sends a request whose Handler stores the downloaded bitmap and passes it to the caller's
 * ImageCallback, so that first call returns null. Store covers are keyed by url and shelf covers
 * by book id, in one map guarded by a static lock. A start time kept through ImgControlDBHelper
 * marks when the cache began, and once it is older than the configured cover stamp, building the
 * singleton clears the disk cache and the stored time.
 */
package com.milelio.ebook.logic;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.milelio.ebook.logic.bookstore.SystemInitManager;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.ImageDisk;
import com.milelio.ebook.util.Util;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 图片缓存管理器
 */
public class ImageManager {
	// 单例
	private static ImageManager instance;
	// 缓存图片数据
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	// 系统锁
	private static byte[] lock = new byte[0];

	/**
	 * Time in milliseconds when the cover cache was stamped; 0 means no stamp was read or it has
	 * expired.
	 */
	private long start_time;

	private ImgControlDBHelper db;

	/**
	 * Set once a stamp has been written by this instance, so getBitmap inserts at most one.
	 */
	private boolean imgDBSwitch;

	/**
	 * 构造
	 */
	private ImageManager() {
		// The helper must exist before init reads the stored time, and init must run before
		// checkStamp tests it.
		db = new ImgControlDBHelper();
		init();
		checkStamp();
	}

	/**
	 * 取实例
	 */
	public static ImageManager getInstance() {
		if (instance == null) {
			instance = new ImageManager();
		}
		return instance;
	}

	/**
	 * Loads the stored start time; when the table has no row, start_time keeps 0.
	 */
	private void init() {
		String time_temp = db.getStart_time();
		if (time_temp != null) {
			start_time = Long.parseLong(time_temp);
		}
	}

	private void checkStamp() {
		if (start_time != 0) {
			// Expires when start plus cover stamp reaches now: start 1000, stamp 500 and now 1600
			// give 1500 <= 1600, so the row, the disk folder and the flag are all reset.
			if (start_time + SystemInitManager.getInstance().getSwictNode().getCoverStamp() <= System.currentTimeMillis()) {
				start_time = 0;
				db.clear();
				clearCache();
				imgDBSwitch = false;
			}
		}
	}

	private void clearCache() {
		ImageDisk.getIntance().clearCacheFold();
	}

	/**
	 * 此方法将生命内存中不存在的bitmap放入缓存，并返回，内存中存在 -->直接取出返回 内存中不存在-->读取文件--->然后加入缓存 文件读取侧无此文件-->联网请求
	 * 
	 * @param url
	 *            网络相对路径
	 * @param imageCallback
	 *            回调
	 * @return 默认为null,需要通过回调去实现从网络取东西的过程
	 */
	public Bitmap getBitmap(final String url, final ImageCallback imageCallback) {

		// start_time stays 0 after this insert, so the flag is what stops a new row being written
		// on every call.
		if (start_time == 0 && !imgDBSwitch) {
			imgDBSwitch = true;
			db.addTimeStamp(System.currentTimeMillis() + "");
		}

		final String imgName;
		Bitmap bitmap = null;
		synchronized (lock) {
			if (imageCache.containsKey(url)) { // 如果内存中存在
				// The collector may have cleared the soft reference, so get can return null and
				// the file is read from disk again.
				bitmap = imageCache.get(url).get();
				if (bitmap == null) {
					imgName = Util.getImgFileName(url);
					bitmap = ImageDisk.getIntance().getBitmap(FusionCode.SD_PATH + FusionCode.STORE_COVER_PATH + imgName);
				}
			} else {
				/** 先判断文件是否被缓存 **/
				imgName = Util.getImgFileName(url);
				if (ImageDisk.getIntance().contains(imgName)) {
					bitmap = ImageDisk.getIntance().getBitmap(FusionCode.SD_PATH + FusionCode.STORE_COVER_PATH + imgName);
					addBitmap(url, bitmap);
				} else {
					/** 文件无--访问网络 **/
					if (url == null) {
						bitmap = null;
					} else {
						// A Handler created this way is bound to the calling thread's Looper, so
						// the callback runs there; only messages whose what is 301 are acted on.
						Handler handler = new Handler() {
							public void handleMessage(Message msg) {
								switch (msg.what) {
								case 301:
									addBitmap(url, (Bitmap) msg.obj);
									imageCallback.imageLoaded((Bitmap) msg.obj, url);
									break;
								}
							}
						};
						Request request = new Request(url);
						request.setHandler(handler);
						request.sendPicRequest();
					}
				}
			}
			return bitmap;
		}
	}

	/**
	 * Takes the same key that addBitmap used, a url or a shelf book id.
	 */
	public void removeImageCache(final String id) {
		synchronized (lock) {
			if (imageCache.containsKey(id)) {
				imageCache.remove(id);
			}
		}
	}

	/**
	 * 获取书架的书籍封面 此方法将生命内存中不存在的bitmap放入缓存，并返回，内存中存在 -->直接取出返回 内存中不存在-->读取文件--->然后加入缓存 文件读取侧无此文件-->联网请求
	 * 
	 * @param url
	 *            网络相对路径
	 * @param imageCallback
	 *            回调
	 * @param id
	 *            书籍的fid
	 * @return 默认为null,需要通过回调去实现从网络取东西的过程
	 */
	public Bitmap getShelfBitmap(final String url, final ImageCallback imageCallback, final String id) {
		Bitmap bitmap = null;
		synchronized (lock) {
			// Shelf covers are keyed by book id rather than url and read from the app's cover
			// folder as the id plus the PNG suffix.
			if (imageCache.containsKey(id)) { // 如果内存中存在
				bitmap = imageCache.get(id).get();
				if (bitmap == null) {
					bitmap = ImageDisk.getIntance().getBitmap("/data/data/com.milelio.ebook/cover/" + id + FusionCode.IMG_PNG);
				}
			} else {
				/** 先判断文件是否被缓存 **/
				if (ImageDisk.getIntance().containsShelfCover(id + FusionCode.IMG_PNG)) {
					bitmap = ImageDisk.getIntance().getBitmap("/data/data/com.milelio.ebook/cover/" + id + FusionCode.IMG_PNG);
					addBitmap(id, bitmap);
				} else {
					/** 文件无--访问网络 **/
					if (url == null) {
						bitmap = null;
					} else {
						Handler handler = new Handler() {
							public void handleMessage(Message msg) {
								switch (msg.what) {
								case 301:
									addBitmap(id, (Bitmap) msg.obj);
									imageCallback.imageLoaded((Bitmap) msg.obj, id);
									break;
								}
							}
						};
						Request request = new Request(url);
						request.setHandler(handler);
						request.sendShelfPicRequest(id);
					}
				}
			}
			return bitmap;
		}
	}

	/**
	 * 从内存中取数据 判断内存中是否存在
	 * 
	 * @param url
	 *            图片的网络路径
	 * @return 内存中不存在则返回null
	 */
	public Bitmap getBitmap(final String url) {
		// Memory only: returns null when the key is missing or its soft reference was cleared, and
		// never reads disk or network.
		Bitmap bitmap = null;
		synchronized (lock) {
			if (imageCache.containsKey(url)) { // 如果内存中存在
				bitmap = imageCache.get(url).get();
			}
		}
		return bitmap;
	}

	/**
	 * 把图片及其对应的url加入缓冲器中
	 * 
	 * @param url
	 *            图像网络相对路径
	 * @param bitmap
	 *            图像数据
	 */
	public void addBitmap(String url, Bitmap bitmap) {
		synchronized (lock) {
			// put replaces any earlier entry under the same key.
			SoftReference<Bitmap> temp = new SoftReference<Bitmap>(bitmap);
			imageCache.put(url, temp);
		}
	}

	/**
	 * 判断是否有此图片
	 * 
	 * @param url
	 *            图像网络相对路径
	 */

	public boolean hasPic(String url) {
		// True even if the entry's bitmap has since been collected.
		return imageCache.containsKey(url);
	}

	/**
	 * 回调函数接口
	 */
	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, String loadUrl);
	}
}
