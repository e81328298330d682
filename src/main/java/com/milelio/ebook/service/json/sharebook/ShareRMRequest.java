/*
 * Sends a doShareBook request with action RM for a set of transaction ids, together with the user
 * id from FusionCode.use_id. The ids are copied into a JSON array inside the payload. The payload
 * is then encrypted, nested under "data" in the envelope, URL-encoded after the createHead header,
 * and posted through sendInitPostRequest.
 */
package com.milelio.ebook.service.json.sharebook;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;

public class ShareRMRequest extends Request
{
	private String createData(String[] trans_ids)
	{
		StringBuffer sb = new StringBuffer();
		String head = createHead();
		String api_data = createAPI_data(trans_ids);
		api_data = URLEncoder.encode(api_data);
		
		sb.append(head).append(api_data);
		
		return sb.toString();
	}
	
	private String createAPI_data(String[] trans_ids)
	{
		JSONObject api_data = new JSONObject();
		try
		{
			api_data.put("cmd", "Book");
			api_data.put("opt", "doShareBook");
			addTs(api_data);
			JSONObject data = new JSONObject();
			data.put("action", "RM");
			data.put("user_id", FusionCode.use_id);

			// Ids are copied in array order, so {"a","b"} becomes ["a","b"] and an empty array
			// gives []. A null array throws inside the try and ends in the empty-string return.
			JSONArray array = new JSONArray();
			int len = trans_ids.length;
			for(int i = 0; i < len; i++){
			    String temp = trans_ids[i];
			    array.put(temp);
			}
			// The key is singular, but its value is the whole array.
			data.put("transaction_id", array);
			
			String desc_data = DES.encryptDES(data.toString(), MyEncode.a1());
			api_data.put("data", desc_data);
			
			return api_data.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}
	
	public void getJSONResponse(String[] trans_ids)
	{
		try
		{
			sendInitPostRequest(createData(trans_ids));
		}
		catch (Exception e)
		{
		}
	}
}
