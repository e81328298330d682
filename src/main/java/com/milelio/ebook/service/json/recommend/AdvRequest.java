/*
 * Fetches ads for a display position with cmd ads, opt getAds. The position goes into a JSON
 * payload that is DES-encrypted into the envelope's data field, and createData joins createHead()
 * with the URL-encoded envelope for sendPostRequest(..., false).
 */
package com.milelio.ebook.service.json.recommend;

import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;

public class AdvRequest extends Request
{

	private String createData(int position)
	{
		StringBuffer sb = new StringBuffer();
		String head = createHead();
		String api_data = createAPI_data(position);
		api_data = URLEncoder.encode(api_data);
		sb.append(head).append(api_data);
		return sb.toString();
	}

	private String createAPI_data(int position)
	{
		JSONObject api_data = new JSONObject();
		
		try
		{
			api_data.put("cmd", "ads");
			api_data.put("opt", "getAds");
			addTs(api_data);
			JSONObject data = new JSONObject();
			data.put("pos_id", position);
			// length 6 and from 0 are fixed, so every position asks for six entries starting at
			// offset zero.
			data.put("length", 6);
			data.put("from", 0);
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

	public void getJSONResponse(int position)
	{
		try
		{
			sendPostRequest(createData(position), false);
		}
		catch (Exception e)
		{

		}
	}
}
