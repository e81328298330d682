/*
 * Requests one page of books in a category. createAPI_data puts the category id, the page, a fixed
 * perpage of 10, a free flag and show_all into a payload. The payload is encrypted with
 * DES.encryptDES and MyEncode.a1() and nested under "data" beside cmd and opt. createData
 * URL-encodes the envelope after the createHead header, and getJSONResponse posts it with the flag
 * true.
 */
package com.milelio.ebook.service.json.sort;

import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;

public class CategoryDetailRequest extends Request
{
	private String createData(String cid, int page, boolean isFree)
	{
		StringBuffer sb = new StringBuffer();
		String head = createHead();
		String api_data = createAPI_data(cid, page, isFree);
		api_data = URLEncoder.encode(api_data);
		
		sb.append(head).append(api_data);
		
		return sb.toString();
	}
	
	private String createAPI_data(String cid, int page, boolean isFree)
	{
		JSONObject api_data = new JSONObject();
		try
		{
			api_data.put("cmd", "Category");
			api_data.put("opt", "getCateBookList");
			addTs(api_data);
			JSONObject data = new JSONObject();
			data.put("category_id", cid);
			data.put("page", page);
			int perpage = 10;
			data.put("perpage", perpage);
			// isFree maps to the string "1" or "0" rather than a JSON boolean; for example, cid
			// "5", page 2 and isFree false send category_id "5", page 2, perpage 10, free "0" and
			// show_all "1".
			if(isFree){
				data.put("free", "1");
			}else{
				data.put("free", "0");
			}
			// show_all is always "1"; no parameter changes it.
			data.put("show_all", "1");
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
	
	public void getJSONResponse(String cid, int page, boolean isFree)
	{
		try
		{
			sendPostRequest(createData(cid, page, isFree), true);
		}
		catch (Exception e)
		{
		}
	}
}
