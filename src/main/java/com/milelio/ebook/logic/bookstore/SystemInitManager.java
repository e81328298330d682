/*
 * Refreshes server configuration switches on a repeating timer. getTask makes an InitTask whose
 * run sends a RefreshAndInitializeRequest with initHandler as the reply handler. On message 300
 * doInit checks the status, decrypts the data and copies the keys that are present into the shared
 * node. After every message initHandler cancels the current task and schedules a new one on
 * LogicFace.switch_timer with the delay from node.getReloadConfigStamp(), so each reply starts the
 * next round.
 */
package com.milelio.ebook.logic.bookstore;

import android.os.Handler;
import android.os.Message;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.SystemInitNode;
import com.milelio.ebook.service.json.RefreshAndInitializeRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.util.TimerTask;

public class SystemInitManager  {

	private static SystemInitManager instance;

	private SystemInitManager() {

	}

	public static SystemInitManager getInstance() {
		if (instance == null) {
			instance = new SystemInitManager();
		}
		return instance;
	}

	/**
	 * doInit changes this object in place, so anyone holding the result of getSwictNode sees later
	 * updates.
	 */
	private SystemInitNode node = new SystemInitNode();

	public SystemInitNode getSwictNode() {
		return node;
	}

	private InitTask task;

	public TimerTask getTask() {
		// A new task on every call, because a java.util.Timer will not schedule a TimerTask that
		// was already scheduled or cancelled.
		task = new InitTask();
		return task;
	}

	public void doInit(Object object) {
		JSONObject json = (JSONObject) object;
		try {
			if (!json.has("result"))
				return;
			String result = json
					.getString("result");
			// Any status other than "1000" after trimming returns early and leaves node as it was.
			if (!result.trim().equals("1000"))
				return;
			if (!json.has("data"))
				return;
			String data = json.getString("data");
			data = DES.decryptDES(data, MyEncode.a1());
			JSONObject array = new JSONObject(data);
			// Each key is optional and absent keys keep their earlier values; a switch is true
			// only for exactly "1", so "0" or "true" both give false.
			if (array.has("noticeVisible")) {
				String Visiable = array
						.getString("noticeVisible");
				node.noticeVisible = Visiable
						.equals("1");
			}
			if (array.has("bookInfoAdSwitch")) {
				String bookInfoAdSwitch = array
						.getString("bookInfoAdSwitch");
				node.bookInfoAdSwitch = bookInfoAdSwitch
						.equals("1");
			}
			if (array
					.has("coverRefetchStamp")) {
				node.coverRefetchStamp = array
						.getString("coverRefetchStamp");
			}
			if (array
					.has("listRefetchStamp")) {
				node.listRefetchStamp = array
						.getString("listRefetchStamp");
			}
			if (array
					.has("latestBooksDlCount")) {
				node.latestBooksDlCount = array
						.getString("latestBooksDlCount");
			}
			if (array.has("minTimeReading")) {
				node.minTimeReading = array
						.getString("minTimeReading");
			}
			if (array
					.has("reloadConfigStamp")) {
				node.reloadConfigStamp = array
						.getString("reloadConfigStamp");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class InitTask extends TimerTask {

		public void run() {
			// Runs on the Timer's thread; the reply comes back through initHandler.
			init(initHandler);
		}

	}
	
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates this
	 * singleton.
	 */
	Handler initHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				doInit(object);				   
				break;
		   }
			// Cancels the task that just ran before getTask replaces it.
			if (task != null) {
	            task.cancel();
	        }
	        // Runs for every message code, not only 300, so a failed refresh still schedules the
	        // next one.
	        LogicFace.switch_timer.schedule(getTask(), node.getReloadConfigStamp());		
			
	    }
	};

	public void init(Handler handler) {
		RefreshAndInitializeRequest request = new RefreshAndInitializeRequest();
		request.setHandler(handler);
		request.getJSONResponse();
	}
}
