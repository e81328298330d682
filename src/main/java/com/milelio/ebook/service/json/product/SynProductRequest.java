/*
 * Requests one page of the user's shelf with opt getUserShelf. createAPI_data puts
 * FusionCode.use_id, page, perpage and sync_date into a JSON payload, encrypts it with
 * DES.encryptDES and wraps it in a cmd/opt envelope. createData then prefixes createHead() and
 * URL-encodes the envelope. Unlike the other requests here, this one is sent through
 * sendProductPostRequest.
 */
package com.milelio.ebook.service.json.product;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;

public class SynProductRequest extends Request
{
	private String createData(int page, int perPage, String sync_date)
	{
		StringBuffer sb = new StringBuffer();
		String head = createHead();
		String api_data = createAPI_data(page, perPage, sync_date);
		api_data = URLEncoder.encode(api_data);
		sb.append(head).append(api_data);
		return sb.toString();
	}

	private String createAPI_data(int page, int perPage, String sync_date)
	{
		JSONObject api_data = new JSONObject();
		try
		{
			api_data.put("cmd", "User");
			api_data.put("opt", "getUserShelf");
			addTs(api_data);
			JSONObject data = new JSONObject();
			data.put("user_id", FusionCode.use_id);
			data.put("page", page);
			data.put("perpage", perPage);
			data.put("sync_date", sync_date);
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
		// Build errors are printed and produce an empty envelope, which leaves only the head in
		// the body.
		return "";
	}

	public void getJSONResponse(int page, int perPage, String sync_date)
	{
		try
		{
			// Any exception from sending is dropped, so callers get no failure signal from this
			// method.
			sendProductPostRequest(createData(page, perPage, sync_date));
		}
		catch (Exception e)
		{

		}
	}

}
