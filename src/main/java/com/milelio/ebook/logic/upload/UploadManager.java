/*
 * Uploads local book files to a share server in fixed-size byte ranges and keeps the bookshelf's
 * upload state in step with the server's replies. createUploadTask runs a worker thread. For each
 * book it may send an init request and block on syn_init until initHandler records a transaction
 * id. It then sends one upload request per range and blocks on syn_upload until uploadHandler has
 * counted a reply for each range. Replies are DES-decrypted and parsed on the handlers, and each
 * accepted range is cut out of the fragments string and saved through BookShelfManager. book_id,
 * book_name, transaction_id, fragments, initSuccess and count are shared between the worker and
 * the handlers, so they hold one book's state at a time.
 */
package com.milelio.ebook.logic.upload;

import android.os.Handler;
import android.os.Message;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookshelf.BookShelfLogic;
import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.bookstore.JsonManager;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.logic.model.UploadFragment;
import com.milelio.ebook.service.database.FileHelper;
import com.milelio.ebook.service.json.sharebook.ShareDLRequest;
import com.milelio.ebook.service.json.sharebook.ShareInitRequest;
import com.milelio.ebook.service.json.sharebook.ShareRMRequest;
import com.milelio.ebook.service.json.sharebook.ShareUploadRequest;
import com.milelio.ebook.ui.activity.HomeActivity;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ToastUtil;
import com.milelio.ebook.util.Util;

import java.util.Vector;

public class UploadManager extends JsonManager{

	private static UploadManager instance = null;

	public UploadDBHelper uploadDBHelper = new UploadDBHelper();

	/**
	 * Set by cancle and checked by the worker between books; every createUploadTask resets it to
	 * false.
	 */
	private boolean isThreadStop = false;
	
	/**
	 * Creates the instance on the first call. The Handler fields are built with no Looper
	 * argument, so they bind to the looper of the thread that makes this first call.
	 */
	public static UploadManager getInstance() {
		
		if (instance == null) {
			instance = new UploadManager();
		}
		
		return instance;
	}
	
	private UploadManager(){
		
	}
	
	/**
	 * 取消上传
	 */
	public void cancle() {
		
		// The flag only stops the loop after the current book, and the notify cuts the fragment
		// wait short. A wait on syn_init is not woken here and runs until its reply arrives or it
		// times out.
		isThreadStop = true;
		
		synchronized (syn_upload) {
			
			syn_upload.notify();
		}
	}
	
	/**
	 * Receives the init reply: what 300 is parsed by doInit, 500 and 520 mark failure, and any
	 * other code leaves the false that the worker set before sending. Every message then wakes the
	 * worker waiting on syn_init.
	 */
	private Handler initHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			
			int getwhat = msg.what;
			
			Object obj = msg.obj;
			
			boolean isSuccess = false;
			
			switch (getwhat) {
			
			case 300:
				
				isSuccess = doInit(obj);
				
				if (isSuccess) {
					
					initSuccess = true;
				}
				else {
					
					initSuccess = false;
				}
				
				break;
				
			case 500:
			case 520:
				
				initSuccess = false;
				
				break;

			default:
				break;
			}
			
