/*
 * Sends a hideShelfBook command for a list of shelf items. getJSONResponse calls createData, which
 * joins the inherited head with a URL-encoded JSON envelope built by createAPI_data, and posts the
 * result with sendPostRequest(..., false). The inner payload holds the user id and every book id,
 * and it is DES-encrypted before it is placed in the envelope's data field.
 */
package com.milelio.ebook.service.json.product;

import com.milelio.ebook.logic.model.product.HidedBookItem;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;
import java.util.List;

public class ProductHideRequest extends Request
{

	private String createData(List<HidedBookItem> items)
	{
		StringBuffer sb = new StringBuffer();
		String head = createHead();
		String api_data = createAPI_data(items);
		// URL-encoding lets the JSON travel in a form body; for example, { becomes %7B and a space
		// becomes +.
		api_data = URLEncoder.encode(api_data);
		sb.append(head).append(api_data);
		return sb.toString();
	}

	private String createAPI_data(List<HidedBookItem> items)
	{
		JSONObject api_data = new JSONObject();
		try
		{
			api_data.put("cmd", "User");
			api_data.put("opt", "hideShelfBook");
			addTs(api_data);
			JSONObject data = new JSONObject();
			JSONArray array = new JSONArray();
			int len = items.size();
			HidedBookItem item = null;
			for (int i = 0; i < len; i++)
			{
				item = items.get(i);
				array.put(item.book_id);
			}
			// user_id is taken from the last item the loop visited, while the book ids of all
			// items go into one array.
			data.put("user_id", item.user_id);
			data.put("book_id", array);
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
		// Any failure while building returns an empty string, so the request is still sent with
		// only the head.
		return "";
	}

	public void getJSONResponse(List<HidedBookItem> items)
	{
		try
		{
			sendPostRequest(createData(items), false);
		}
		catch (Exception e)
		{

		}
	}
}
