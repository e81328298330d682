/*
 * Requests the app's latest version details and parses the reply. getVersion sends a
 * VersionRequest to the handler set by registerHandler. The caller then passes the reply to
 * doVersion, which requires status "1000", decrypts the data field and copies version, url and
 * force into a new VersionInfo.
 */
package com.milelio.ebook.logic.bookstore;

import android.os.Handler;

import com.milelio.ebook.logic.model.store.VersionInfo;
import com.milelio.ebook.service.json.VersionRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

public class VersionManager {
	private static VersionManager instance;
	/**
	 * Stays null until registerHandler is called; getVersion passes whatever is set.
	 */
	private Handler handler = null;

	public static VersionManager getInstance() {

		if (instance == null) {
			instance = new VersionManager();
		}
		return instance;
	}

	public void registerHandler(Handler handler) {
		this.handler = handler;
	}

	private VersionManager() {

	}

	/**
	 * Returns null when result or data is missing, the status is not "1000" or any exception
	 * occurs; fields missing from the decrypted object keep VersionInfo's defaults.
	 */
	public VersionInfo doVersion(Object object) {
		JSONObject json = (JSONObject) object;		
		if (!json.has("result"))
			return null;
		try {
			String result = json.getString("result");
			// The status is trimmed, so " 1000 " is accepted.
			if (!result.trim().equals("1000"))
				return null;
			if (!json.has("data"))
				return null;
			String data = json.getString("data");
			data = DES.decryptDES(data, MyEncode.a1());
			JSONObject timArray = new JSONObject(data);
			if (timArray != null) {
				VersionInfo info = new VersionInfo();
				if(timArray.has("version")){
					info.version = timArray.getString("version");
				}
				if(timArray.has("url")){
					info.url = timArray.getString("url");
				}
				if(timArray.has("force")){
					info.force = timArray.getString("force");
				}
				return info;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	public void getVersion() {
		VersionRequest request = new VersionRequest();
		request.setHandler(handler);
		request.getJSONResponse();
	}
}
