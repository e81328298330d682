/*
 * Uploads the current reading position for a book. getJSONResponse builds the body through
 * createData and createAPI_data. createAPI_data turns the page node into a progress object, nests
 * it with the user and book ids, and DES-encrypts that JSON into the envelope's "data" field.
 */
package com.milelio.ebook.service.json.book;

import com.milelio.ebook.logic.model.PageFactoryNode;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;

public class SyncBookProgressUpRequest extends Request{
	
	private String createData(int userid, int bookid, PageFactoryNode tempNode){
		StringBuffer sb = new StringBuffer();
		String head = createHead();
		String api_data = createAPI_data( userid,bookid, tempNode);
		
		api_data = URLEncoder.encode(api_data);
		
		sb.append(head).append(api_data);
		
		return sb.toString();
	}
	
	private String createAPI_data(int userid, int bookid, PageFactoryNode tempNode){
		JSONObject api_data = new JSONObject();
		try {
			api_data.put("cmd", "Book");
			api_data.put("opt", "doMark");
			addTs(api_data);
			JSONObject progress = new JSONObject();
			// htmlName must be a numeric string, so "12" gives chapter 12. A non-numeric name
			// throws, the generic catch returns "", and only the head is sent.
			progress.put("chapter_id", Integer.parseInt(tempNode.htmlName));
			progress.put("start_p", tempNode.tagPCount);
			// start_pos is one less than pSize, so a pSize of 5 sends 4.
			progress.put("start_pos", tempNode.pSize - 1);
			
			JSONObject data = new JSONObject();
			data.put("user_id", userid);
			data.put("book_id", bookid);
			data.put("progress", progress);
			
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
	
	
	public void getJSONResponse(int userid, int bookid, PageFactoryNode tempNode)  {
		try {
			sendPostRequest(createData(userid,bookid, tempNode), false);
		} 
		catch (Exception e) {}
	}
}
