/*
 * Sends a keyword search for one page of results. createAPI_data puts keyword, page and a fixed
 * perpage of 10 into a payload and encrypts it with DES.encryptDES and MyEncode.a1(). The cipher
 * text goes under "data", beside cmd, opt and whatever addTs adds. createData URL-encodes the
 * envelope after the createHead header, and getJSONResponse posts it with the flag true.
 */
package com.milelio.ebook.service.json.search;

import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;

public class SearchRequest extends Request
{
	private String createData(String key, int page)
	{
		StringBuffer sb = new StringBuffer();
		String head = createHead();
		String api_data = createAPI_data(key, page);
		api_data = URLEncoder.encode(api_data);
		
		sb.append(head).append(api_data);
		
		return sb.toString();
	}
	
	private String createAPI_data(String key, int page)
	{
		JSONObject api_data = new JSONObject();
		try
		{
			api_data.put("cmd", "Search");
			api_data.put("opt", "getSearchList");
			addTs(api_data);
			JSONObject data = new JSONObject();
			data.put("keyword", key);
			// page is an int, so it goes into the JSON as a number, e.g. 3 rather than "3".
			data.put("page", page);
			int perpage = 10;
			data.put("perpage", perpage);
			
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
	
	public void getJSONResponse(String key, int page)
	{
		try
		{
			// Any exception from building or posting is caught here, so the caller gets no result
			// or error back from this method.
			sendPostRequest(createData(key, page), true);
		}
		catch (Exception e)
		{
		}
	}
}
