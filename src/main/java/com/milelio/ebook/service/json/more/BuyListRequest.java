/*
 * Requests one page of the current user's purchase list. createAPI_data combines FusionCode.use_id
 * with the page number and page size and DES-encrypts them into the envelope's "data". createData
 * appends the URL-encoded envelope to createHead() before getJSONResponse posts it.
 */
package com.milelio.ebook.service.json.more;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;

public class BuyListRequest extends Request{
	
	private String createData( int page, int perPage){
		StringBuffer sb = new StringBuffer();
		String head = createHead();
		String api_data = createAPI_data(page,perPage);
		
		api_data = URLEncoder.encode(api_data);
		
		sb.append(head).append(api_data);
		
		return sb.toString();
	}
	
	private String createAPI_data( int page, int perPage){
		
		JSONObject api_data = new JSONObject();
		try {
			api_data.put("cmd", "User");
			api_data.put("opt", "getBuyList");
			addTs(api_data);
			
			JSONObject data = new JSONObject();
			data.put("user_id", FusionCode.use_id);
			data.put("page", page);
			// The caller's perPage is sent under the lower-case key "perpage". Page and size pass
			// through unchanged, with no range check here.
			data.put("perpage", perPage);
			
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
	
	public void getJSONResponse( int page, int perPage){
		try {
			sendPostRequest(createData(page,perPage), false);
		} 
		catch (Exception e) {}
	}
}
