/*
 * Posts a new book comment under cmd Comment, opt addComment. createAPI_data packs the book id,
 * FusionCode.use_id, title, content and star rating into JSON, DES-encrypts it and stores the
 * result in the envelope's data field. createData then prepends createHead() and URL-encodes the
 * envelope before sendPostRequest(..., false).
 */
package com.milelio.ebook.service.json.recommend;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;

public class AddCommentRequest extends Request
{

	private String createData(String id, String title, String content, String num)
	{
		StringBuffer sb = new StringBuffer();
		String head = createHead();
		String api_data = createAPI_data(id, title, content, num);
		api_data = URLEncoder.encode(api_data);
		sb.append(head).append(api_data);
		return sb.toString();
	}

	private String createAPI_data(String id, String title, String content, String num)
	{
		JSONObject api_data = new JSONObject();
		try
		{
			api_data.put("cmd", "Comment");
			api_data.put("opt", "addComment");
			addTs(api_data);
			JSONObject data = new JSONObject();
			data.put("book_id", id);
			data.put("user_id", FusionCode.use_id);
			data.put("title", title);
			data.put("content", content);
			// num is sent as the star value exactly as given, as a string that is neither parsed
			// nor checked.
			data.put("star", num);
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

	public void getJSONResponse(String id, String title, String content, String num)
	{
		try
		{
			// Exceptions from building or sending are swallowed, and the method returns nothing
			// that reports success.
			sendPostRequest(createData(id, title, content, num), false);
		}
		catch (Exception e)
		{

		}
	}
}
