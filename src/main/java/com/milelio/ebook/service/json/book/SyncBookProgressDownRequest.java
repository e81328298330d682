/*
 * Builds and sends the request for a user's reading progress on one book. getJSONResponse calls
 * createData, which puts createHead() in front of the URL-encoded JSON envelope from
 * createAPI_data. Inside that envelope, the user and book ids are DES-encrypted into the "data"
 * field.
 */
package com.milelio.ebook.service.json.book;

import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;

public class SyncBookProgressDownRequest extends Request{
	
	/**
	 * Only the envelope is URL-encoded; the head is appended as is. If building the envelope
	 * failed, the body is the head alone, because encoding "" gives "".
	 */
	private String createData(int userid, int bookid){
		StringBuffer sb = new StringBuffer();
		String head = createHead();
		String api_data = createAPI_data( userid,bookid);
		
		api_data = URLEncoder.encode(api_data);
		
		sb.append(head).append(api_data);
		
		return sb.toString();
	}
	
	private String createAPI_data(int userid, int bookid){
		JSONObject api_data = new JSONObject();
		try {
			api_data.put("cmd", "Book");
			api_data.put("opt", "doSyncBookProgress");
			addTs(api_data);
			
			JSONObject data = new JSONObject();
			data.put("user_id", userid);
			data.put("book_id", bookid);
			
			String desc_data = DES.encryptDES(data.toString(), MyEncode.a1());	
			api_data.put("data", desc_data);
			return api_data.toString();
		} catch (JSONException je) {
			je.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	
	public void getJSONResponse(int userid, int bookid)  {
		try {
			sendPostRequest(createData(userid,bookid), false);
		} 
		catch (Exception e) {}
	}
}
