/*
 * Uploads ad hit records (cmd Report, opt doAdsHitStats). Each AdReportItem becomes a JSON object
 * with user_id, ads_id, ip and ts, and these objects are collected in an array that goes into a
 * payload together with LogicFace.deviceId. The payload is DES-encrypted and set as the envelope's
 * data field, then createData prefixes createHead() and URL-encodes the envelope for
 * sendPostRequest(..., false).
 */
package com.milelio.ebook.service.json.report;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.report.AdReportItem;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;
import java.util.List;

public class ReportAdsRequest extends Request
{

	private String createData(List<AdReportItem> data)
	{
		StringBuffer sb = new StringBuffer();
		String head = createHead();
		String api_data = createAPI_data(data);
		api_data = URLEncoder.encode(api_data);
		sb.append(head).append(api_data);
		return sb.toString();
	}

	private String createAPI_data(List<AdReportItem> items)
	{
		JSONObject api_data = new JSONObject();
		try
		{
			api_data.put("cmd", "Report");
			api_data.put("opt", "doAdsHitStats");
			addTs(api_data);

			JSONObject data = new JSONObject();
			JSONArray array = new JSONArray();
			int len = items.size();
			// An empty list still produces a payload, with an empty data array plus the mac.
			for (int i = 0; i < len; i++)
			{
				AdReportItem item = items.get(i);
				JSONObject object2 = new JSONObject();
				object2.put("user_id", item.user_id);
				object2.put("ads_id", item.ads_id);
				object2.put("ip", item.ip);
				object2.put("ts", item.ts);
				array.put(object2);
			}
			// This inner data key holds the plain array, and the outer envelope later reuses the
			// name data for the encrypted string.
			data.put("data", array);
			data.put("mac", LogicFace.deviceId);
			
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

	public void getJSONResponse(List<AdReportItem> data)
	{
		try
		{
			sendPostRequest(createData(data), false);
		}
		catch (Exception e)
		{

		}
	}
}
