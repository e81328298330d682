/*
 * Fetches announcements and turns the server's reply into AnnounceItem objects. The singleton's
 * constructor reads the last sync date from AnnounceDBHelper, and getAnnounce sends that date with
 * a request that reports to the given Handler. parseAnnounce builds items from the reply and
 * saveData stores them. syn_date is read only once, in the constructor, and saveData does not
 * refresh it.
 */
package com.milelio.ebook.logic.announce;

import android.os.Handler;

import com.milelio.ebook.logic.bookstore.JsonManager;
import com.milelio.ebook.logic.model.announce.AnnounceItem;
import com.milelio.ebook.service.json.announce.AnnounceRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.util.ArrayList;
import java.util.List;

public class AnnounceManager extends JsonManager {
	private static AnnounceManager instance;
	private AnnounceDBHelper anDBHelper;
	private String syn_date = "0";

	public static AnnounceManager getInstance() {
		if (null == instance)
			instance = new AnnounceManager();
		return instance;
	}

	private AnnounceManager() {
		anDBHelper = new AnnounceDBHelper();
		init();
	}

	private void init() {
		syn_date = anDBHelper.getSyn_date();
	}

	public void saveData(List<AnnounceItem> data) {
		anDBHelper.addInfo(data);
	}

	public void getAnnounce(Handler handler) {
		AnnounceRequest ar = new AnnounceRequest();
		ar.setHandler(handler);
		ar.getJSONResponse(syn_date);
	}

	public List<AnnounceItem> parseAnnounce(final Object response) {
		List<AnnounceItem> data = new ArrayList<AnnounceItem>();
		// The cast is outside the try, so a non-JSONObject response throws ClassCastException to
		// the caller; a null response instead fails inside the try and yields an empty list.
		JSONObject json = (JSONObject) response;
		try {
			// checkStatus, inherited from JsonManager, decides from "result" whether the data is
			// parsed at all.
			if (json.has("result")
					&& checkStatus(json.getString("result"))) {
				if (json.has("data")) {
					String ds = json.getString("data");
					// "data" holds a DES-encrypted string whose plaintext must parse as a JSON
					// array.
					ds = DES.decryptDES(ds, MyEncode.a1());
					JSONArray jsonArray = new JSONArray(ds);
					int count =jsonArray.length();
					for (int i = 0; i < count; i++) {
						AnnounceItem ai = new AnnounceItem();
						JSONObject jsonObj = jsonArray.getJSONObject(i);

						// A missing key leaves that field at its default value.
						if (jsonObj.has("id")) {
							ai.id = jsonObj.getString("id");
						}
						if (jsonObj.has("title")) {
							ai.title = jsonObj.getString("title");
						}
						if (jsonObj.has("msg")) {
							ai.msg = jsonObj.getString("msg");
						}
						if (jsonObj.has("effective_date")) {
							ai.effective_date = jsonObj
									.getString("effective_date");
						}
						if (jsonObj.has("expire_date")) {
							ai.expire_date = jsonObj.getString("expire_date");
						}
						if (jsonObj.has("sync_date")) {
							ai.sync_date = jsonObj.getString("sync_date");
						}

						data.add(ai);
					}
				}
			}
		} catch (JSONException e) {
			// On any failure the items parsed before it are still returned.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
}
