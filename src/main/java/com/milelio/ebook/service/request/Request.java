/*
 * Base for API calls. A subclass or caller sets interfaceUrl, and each send method wraps it in a
 * ConnectionTask bound to this listener and the Android Handler, then queues it on the
 * ConnectionLogic singleton. Every send does nothing while the handler is null, so setHandler must
 * come first. Connection errors and timeouts come back through onConnError and onTimeOut as
 * handler messages 500 and 520.
 */
package com.milelio.ebook.service.request;

import android.os.Handler;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.service.http.ConnectionLogic;
import com.milelio.ebook.service.http.ConnectionTask;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.http.IStatusListener;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public class Request implements IStatusListener {
	// 公共接口部份
	public String interfaceUrl = "http://android1-0.api.bookshop.example/";
	private Handler handler;
	
	public Request() {
		
	}

	public Request(String interfaceUrl) {
		this.interfaceUrl = interfaceUrl;
	}

	/**
	 * 生成请求头
	 */
	protected String createHead() {
		// Returns a prefix that ends at "APIDATA=", so the caller appends the payload; with
		// version V it gives "API=android&VER=V&APIDATA=".
		StringBuffer sb = new StringBuffer();
		sb.append("API=android&").append("VER=").append(
				FusionCode.version + "&").append("APIDATA=");
		return sb.toString();
	}


	/**
	 * ts is the current milliseconds followed by two random digits, so 123 with draws 4 and 7
	 * gives "12347". tid puts "04" and the user id in front of the same ts, so both fields share
	 * one stamp.
	 */
	protected void addTs(JSONObject api_data) throws Exception {
		Random ran = new Random();
		// 时间戳后拼接两位随机数字
		String ts = "" + System.currentTimeMillis() + ran.nextInt(10) + ran.nextInt(10);
		api_data.put("cv", FusionCode.version);
		api_data.put("ts", ts);
		api_data.put("tid", "04" + FusionCode.use_id + ts);
	}
	
	/**
	 * 发送GET请求
	 */
	public void sendGetRequest() {
		if (handler != null) {
			// Every task here gets 10000, and the boolean is true for GET-style sends and false
			// for those that attach a body.
			ConnectionTask ct = new ConnectionTask(this, 10000, handler, 0, true);
			ct.setTimer(LogicFace.timer);
			ct.setHttpUrl(interfaceUrl);
			ConnectionLogic.getInstance().addRequest(ct);
		}
	}
	
	/**
	 * 发送POST请求
	 * 
	 * @param params
	 *            请求体
	 */
	public void sendPostRequest(String params, boolean needCancle) {
		if (handler != null) {
			ConnectionTask ct = new ConnectionTask(this, 10000, handler, 0, false);
			ct.setTimer(LogicFace.timer);
			ct.setHttpUrl(interfaceUrl);
			try {
				// If encoding fails, the exception is ignored and the task is still queued with no
				// data buffer.
				byte[] data = params.getBytes("utf-8");
				ct.setDataBuf(data);
			} catch (UnsupportedEncodingException e) {

			}
			ConnectionLogic.getInstance().addRequest(ct);
			// Only requests flagged as cancellable are registered with HttpObservable, and only
			// after they are queued.
			if (needCancle) {
 				HttpObservable.getInstance().addObserver(ct);
			}
		}
	}

	public void sendInitPostRequest(String params) {
		if (handler != null) {
			ConnectionTask ct = new ConnectionTask(this, 10000, handler, 0, false);
			ct.setTimer(LogicFace.timer);
			ct.setHttpUrl(interfaceUrl);
			try {
				byte[] data = params.getBytes("utf-8");
				ct.setDataBuf(data);
			} catch (UnsupportedEncodingException e) {

			}
			// Unlike sendPostRequest, this always registers the task with HttpObservable, does so
			// before queueing, and uses the upload queue.
			HttpObservable.getInstance().addObserver(ct);
			ConnectionLogic.getInstance().addUploadRequest(ct);
		}
	}

	public void sendUploadPostRequest(String params, byte[] data,
			String begin_pos, String end_pos) {
		if (handler != null) {
			ConnectionTask ct = new ConnectionTask(this, 10000, handler, 0, false);
			ct.setTimer(LogicFace.timer);
			ct.setHttpUrl(interfaceUrl);
			try {
				byte[] temp = params.getBytes("utf-8");
				// The body is the UTF-8 params followed directly by the raw data, so 10 param
				// bytes and 500 data bytes give a 510-byte buffer.
				byte[] buf = new byte[temp.length + data.length];
				System.arraycopy(temp, 0, buf, 0, temp.length);
				System.arraycopy(data, 0, buf, temp.length, data.length);

				ct.setDataBuf(buf);
				// begin_pos and end_pos must be decimal integers; a NumberFormatException is not
				// caught by the handler below and reaches the caller.
				ct.setPostFragment(Integer.parseInt(begin_pos), Integer.parseInt(end_pos));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ConnectionLogic.getInstance().addUploadRequest(ct);
		}
	}

	public void sendProductPostRequest(String params) {
		if (handler != null) {
			ConnectionTask ct = new ConnectionTask(this, 10000, handler, 0, false);
			ct.setTimer(LogicFace.timer);
			ct.setHttpUrl(interfaceUrl);
			// The product id is read from the LogicFace singleton at send time, not when the
			// request is built.
			ct.setProductId(LogicFace.getInstance().product_req_id);
			try {
				byte[] data = params.getBytes("utf-8");
				ct.setDataBuf(data);
			} catch (UnsupportedEncodingException e) {

			}
			ConnectionLogic.getInstance().addProductRequest(ct);
		}
	}

	public void sendPicRequest() {
		if (handler != null) {
			// Picture requests pass 2 where the other sends pass 0.
			ConnectionTask ct = new ConnectionTask(this, 10000, handler, 2, true);
			ct.setTimer(LogicFace.timer);
			ct.setHttpUrl(interfaceUrl);
			ConnectionLogic.getInstance().addRequest(ct);
		}
	}

	public void sendShelfPicRequest(String id) {
		if (handler != null) {
			ConnectionTask ct = new ConnectionTask(this, 10000, handler, 2, true);
			ct.setTimer(LogicFace.timer);
			ct.setHttpUrl(interfaceUrl);
			// The shelf variant also sets the image type flag and the book id on the task.
			ct.setImageType(true);
			ct.setBook_id(id);
			ConnectionLogic.getInstance().addRequest(ct);
		}
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void onConnError(int errNo, String obj) {
		if (handler != null) {
			// obj must parse as an int or parseInt throws here; its value becomes arg1 and the
			// string is also the message object.
			handler.sendMessage(handler.obtainMessage(500, Integer.parseInt(obj), 0, obj));
		}
	}

	public void onTimeOut(int errNo, String obj) {
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(520, Integer.parseInt(obj), 0,
					obj));
		}
	}
}