			synchronized (syn_init) {
				
				syn_init.notify();
			}
			
		}
	};
	
	/**
	 * Only what 300 is acted on. The casted refresh requires LogicFace.currentActivity to be a
	 * HomeActivity, otherwise the cast throws.
	 */
	Handler secondDlHandler = new Handler(){
		public void handleMessage(Message msg) {
			int getwhat = msg.what;
			Object obj = msg.obj;
			switch (getwhat) {

			case 300:
				updateData(obj);
				((HomeActivity)LogicFace.currentActivity).bookShelf.refreshView(true);
				break;
			}
		};
	};
	
	/**
	 * Accepts only replies whose trimmed result is "1000" and that carry data. The data is
	 * decrypted with the key from MyEncode.a1() and passed to refreshData; any parse or decrypt
	 * error is printed and the reply is dropped.
	 */
	private void updateData(Object obj) {
		JSONObject jsonObject = (JSONObject) obj;
		try {
			if (jsonObject.has("result")) {
				String ret = jsonObject.getString("result").trim();
				if (ret.equals("1000") && jsonObject.has("data")) {
					String json = jsonObject.getString("data");
					json = DES.decryptDES(json, MyEncode.a1());
					JSONObject resultObject = new JSONObject(json);
					if (resultObject != null) {
						refreshData(resultObject);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same decode path as updateData, but the decrypted object goes to getLocalBookList.
	 */
	public void doDownload(Object obj) {
		
		JSONObject object = (JSONObject) obj;
		
		try {
			
			if (object.has("result")) {
				
				String result = object.getString("result").trim();
			
				if (result.equals("1000")) {
					
					if (object.has("data")) {
						String data = object.getString("data");
						data = DES.decryptDES(data,MyEncode.a1());
						
						JSONObject dataObject = new JSONObject(data);
						if (dataObject != null) {						
							getLocalBookList(dataObject);
							}
						}
					}
				}
				
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns true only when the decrypted data has transaction_id, which is stored for the worker
	 * to copy onto the node. Separately, status "1" switches the shelf entry to download, shows a
	 * toast and refetches the list through secondDlHandler; one reply can do both.
	 */
	private boolean doInit(Object obj) {
		
		boolean isSuccess = false;
		
		JSONObject object = (JSONObject) obj;
		
		try {
			
			if (object.has("result")) {
				
				String result = object.getString("result").trim();
			
				if (result.equals("1000")) {
					
					if (object.has("data")) {
						String data = object.getString("data");
						data = DES.decryptDES(data,MyEncode.a1());
						JSONObject dataObject = new JSONObject(data);
						if (dataObject != null) {
								
							if (dataObject.has("transaction_id")) {
								
								transaction_id = dataObject.getString("transaction_id");
								
								isSuccess = true;
								
							}
							
							if (dataObject.has("status") && dataObject.getString("status").equals("1")) {
								//该书已在服务器中
								BookShelfLogic.getInstance()
								.changeUploadToDownload(book_id);
								ToastUtil.showShotToast(R.string.localbook_success_tip,book_name);
								getBookList(secondDlHandler);
							}
						}
					}
				}
			}
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return isSuccess;
	}
	
	/**
	 * frag_data is arg1 and arg2 joined as start,end, so it can be matched against the entries in
	 * fragments. Status 0 falls through into 90, and both remove the range. Status 1 clears all
	 * ranges, 2 or any other value returns false, and a non-numeric status fails inside parseInt.
	 */
	private boolean doUpload(Object obj, String frag_data) {
		boolean isSuccess = false;
		JSONObject object = (JSONObject) obj;
		try {
			if (object.has("result")) {
				String result = object.getString("result").trim();
				if (result.equals("1000")) {
					if (object.has("data")) {
						String data = object.getString("data");
						data = DES.decryptDES(data,MyEncode.a1());
						JSONObject dataObject = new JSONObject(data);
						if (dataObject != null
								&& dataObject.has("status")) {
							String status = dataObject.getString("status");
							switch (Integer.parseInt(status)) {
							case 0:
								//fragments去掉本分段,返回success					
							case 90:
								isSuccess = true;
								
								// No separator means only one entry is left, so the list is
								// emptied.
								if (fragments.indexOf(";") == -1) {
									
									BookShelfManager.getInstance().updateFragment("", book_id);
								} 
								else {
									// The last entry has no trailing ';', so it is removed
									// together with the ';' before it. Example: in
									// "0,51200;51200,102400;102400,120000", removing
									// "102400,120000" leaves "0,51200;51200,102400", while
									// "0,51200" goes as "0,51200;".
									if (fragments.indexOf(";" + frag_data + ";") == -1 &&
											fragments.indexOf(frag_data + ";") == -1) {
										
										fragments = fragments.replace(";" + frag_data, "");
											
									} else {
										
										fragments = fragments.replace(frag_data + ";", "");
									}
									BookShelfManager.getInstance().updateFragment(fragments, book_id);
								}
								
								break;

							case 1:
								isSuccess = true;
								
								BookShelfManager.getInstance().updateFragment("", book_id);
								
								BookShelfLogic.getInstance()
										.changeUploadToDownload(book_id);
								ToastUtil.showShotToast(R.string.localbook_success_tip,book_name);
								//该书已在服务器中
								getBookList(secondDlHandler);
								break;

							case 2:
								//返回fail
								isSuccess = false;
								break;
								
							}
						} 
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
		
	public void initUpload(String md5, String file_name, String file_size) {
		ShareInitRequest request = new ShareInitRequest();
		request.setHandler(initHandler);
		request.getJSONResponse(md5, file_name, file_size);
	}
	
	public void startUpload(String tran_id, String md5, String firstByte, String lastByte, 
			String byte_length, String filePath) {
		ShareUploadRequest request = new ShareUploadRequest();
		request.setHandler(uploadHandler);
		request.getJSONResponse(tran_id, md5, firstByte, lastByte, byte_length, filePath);
	}
	
	/**
	 * An empty list returns at once, with no thread and no bookshelf messages.
	 */
	public void createUploadTask(final Vector<MyBookNode> nodeList) {
		if (nodeList.size() == 0) {
			return;
		}
		isThreadStop = false;
		new Thread() {
			public void run() {
				// 530 goes out before any work and 531 in the finally block, so each 530 from this
				// thread is followed by a 531, even when a book throws.
				BookShelfLogic.getInstance().getBookShelfHandler().sendEmptyMessage(530);
				try {
					for (MyBookNode node : nodeList) {
						// doInit and doUpload read these shared fields, so they must be set before
						// this book's requests are sent.
						book_id = node.bookId;
						book_name = node.bookName;
						String md5 = Util.getFileMD5(node.savePath);
						node.md5 = md5;
						if (node.needInitUpload) {
							long ll = FileHelper.getLocalFileSize(node.savePath);
							String book_size = "" + ll;
							// This local variable shadows the book_name field. The init request
							// gets the file name after the last '/', while the toasts keep
							// node.bookName.
							String book_name = node.savePath.substring(node.savePath.lastIndexOf("/")+1, node.savePath.length());
							// initHandler's notify needs this lock, so it cannot run until wait
							// releases it, and a quick reply is not missed. If no reply comes
							// within 20000 ms, initSuccess stays false.
							synchronized (syn_init) {
								initSuccess = false;
								initUpload(md5, book_name, book_size);
								try {
									syn_init.wait(20000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if (initSuccess) {
									node.transaction_id = transaction_id;
									BookShelfManager.getInstance().updateToDB(node);
								}
							}
						}
						// A node that kept a transaction id from an earlier run uploads without a
						// new init. A failed init with no earlier id skips the upload.
						if (node.transaction_id != null) {
							fragments = node.fragments_str;
							synchronized (syn_upload) {
								// The tally is reset before any request is sent. The wait ends
								// when every range has a reply, when cancle runs, or after 300000
								// ms.
								count = 0;
								fragement_total = node.fragments.size();
								for (UploadFragment fragment : node.fragments) {
									startUpload(node.transaction_id, md5, fragment.start, fragment.end, fragment.leng, node.savePath);
								}
								try {
									syn_upload.wait(5*60*1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							initSuccess = false;
						}
						if (isThreadStop) {
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					BookShelfLogic.getInstance().getBookShelfHandler().sendEmptyMessage(531);
				}
			}
		}.start();
	}
	
	/**
	 * 20*1024*1024 = 20,971,520 bytes.
	 */
	public static final long MAX_UPLOADLENGTH = 20*1024*1024;

	private String transaction_id;

	/**
	 * The current book's pending ranges as start,end pairs joined by ';'.
	 */
	private String fragments;

	private boolean initSuccess;

	private static byte[] syn_init = new byte[1];

	private static byte[] syn_upload = new byte[1];

	private int count;

	private int fragement_total;
	
	/**
	 * 51,200 bytes per range.
	 */
	private static final long FRAGMENT_LEN = 50*1024;

	private String book_id;

	private String book_name;
	
	/**
	 * Splits a byte count into ranges of FRAGMENT_LEN written as start,end and joined by ';'; end
	 * - start is the length. Example: 120000 gives "0,51200;51200,102400;102400,120000". Exactly
	 * 102400 gives "0,51200;51200,102400", because the left == 0 branch drops the trailing ';'.
	 * Sizes up to 51200, including 0, give "0," plus the size.
	 */
	public String createFragments(String filesize) {
		long fullSize = Long.parseLong(filesize);
		if (fullSize > FRAGMENT_LEN) {
			StringBuffer stringBuffer = new StringBuffer();
			long left = fullSize;
			int start = 0;
			boolean ExSize = false;
			while ((left -= FRAGMENT_LEN) >= 0) {
				// 剩余长度恰好为一个分段时，此段即为最后一段
				if (left == 0) {
					stringBuffer.append(start).append(",").append(start+FRAGMENT_LEN);
					ExSize = true;
				}
				else {
					stringBuffer.append(start).append(",").append(start+FRAGMENT_LEN).append(";");
					start += FRAGMENT_LEN;
				}
			}
			// A remainder shorter than a full range is appended last, ending at fullSize.
			if (!ExSize) {
				stringBuffer.append(start).append(",").append(fullSize);
			}
			return stringBuffer.toString();
		}
		else 
			return "0," + filesize;
	}
	
	/**
	 * Uses the inherited page field, or "1" when it is null, with 50 items per page; the reply
	 * goes to handler.
	 */
	public void getBookList(Handler handler)  {
		ShareDLRequest request = new ShareDLRequest();
		request.setHandler(handler);
		request.getJSONResponse(page == null ? "1" : page, "50");
	}
	
	public void delCloudBook(Handler handler, String[] selectBooks) {
		ShareRMRequest request = new ShareRMRequest();
		request.setHandler(handler);
		request.getJSONResponse(selectBooks);
	}
	
    /**
     * Every message counts as one reply whatever its what code, but only 300 is parsed. Failed
     * ranges therefore still release the worker without being removed from fragments.
     */
    private Handler uploadHandler = new Handler(){
	
		public void handleMessage(Message msg) {
			
			int getwhat = msg.what;
			
			Object obj = msg.obj;
			
			switch (getwhat) {
			
			case 300:
				doUpload(obj, msg.arg1+","+msg.arg2);
				break;

			default:
				break;
			}
			
			synchronized (syn_upload) {
				count++;
				if (count == fragement_total) {
					
					syn_upload.notify();
				}
			}
		}
	};
	
	/**
	 * Rebuilds the node's ranges from the file's current size, e.g. "102400,120000" becomes start
	 * 102400, end 120000 and leng 17600. The list is cleared first so repeated calls do not
	 * duplicate ranges. The node is then saved and the shared database closed.
	 */
	public void initFragment(MyBookNode vnode) {
		String filePath = vnode.savePath;
		String fragments = createFragments("" + FileHelper.getLocalFileSize(filePath));
		String[] f = fragments.split(";");
		int size = f.length;
		vnode.fragments.clear();
		vnode.fragments_str = fragments;
		for (int i = 0; i < size; ++i) {
			UploadFragment fragment = new UploadFragment();
			fragment.start = f[i].substring(0, f[i].indexOf(","));
			fragment.end = f[i].substring(f[i].indexOf(",")+1, f[i].length());
			int leng = Integer.parseInt(fragment.end) - Integer.parseInt(fragment.start);
			fragment.leng = "" + leng;
			vnode.fragments.add(fragment);
		}
		fragement_total = vnode.fragments.size();
		BookShelfManager.getInstance().updateToDB(vnode);
		if (LogicFace.db != null) {
			LogicFace.db.closeDatabase();
		}
	}
}
