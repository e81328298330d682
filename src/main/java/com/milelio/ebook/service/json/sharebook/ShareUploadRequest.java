/*
 * Uploads one byte range of a file within a doShareBook exchange. getJSONResponse reads the range
 * start..end from file_path and gets a checksum of those bytes from Util.getFragmentMD5. It then
 * builds the UPLOAD payload from the transaction id, hash, range, length and checksum. The encoded
 * envelope and the raw bytes are passed together to sendUploadPostRequest.
 */
package com.milelio.ebook.service.json.sharebook;

import com.milelio.ebook.service.database.FileHelper;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.Util;

import java.net.URLEncoder;

public class ShareUploadRequest extends Request
{
	private String createData(String tran_id, String hash, String start,
	        String end, String length, String checksum)
	{
		StringBuffer sb = new StringBuffer();
		String head = createHead();
		String api_data = createAPI_data(tran_id, hash, start, end, length,
		        checksum);
		api_data = URLEncoder.encode(api_data);
		
		// Unlike the other requests, a trailing "&" is appended after the encoded envelope before
		// it reaches sendUploadPostRequest.
		sb.append(head).append(api_data).append("&");
		
		return sb.toString();
	}
	
	private String createAPI_data(String tran_id, String hash, String start,
	        String end, String length, String checksum)
	{
		JSONObject api_data = new JSONObject();
		try
		{
			api_data.put("cmd", "Book");
			api_data.put("opt", "doShareBook");
			addTs(api_data);
			JSONObject data = new JSONObject();
			data.put("action", "UPLOAD");
			// No user_id is put in this payload, unlike the INIT, DL and RM actions.
			data.put("transaction_id", tran_id);
			data.put("hash", hash);
			data.put("start", start);
			data.put("end", end);
			data.put("length", length);
			data.put("checksum", checksum);
			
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
	
	public void getJSONResponse(String tran_id, String hash, String start,
	        String end, String length, String file_path)
	{
		try
		{
			// start and end arrive as strings and must parse as decimal integers. A value such as
			// "abc" makes Integer.parseInt throw, which is caught and printed, and nothing is
			// sent.
			byte[] stream_data = FileHelper.getFragmentString(file_path,
			        Integer.parseInt(start), Integer.parseInt(end));
			// The checksum is taken over the exact bytes that are sent, so it must be computed
			// after the read and before createData.
			String checksum = Util.getFragmentMD5(stream_data);
			
			sendUploadPostRequest(createData(tran_id, hash, start, end, length,
			        checksum), stream_data, start, end);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
