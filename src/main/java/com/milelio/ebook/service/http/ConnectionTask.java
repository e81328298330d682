/*
 * Runs one HTTP request as a thread-pool task and delivers the result according to its connect
 * type. JSON replies go to a Handler as text or parsed JSON, images are cached on disk and posted
 * to the Handler, and downloads are written to a file with progress sent to a MyBookNode. runTask
 * calls connetionProcess, which starts the timeout timer, opens the connection, sends any POST
 * body and hands the stream to readData. The canceled, paused and isTimeOut flags are set from
 * other threads through cancelConnect, update and onTaskResponse. The worker checks these flags
 * between steps and raises InterruptedException, which runTask turns into the matching callback.
 * setTimer, setTimeoutTask, setDataBuf and setBreakPointHeader must be called before runTask for
 * them to take effect.
 */
package com.milelio.ebook.service.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SDNotEnouchSpaceException;
import com.milelio.ebook.logic.SDUnavailableException;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.service.database.FileHelper;
import com.milelio.ebook.service.threadpool.TaskObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionTask implements TaskObject, Observer {
	public static final int POST = 0;
	public static final int GET = 1;
	public static final int CONNECT_TYPE_JSON = 0;
	public static final int CONNECT_TYPE_DOWNLOAD = 1;
	public static final int CONNECT_TYPE_BITMAP = 2;
	public static final int CONNECT_TYPE_UPLOAD = 3;
	
	private int responseCode;
	private int product_req_id;
	private String httpUrl;
	
	/**
	 * Chunk size for reading JSON and download streams.
	 */
	private static final int DATA_BUFFER_LEN = 50 * 1024;
	/**
	 * Images larger than this many bytes (10240) are marked for compression before caching.
	 */
	private static final int DATA_IMG_LEN = 10 * 1024;
	
	/**
	 * Set by onTaskResponse on the timer thread; once true, hanlderException stays silent because
	 * the timeout was already reported.
	 */
	private boolean isTimeOut = false;
	private boolean canceled = false;	//是否被取消
	private boolean paused = false;		//是否被暂停
	
	private int requestType = POST;	//post , get type
	private int timeout = 20 * 1000;	//默认为20秒
	
	private byte[] dataBuf = null;
	
	private RandomAccessFile file;
	
	private HttpURLConnection conn;
	
	private Handler handler;
	private Timer timer;
	private TimerTask timerTask;
	private InputStream is = null;			//返回现信息流
	public String oldUrl;
	private int connectType = CONNECT_TYPE_JSON;	//处理数据的方式
	private Hashtable<String, String> sendHead = null;  //发送的自定义http头
	/**
	 * Byte offset already saved on disk; it feeds the RANGE header and is added to every progress
	 * value.
	 */
	private long breakpoint = 0;
	private boolean isShelfPic;
	private String book_id;
	
	private MyBookNode downloadItem;
	private boolean isDownloadSuccess = false;
	private Object sdSyn = new Object();
	
	/**
	 * upload_start and upload_end travel as arg1 and arg2 of Handler messages; upload_end of 0
	 * marks a plain POST in readJsonData.
	 */
	private int upload_start;
	private int upload_end;
	private IStatusListener statusListener;
	/**
	 * Set at the end of runTask, after which update ignores the notification's value.
	 */
	private volatile boolean finished;
	
	public ConnectionTask() {
		
	}
	
	/** createItem a task download only picture
	 * 
	 * @param handler
	 * @param url
	 */
	public ConnectionTask(Handler handler, String url) {
		// Image task: GET with the default 20 second timeout.
		this.handler = handler;
		this.httpUrl = url;
		requestType = GET;	
		connectType = CONNECT_TYPE_BITMAP;
	}
	
	/** createItem a task download book
	 * 
	 * @param downItem
	 * @param url
	 * @param isDownloadRes
	 */
	public ConnectionTask(MyBookNode downItem, String url, boolean isDownloadRes) {
		this.downloadItem = downItem;
		httpUrl = url;
		
		connectType = CONNECT_TYPE_DOWNLOAD;
		// Downloads keep POST when isDownloadRes is true; otherwise they switch to GET.
		timeout = 600 * 1000; //connection timeout
		if(!isDownloadRes) {
			requestType = GET;
		} 
	}

	
	/** createItem a task download service result
	 * 
	 * @param statusListener
	 * @param timeout
	 * @param handler
	 * @param netType
	 * @param isGet
	 */
	public ConnectionTask(IStatusListener statusListener, int timeout, Handler handler, int netType, boolean isGet) {
		this.statusListener = statusListener; 
		this.timeout = timeout;
		this.handler = handler;
		
		// netType is used directly as the connect type, so it should be one of the CONNECT_TYPE
		// constants.
		connectType = netType;
		if(isGet) {
			requestType = GET;
		} 
	}
	
	public void setProductId(int id) {
		product_req_id = id;
	}
	
	public void setBreakPoint(long point) {
		this.breakpoint = point;
	}
	
	public long getBreakPoint() {
		return breakpoint;
	}

	/**
	 * set break point header
	 */
	public void setBreakPointHeader() {
		if (sendHead == null) {
			sendHead = new Hashtable();
		}
		// Uses the breakpoint at call time, so setBreakPoint must come first; a breakpoint of 1000
		// gives the open-ended range "bytes=1000-".
		StringBuffer breakPointStr = new StringBuffer("bytes=");
		breakPointStr.append(breakpoint);
		breakPointStr.append("-");
		sendHead.put("RANGE", breakPointStr.toString());
	}
	
	public void cancelConnect() {
		canceled = true;
	}
	
	public boolean isCanceled() {
		return canceled;
	}
	
	public void pausedConnect() {
		paused = true;
	}
	
	public boolean isPaused() {
		return paused;
	}

	public void runTask() {
		try {
			if(connectType == CONNECT_TYPE_DOWNLOAD) {
				// Success is reported only when readDownloadData reached its end; a network-type
				// tip or an interruption leaves the flag false.
				isDownloadSuccess = false;
				startDownloadCallback();
			}
			
			connetionProcess();

			if(connectType == CONNECT_TYPE_DOWNLOAD) {
				if(isDownloadSuccess) {
					successDownloadCallback();
				}
			}
		} catch (SecurityException se) {
			hanlderException(se);
		} catch(InterruptedIOException e) {
			// Cancel and pause are checked before timeout, so a user action is reported as such.
			// Timeouts were already reported by onTaskResponse; other interruptions go to the
			// error callback.
			if (canceled) {
				canceledCallback();
			} else if (paused) {
				pausedCallback();
			} else if (isTimeOut) {
				hanlderException(e);
			} else {
				hanlderException(e);
			}
		} catch(InterruptedException e) {
			if (canceled) {
				canceledCallback();
			}else if (paused) {
				pausedCallback();
			}else if (isTimeOut) {
				hanlderException(e);
			} else {
				hanlderException(e);
			}
		} catch(SocketException e) {
			hanlderException(e);
		} catch (UnsupportedEncodingException e) {
			// Encoding and JSON parse failures always go to the connection-error listener, even
			// for download tasks.
			setConnError(responseCode, e.getMessage());
		} catch (JSONException e) {
			setConnError(responseCode, e.getMessage());
		} catch(IOException e) {
			e.printStackTrace();
			hanlderException(e);
		} catch(Exception e) {
			e.printStackTrace();
			hanlderException(e);
		} catch(Error e) {
			// For downloads, an Error is not reported if a timeout has already been reported.
			if(connectType == CONNECT_TYPE_DOWNLOAD) {
				if(!isTimeOut) {
					setError(responseCode, e.toString());
				}
			} else {
				setConnError(responseCode, e.toString());
			}
			
		} finally {
			// Runs on every exit path: it releases the stream, connection and file, blocks later
			// cancel notices through finished, and deregisters from HttpObservable.
			clearNet();
			// 请求结束后不再接收取消通知（登记晚于结束时由 update 注销）
			finished = true;
			HttpObservable.getInstance().deleteObserver(this);
		}
	}
	
	private void hanlderException(Exception exception) {
		if (isTimeOut) {
			return;
		}
		if(connectType == CONNECT_TYPE_DOWNLOAD) {
			setError(responseCode, exception.toString());
		} else {
			setConnError(responseCode, exception.toString());
		}
	}
	
	/**
	 * connection process
	 * @throws Exception
	 * @throws Error
	 */
	@SuppressWarnings("null")
	private void connetionProcess() throws Exception, Error {
		// Started before connecting, so the timeout covers connecting, sending and reading;
		// without setTimer nothing is scheduled.
		this.startTimeoutTimer();		// start timer

		if (paused) {
			throw new InterruptedException();
		}
		URL url = new URL(httpUrl);
		//判断是否是wap方式
		String proxy_value= Util.getProxy(LogicFace.currentActivity);
	    // A non-empty proxy host routes the request through an HTTP proxy on port 80.
	    if(!proxy_value.equals("")){
	    	Proxy proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxy_value,80));
	    	conn = (HttpURLConnection) url.openConnection(proxy);	
	    }else{
	    	conn = (HttpURLConnection) url.openConnection();
	    }
	    conn.setUseCaches(false);
		
		if (requestType == POST) {
			conn.setRequestMethod("POST");
		} else {
			conn.setRequestMethod("GET");
		}
		
		//自定义http协议头
		if (sendHead != null) {
			// RANGE is the only custom header copied from sendHead.
			if (sendHead.containsKey("RANGE")) {
				conn.addRequestProperty("RANGE", sendHead.get("RANGE"));
			}
		}
		
		// A body is sent only for POST with dataBuf set; a POST without a body sends no output.
		if (requestType == POST && dataBuf != null) {
			conn.setDoOutput(true);

			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Length", String.valueOf(dataBuf.length));
		    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// 往URL输出数据
		    DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
			outStream.write(dataBuf);
			outStream.flush();
			// 关闭流对象
			outStream.close();			
			
			if (canceled || paused || isTimeOut) {
				throw new InterruptedException();
			}
		}
		
		responseCode = conn.getResponseCode();
		// 200 and 206 are accepted; any other status becomes an IOException, which runTask reports
		// through hanlderException.
		switch (responseCode) {
		case HttpURLConnection.HTTP_OK:
		case HttpURLConnection.HTTP_PARTIAL:
			if (canceled || paused || isTimeOut) {
				throw new InterruptedException();
			}
			readData();
			break;
		default:
			throw new IOException("Connection response status not OK:"
					+ responseCode);
		}
	}

	private void readData() throws Exception, IOException, InterruptedException, UnsupportedEncodingException, JSONException {

		// HttpURLConnection returns -1 when the length is unknown; only the download path uses
		// this value.
		long fileLenght = conn.getContentLength();

		is = conn.getInputStream();//get the inputStream	
		
		switch (connectType) {
		case CONNECT_TYPE_JSON:
			readJsonData(fileLenght);	
			break;
		case CONNECT_TYPE_DOWNLOAD:
			readDownloadData(fileLenght);
			break;
		case CONNECT_TYPE_BITMAP:
			readBitmapData();
			break;
		}
	}
	
	/**
	 * read bitmap data, cache it and send it to the handler
	 */
	private void readBitmapData() {
		boolean compressFlag = false;
		byte data[] = null;
		Bitmap bitmap = null;
		String tempPath = "";
		boolean needCompress = false;
		// PNG URLs keep compressFlag false and all others set it true; a URL with no dot makes
		// substring throw, and runTask reports that as an error.
		String fileType = httpUrl.substring(httpUrl.lastIndexOf("."), httpUrl.length());
		if(fileType.toLowerCase().equals(".png")) {
			compressFlag = false;
		} else {
			compressFlag = true;
		}
		
		if(is != null){
			try {
				byte[] bt = getBytes(is);//得到byte[]数组
				bitmap =BitmapFactory.decodeByteArray(bt, 0, bt.length);

				if(bt.length > DATA_IMG_LEN){
					needCompress = true;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// Shelf covers go to the app's private cover folder named by book_id; other images go
			// to the SD cover cache under Util.getImgFileName(httpUrl).
			if(isShelfPic){//写入cover文件夹
				tempPath = "/data/data/com.milelio.ebook/cover/" + book_id + FusionCode.IMG_PNG;
			} else {
				String md5_name = Util.getImgFileName(httpUrl);
				tempPath = FusionCode.SD_PATH + FusionCode.STORE_COVER_PATH + md5_name;
			}

			data = Util.bitmapToBytes(bitmap, needCompress, compressFlag);
			FileHelper.writeImageCache(data, tempPath);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Handler h = handler;
			if (h != null) {
				// Reads handler into a local because update can clear the field at any moment.
				h.sendMessage(h.obtainMessage(301, upload_start, upload_end, bitmap));
			}
		} 
	}
	
	/**
	 * @param is(图片的流信息转化成byte数组)
	 * @return
	 * @throws IOException
	 */
	private byte[] getBytes(InputStream is) throws IOException {
	    // Reads to end of stream in 1 KB chunks and returns every byte.
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    int len = 0;
	    byte[] b = new byte[1024];
	    while ((len = is.read(b, 0, 1024)) != -1) {
	      baos.write(b, 0, len);
	      baos.flush();
	    }
	    byte[] bytes = baos.toByteArray();
	    return bytes;
	  }

	/**
	 * read json data method
	 * @throws Exception
	 * @throws InterruptedException
	 * @throws UnsupportedEncodingException
	 * @throws JSONException
	 */
	private void readJsonData(long dataLen) throws Exception, InterruptedException, UnsupportedEncodingException, JSONException {
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			byte[] d = new byte[DATA_BUFFER_LEN];
			int ch = 0;
			while ((ch = is.read(d)) != -1) {
				// Only cancellation is checked here; on timeout, clearNet closes the stream, so
				// the read fails instead.
				if (canceled) {
					bos.toByteArray();
					bos.close();
					throw new InterruptedException();
				}
				bos.write(d, 0, ch);
				if (canceled) {
					bos.toByteArray();
					bos.close();
					throw new InterruptedException();
				}
			}
			byte[] data = bos.toByteArray();
			JSONObject json = null;
			JSONArray jarray = null;
			
			Handler h = handler;
			String str = new String(data, "UTF-8");
			// GET replies are sent as raw text; POST replies starting with "[" become a JSONArray
			// (message 303), and all others are parsed as a JSONObject.
			if (requestType == GET) {
				if (h != null) {
					h.sendMessage(h.obtainMessage(300, str));
				}
			} else {
				if(str.startsWith("[")) {
					jarray = new JSONArray(str);
				} else {
					json = new JSONObject(str);
				}
				if (h != null) {
					if(jarray != null) {
						h.sendMessage(h.obtainMessage(303, upload_start, upload_end, jarray));
					} else {
						// For a plain POST, arg1 carries product_req_id instead of the fragment
						// bounds.
						if(upload_end == 0) {//普通POST
							h.sendMessage(h.obtainMessage(300, product_req_id, 0, json));
						} else {//带分片的POST
							h.sendMessage(h.obtainMessage(300, upload_start, upload_end, json));
						} 
					}
				} 
			}		
		} finally{
			if (bos != null) {
				bos.close();
			}
		}
	}
	
	/**
	 * read download data method
	 * @param dataLen
	 * @throws IOException
	 * @throws InterruptedException
	 */
	@SuppressWarnings("static-access")
	private void readDownloadData(long dataLen) throws IOException, InterruptedException {
		long len = 0;
		//获取内容长度
		long contentLen = 0;
		// If Content-Length is missing, the remaining size is the content-range total minus
		// breakpoint; for example, a total of 5000 with breakpoint 1000 gives 4000.
		String contentLength = conn.getHeaderField("Content-Length");
		if (contentLength != null && contentLength.length() > 0) {
			try {
				contentLen = Long.parseLong(contentLength.trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			String contentRange = conn.getHeaderField("content-range");
			if (contentRange != null) {
				String[] s = Util.split2(contentRange, "/");
				contentLen = Long.parseLong(s[1]) - breakpoint;
			}
		}
		
		//非WIFI下下载大文件时提示用户，提供给用户选择。
		if(LogicFace.needShowNetTypeTip && contentLen >= 5242880 && !Util.isCurrentWIFI(LogicFace.currentActivity)) {
			downloadTipCallback();
		} else {
			try {
				long isLen = is.available();
				// dataLen becomes the largest of getContentLength, the header size and
				// available(); for example, -1, 4000 and 512 give 4000.
				if(dataLen <= contentLen) {
					dataLen = contentLen;
				}
				if(dataLen <= isLen) {
					dataLen = isLen;
				}
				// The first progress report is (breakpoint, breakpoint + dataLen), so a resumed
				// download starts at its saved offset.
				setDataLength(breakpoint, (breakpoint + dataLen));
				long getLen = 0;
				byte[] buff = new byte[DATA_BUFFER_LEN];

				// Opened only after the tip check, so a tipped download creates no file; an open
				// failure escapes as RuntimeException to runTask's Exception branch.
				createFile();
				while ((len = is.read(buff)) != -1) {
					if (canceled || paused || isTimeOut) {
						throw new InterruptedException();
					}
					if (len > 0) {	     
						if(!LogicFace.sdCardIsExist){
							throw new InterruptedException();
						}
						// Copies exactly len bytes because writeFile receives the whole array.
						byte[] tempBuff = new byte[(int)len];
			    	  	System.arraycopy(buff,0,tempBuff,0,(int)len);
			    	  	
						// -1 aborts the download; any other return value is counted as bytes
						// written.
						int flag = FileHelper.writeFile(file, tempBuff);
				    	if(flag == -1) {
				    		throw new InterruptedException();
				    	}
						
			    	  	getLen +=  flag;
						setDataLength((breakpoint + getLen), (breakpoint + dataLen));
						if (canceled || paused || isTimeOut) {
							throw new InterruptedException();
						}
					}
				}
				// If the stream ended early the download fails. If it ran past the expected size,
				// the total is set to what was written, so the last report has equal values.
				if(getLen < dataLen){
					throw new IOException("Download incomplete");
				}
				if(dataLen != getLen){
					dataLen = getLen;
					setDataLength((breakpoint + getLen), (breakpoint + dataLen));
				}
			} catch (IOException e) {
				// Any IOException, including "Download incomplete", is rethrown without its
				// message; SD card problems become interruptions carrying their message.
				throw new IOException();
			} catch (SDUnavailableException e) {
				throw new InterruptedException(e.getMessage());
			} catch (SDNotEnouchSpaceException e) {
				throw new InterruptedException(e.getMessage());
			}
			
			// A final check so that a cancel, pause or timeout arriving after the last chunk is
			// not counted as success.
			if (paused || canceled || isTimeOut) {
				throw new InterruptedException();
			} 
			isDownloadSuccess = true;
		}
	}
	
	private void clearNet() {
		// Locked because the worker thread and the timeout path in onTaskResponse can both call
		// clearNet; the finally block nulls is and file even when a close fails.
		synchronized (sdSyn) {
			try {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
				if(file != null){
					file.close();
				}
			}catch(Exception e) {
				return;
			}finally {
				file = null;
				is = null;
			}
		}
	}
	
	private void setConnError(int responseCode, String exception) {
		if (statusListener != null) {
			// Only the request id is passed, as text; the exception text is not forwarded.
			statusListener.onConnError(responseCode, "" + product_req_id);
		}
	}
	
	private void setTimeOut(int responseCode, String exception) {
		if (statusListener != null) {
			statusListener.onTimeOut(responseCode, "" + product_req_id);
		}
	}
	
	private void setError(int responseCode, String exception) {
		if(downloadItem != null){
			downloadItem.onError(responseCode, exception);
		}
	}
	
	private void canceledCallback() {
		if(downloadItem != null) {
			downloadItem.canceledCallback();
		}
	}
	
	private void pausedCallback() {
		if(downloadItem != null) {
			downloadItem.pausedCallback();
		}
	}
	
	private void downloadTipCallback() {
		if(downloadItem != null) {
			downloadItem.downloadTipCallback();
		}
	}
	
	private void startDownloadCallback() {
		if(downloadItem != null) {
			downloadItem.startDownloadCallback();
		}
	}
	
	private void successDownloadCallback() {
		if(downloadItem != null) {
			downloadItem.successDownloadCallback();
		}
	}

	public void setDataLength(long getLength, long totalLength) {
		if(downloadItem != null) {
			downloadItem.onProgressChanged(getLength, totalLength);
		}
	}
	
	public void setPostFragment(int start, int end) {
		upload_start = start;
		upload_end = end;
	}
	
	public void setDataBuf(byte[] dataBuf) {
		this.dataBuf = dataBuf;
	}
	
	public void setHttpUrl(String httpUrl) {
		this.httpUrl = httpUrl;
	}
	
	public void setImageType(boolean isShelf) {
		this.isShelfPic = isShelf;
	}
	
	public void setBook_id(String id) {
		this.book_id = id;
	}
	
	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public void onCancelTask() {
		this.canceled = true;
	}

	public String getHttpUrl() {
		return httpUrl;
	}

	public void setTimer(Timer timer) {
		if(timer != null) {
			this.timer = timer;
		}
	}

	/**
	 * Codes 1 and 2 are both treated as timeouts. The listener matching the connect type is told
	 * first; then isTimeOut is set and clearNet closes the stream so the blocked worker read
	 * fails.
	 */
	public void onTaskResponse(int code) {
		switch(code) {
		case 1:
		case 2:
			if((connectType == CONNECT_TYPE_JSON) || (connectType == CONNECT_TYPE_BITMAP)) {
				setTimeOut(responseCode, "TIMEOUT");
			} else if (connectType == CONNECT_TYPE_DOWNLOAD){
				if(downloadItem != null) {
					downloadItem.onTimeOut();
				}
			}
			isTimeOut = true;
			this.clearNet();
			break;
		}
	}

	public void setTimeoutTask(TimerTask timeoutTask) {
		this.timerTask = timeoutTask;
	}

	public void startTimeoutTimer() {
		if (timer != null) {
			// Schedules timerTask once, after timeout milliseconds; both setTimer and
			// setTimeoutTask must have been called first.
			timer.schedule(timerTask, timeout);
		}
	}

	public void stopTimeoutTimer() {
		if (timerTask != null) {
			timerTask.cancel();
		}
	}
	
	private void createFile() {
		// If the file cannot be opened, the task fails with the cause.
		File tempFile = FileHelper.createDownloadFile(downloadItem.savePath);
        try {
        	file = new RandomAccessFile(tempFile, "rw");
        } catch (IOException e) {
        	throw new RuntimeException(e);
        }
	}

	public void update(Observable observable, Object data) {
		// After runTask has finished, the key is 0 and no case matches, so the task only clears
		// handler and deregisters.
		int key = finished ? 0 : (Integer) data;
		switch(key){
		// Key 1 also sends message 529; key 2 falls through to key 3; key 4 also clears the
		// LogicFace reading flags and marks downloadItem.
		case 1:
			cancelConnect();
			if (handler != null) {
				handler.sendEmptyMessage(529);
			}
			break;
		case 2:
			//暂停所有下载，即取消下载。
		case 3:
			cancelConnect();
			break;
		case 4:
			cancelConnect();
			LogicFace.isTryingBook = false;
			LogicFace.isReadingBook = false;
			if (downloadItem != null) {
				downloadItem.cancled = true;
			}
			break;
		}
		// Any notification clears handler, so later JSON or image results are no longer posted,
		// and the task stops observing after one notice.
		handler = null;
		observable.deleteObserver(this);
	}
}
