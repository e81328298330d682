/*
 * Builds and shows the app's AlertDialogs and routes each button to a book-shelf, bookmark, upload
 * or login manager, or to a caller's Handler through fixed what codes. Methods that take no
 * Context use LogicFace.currentActivity, so they need a current activity and must run on the UI
 * thread. The no-network dialog is the only one with shared state: isNetworkConfirmDialogShowing
 * is set just before it shows and cleared when it is dismissed. Notices are chained, so each one
 * opens only after the previous one is confirmed.
 */
package com.milelio.ebook.util;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.book.BookMarkDBHelper;
import com.milelio.ebook.logic.book.BookSelectDBHelper;
import com.milelio.ebook.logic.bookshelf.BookShelfLogic;
import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.model.BookSelect;
import com.milelio.ebook.logic.model.Bookmark;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.logic.model.announce.AnnounceItem;
import com.milelio.ebook.logic.upload.UploadManager;
import com.milelio.ebook.service.ProductListener;

/**
 * 对话框工具：未传入上下文时使用 LogicFace.currentActivity
 */
public class DialogUtil {
	/**
	 * 无网络提示框是否正在显示（显示期间不弹toast）
	 */
	public static boolean isNetworkConfirmDialogShowing = false;

	/**
	 * 无网络提示：设置网络 / 取消
	 */
	public static void showNetWorkConfirm(int msgRes) {
		// Several failed requests in a row would otherwise stack identical no-network dialogs.
		if (isNetworkConfirmDialogShowing) {
			return;
		}
		// The activity is captured now, so the settings button starts from the activity that
		// showed the dialog even if currentActivity changes later.
		final Context context = LogicFace.currentActivity;
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.core2_tip)
				.setMessage(msgRes)
				.setPositiveButton(R.string.core2_net_setting, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				})
				.setNegativeButton(R.string.core2_cancel, null)
				.create();
		// The flag is cleared on dismiss rather than in the button listeners, so a back press or
		// outside tap also clears it.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				isNetworkConfirmDialogShowing = false;
			}
		});
		// The flag is set before show, so a call made while the dialog is opening already returns
		// early.
		isNetworkConfirmDialogShowing = true;
		dialog.show();
	}

	/**
	 * 非WiFi下载大文件提示：继续则不再提示并恢复下载，取消则保持暂停
	 */
	public static void showNetWorkTypeConfirm(int msgRes, final MyBookNode node) {
		new AlertDialog.Builder(LogicFace.currentActivity)
				.setTitle(R.string.core2_tip)
				.setMessage(msgRes)
				.setPositiveButton(R.string.core2_continue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Continuing clears needShowNetTypeTip before the task resumes.
						LogicFace.needShowNetTypeTip = false;
						// The second argument is true when bookId parses as a negative number, for
						// example "-3" gives true and "42" gives false; a non-numeric bookId
						// throws NumberFormatException inside the click.
						BookShelfManager.getInstance().onContinueTask(node, Long.parseLong(node.bookId) < 0);
					}
				})
				.setNegativeButton(R.string.core2_cancel, null)
				.show();
	}

	/**
	 * 提示后退出程序
	 */
	public static void confirmDialogKill(final Context context, int msgRes) {
		// The dialog cannot be cancelled, so the exit button is the only way to close it.
		new AlertDialog.Builder(context)
				.setTitle(R.string.core2_tip)
				.setMessage(msgRes)
				.setCancelable(false)
				.setPositiveButton(R.string.core2_exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The activity is finished first, then the whole process is killed, which
						// also ends any other activities still open.
						if (context instanceof Activity) {
							((Activity) context).finish();
						}
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				})
				.show();
	}

	/**
	 * 只有确定按钮的提示
	 */
	public static void confirmDialogDismissString(Context context, String msg) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.core2_tip)
				.setMessage(msg)
				.setPositiveButton(R.string.core2_ok, null)
				.show();
	}

	/**
	 * 下载/安装/解析失败后重新下载
	 */
	public static void confirmDialogReDownload(Context context, String msg, final MyBookNode node) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.core2_tip)
				.setMessage(msg)
				.setPositiveButton(R.string.core2_redownload, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Re-downloading is left to BookShelfManager; cancel does nothing.
						BookShelfManager.getInstance().reDownlaodTask(node);
					}
				})
				.setNegativeButton(R.string.core2_cancel, null)
				.show();
	}

	/**
	 * 购买确认：确定发送what 0，取消发送what 1
	 */
	public static void confirmDialogBuy(Context context, String msg, final Handler handler) {
		// Because the dialog cannot be cancelled, each showing sends the handler exactly one
		// message: 0 for buy or 1 for cancel.
		new AlertDialog.Builder(context)
				.setTitle(R.string.core2_tip)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(R.string.core2_buy, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(0);
					}
				})
				.setNegativeButton(R.string.core2_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(1);
					}
				})
				.show();
	}

	/**
	 * 导入本地文件确认
	 */
	public static void confirmDialogImport(Context context, String fileName, final Handler handler) {
		// "##" in the string resource is replaced by the file name; cancel sends nothing, so the
		// handler only ever hears what 0.
		new AlertDialog.Builder(context)
				.setTitle(R.string.core2_tip)
				.setMessage(context.getString(R.string.core2_import_confirm).replace("##", fileName))
				.setPositiveButton(R.string.core2_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(0);
					}
				})
				.setNegativeButton(R.string.core2_cancel, null)
				.show();
	}

	/**
	 * 版本更新：更新则打开下载地址；强制更新时不能关闭
	 */
	public static void confirmUpdate(final Context context, String msg, final String url, boolean force) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(R.string.core2_update_title)
				.setMessage(msg)
				.setPositiveButton(R.string.core2_update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				});
		// A forced update has no "later" button and ignores back or outside taps, which leaves
		// update as the only choice.
		if (force) {
			builder.setCancelable(false);
		} else {
			builder.setNegativeButton(R.string.core2_update_later, null);
		}
		builder.show();
	}

	/**
	 * 依次显示公告
	 */
	public static void showNoticeConfirm(final Activity activity, final List<AnnounceItem> list) {
		showNotice(activity, list, 0);
	}

	/**
	 * Each notice opens the next one from its OK click, so notices appear one at a time in list
	 * order; an empty list shows nothing, and dismissing a notice with back ends the chain there.
	 */
	private static void showNotice(final Activity activity, final List<AnnounceItem> list, final int index) {
		if (index >= list.size()) {
			return;
		}
		AnnounceItem item = list.get(index);
		new AlertDialog.Builder(activity)
				.setTitle(item.title)
				.setMessage(item.msg)
				.setPositiveButton(R.string.core2_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showNotice(activity, list, index + 1);
					}
				})
				.show();
	}

	/**
	 * 试读结束：购买则交给 buyFromTryHandler 并关闭阅读页
	 */
	public static void showTryEndConfirm(int msgRes) {
		// The activity is captured so that the same page is finished after the buy message is
		// sent.
		final Activity activity = LogicFace.currentActivity;
		new AlertDialog.Builder(activity)
				.setTitle(R.string.core2_tip)
				.setMessage(msgRes)
				.setPositiveButton(R.string.core2_buy, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The buy request goes to LogicFace's handler first, then the reading page
						// closes.
						LogicFace.getInstance().buyFromTryHandler.sendEmptyMessage(0);
						activity.finish();
					}
				})
				.setNegativeButton(R.string.core2_cancel, null)
				.show();
	}

	/**
	 * 同步阅读进度：跳转则向handler发送what 0，obj为位置
	 */
	public static void syncBookProgressDialog(Context context, String msg, final int startPosition, final Handler handler) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.core2_tip)
				.setMessage(msg)
				.setPositiveButton(R.string.core2_sync_jump, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The position is boxed into msg.obj as an Integer, so the handler must
						// cast obj back to Integer.
						handler.sendMessage(handler.obtainMessage(0, Integer.valueOf(startPosition)));
					}
				})
				.setNegativeButton(R.string.core2_cancel, null)
				.show();
	}

	/**
	 * 自定义内容的对话框
	 */
	public static void customDialogue(Context context, View view, int okRes, int cancelRes,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		// No title is set; a null listener leaves that button able only to close the dialog.
		new AlertDialog.Builder(context)
				.setView(view)
				.setPositiveButton(okRes, okListener)
				.setNegativeButton(cancelRes, cancelListener)
				.show();
	}

	/**
	 * 书架长按菜单：删除本书 / 删除全部（搜索时为全部搜索结果）
	 */
	public static void deleteListDialog(final Context context, int position, final boolean isSearched,
			List<MyBookNode> searchList, final Handler handler, int showType) {
		// position indexes the search results when isSearched is true, otherwise the shelf list,
		// and must be valid for that list.
		final MyBookNode node = isSearched ? searchList.get(position)
				: BookShelfManager.getInstance().myBookNodes.get(position);
		String[] items = new String[] {
				context.getString(R.string.core2_delete_book),
				context.getString(isSearched ? R.string.core2_delete_all_searched : R.string.core2_delete_all) };
		new AlertDialog.Builder(context)
				.setTitle(node.bookName)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 deletes only this book: the handler gets what 0 first, then the
						// local copy is removed.
						if (which == 0) {
							handler.sendEmptyMessage(0);
							BookShelfLogic.getInstance().delLocalOneBook(node, true);
						} else {
							// "Delete all" asks again; on OK the handler gets 0, then 1 for the
							// whole shelf or 2 for the search results.
							new AlertDialog.Builder(context)
									.setTitle(R.string.core2_tip)
									.setMessage(R.string.core2_delete_all_confirm)
									.setPositiveButton(R.string.core2_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											handler.sendEmptyMessage(0);
											handler.sendEmptyMessage(isSearched ? 2 : 1);
										}
									})
									.setNegativeButton(R.string.core2_cancel, null)
									.show();
						}
					}
				})
				.show();
	}

	/**
	 * 书签长按菜单：删除书签
	 */
	public static void deleteListDialogBookmark(Context context, final Bookmark bookmark) {
		String[] items = new String[] { context.getString(R.string.core2_delete_bookmark) };
		new AlertDialog.Builder(context)
				.setTitle(bookmark.bookMarkName)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The menu has a single item, so any selection deletes the bookmark.
						BookMarkDBHelper.getInstance().deleteBookmarkByName(bookmark);
					}
				})
				.show();
	}

	/**
	 * 删除一个书签
	 */
	public static void deleteOneDialogBookmark(Context context, final Bookmark bookmark) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.core2_tip)
				.setMessage(R.string.core2_delete_bookmark_confirm)
				.setPositiveButton(R.string.core2_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BookMarkDBHelper.getInstance().deleteBookmarkByName(bookmark);
					}
				})
				.setNegativeButton(R.string.core2_cancel, null)
				.show();
	}

	/**
	 * 删除一条笔记
	 */
	public static void deleteOneDialogBookcomment(Context context, final BookSelect bookSelect, final String bookId) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.core2_tip)
				.setMessage(R.string.core2_delete_comment_confirm)
				.setPositiveButton(R.string.core2_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The note is deleted under the given book id.
						BookSelectDBHelper.getInstance().deleteBookselect(bookId, bookSelect);
					}
				})
				.setNegativeButton(R.string.core2_cancel, null)
				.show();
	}

	/**
	 * 隐藏一本已购图书
	 */
	public static void deleteProductListDialog(final String bookId, String name, final ProductListener listener) {
		// "##" in the confirmation text is replaced by the book name; only OK reaches the
		// listener.
		Context context = LogicFace.currentActivity;
		new AlertDialog.Builder(context)
				.setTitle(R.string.core2_tip)
				.setMessage(context.getString(R.string.core2_delete_product_confirm).replace("##", name))
				.setPositiveButton(R.string.core2_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onSingleDel(bookId);
					}
				})
				.setNegativeButton(R.string.core2_cancel, null)
				.show();
	}

	/**
	 * 是否同时删除云端的图书
	 */
	public static void showDelCloundBookDialog(final Handler handler, final String[] transactionIds) {
		new AlertDialog.Builder(LogicFace.currentActivity)
				.setTitle(R.string.core2_tip)
				.setMessage(R.string.core2_delete_cloud_confirm)
				.setPositiveButton(R.string.core2_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Passes the transaction ids and the handler to UploadManager, which does
						// the cloud deletion.
						UploadManager.getInstance().delCloudBook(handler, transactionIds);
					}
				})
				.setNegativeButton(R.string.core2_cancel, null)
				.show();
	}
}
