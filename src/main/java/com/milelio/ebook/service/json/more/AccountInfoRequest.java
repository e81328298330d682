/*
 * Requests account details for the user id the caller passes. createAPI_data puts that id,
 * unchanged, under user_id and DES-encrypts the JSON into the envelope's "data" field. createData
 * then URL-encodes the envelope and appends it after createHead().
 */
package com.milelio.ebook.service.json.more;

import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;

public class AccountInfoRequest extends Request{
	
	private String createData(String id){
		StringBuffer sb = new StringBuffer();
		String head = createHead();
		String api_data = createAPI_data(id);
		
		api_data = URLEncoder.encode(api_data);
		
		sb.append(head).append(api_data);
		
		return sb.toString();
	}
	
	private String createAPI_data(String id){
		JSONObject api_data = new JSONObject();
		try {
			api_data.put("cmd", "User");
			api_data.put("opt", "getAccountInfo");
			addTs(api_data);
			
			JSONObject data = new JSONObject();
			// The id is stored as a string here, unlike the int ids in the book progress requests.
			data.put("user_id", id);
			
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
	
	
	public void getJSONResponse(String id){
		try {
			sendPostRequest(createData(id), true);
		} 
		catch (Exception e) {}
	}
}
