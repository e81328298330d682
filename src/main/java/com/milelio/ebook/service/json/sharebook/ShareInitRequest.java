/*
 * Starts a doShareBook exchange with action INIT. A file is described by hash, name and size,
 * together with the user id from FusionCode.use_id. The payload is encrypted with DES.encryptDES
 * and nested under "data" in the envelope, then URL-encoded after the createHead header. It is
 * sent through sendInitPostRequest rather than sendPostRequest.
 */
package com.milelio.ebook.service.json.sharebook;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;

public class ShareInitRequest extends Request
{
	private String createData(String hash, String file_name, String file_size)
	{
		StringBuffer sb = new StringBuffer();
		String head = createHead();
		String api_data = createAPI_data(hash, file_name, file_size);
		api_data = URLEncoder.encode(api_data);
		
		sb.append(head).append(api_data);
		
		return sb.toString();
	}
	
	private String createAPI_data(String hash, String file_name, String file_size)
	{
		JSONObject api_data = new JSONObject();
		try
		{
			api_data.put("cmd", "Book");
			api_data.put("opt", "doShareBook");
			addTs(api_data);
			JSONObject data = new JSONObject();
			data.put("action", "INIT");
			data.put("user_id", FusionCode.use_id);
			data.put("hash", hash);
			data.put("filename", file_name);
			// file_size is passed on as the given string, so a size of 2048 is sent as "2048", not
			// as a number.
			data.put("filesize", file_size);
			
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
	
	public void getJSONResponse(String hash, String file_name, String file_size)
	{
		try
		{
			// sendInitPostRequest takes only the body string, with no flag; exceptions from it are
			// caught here and dropped.
			sendInitPostRequest(createData(hash, file_name, file_size));
		}
		catch (Exception e)
		{
		}
	}
}
