/*
 * Sends one unfavoriteBook request (cmd "User") that covers several books. createAPI_data copies
 * the given ids into a JSONArray under "book_id" next to FusionCode.use_id, then encrypts that
 * inner JSON with DES.encryptDES into the outer "data" field. createData prefixes createHead to
 * the URL-encoded outer JSON. getJSONResponse posts the result with false and swallows exceptions.
 */
package com.milelio.ebook.service.json.book;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;
import java.util.List;

public class DeleteFavoriteRequest extends Request
{
    private String createData(List<String> ids)
    {
        StringBuffer sb = new StringBuffer();
        String head = createHead();
        String api_data = createAPI_data(ids);
        api_data = URLEncoder.encode(api_data);
        sb.append(head).append(api_data);
        return sb.toString();
    }

    private String createAPI_data(List<String> ids)
    {
        JSONObject api_data = new JSONObject();
        try
        {
            api_data.put("cmd", "User");
            api_data.put("opt", "unfavoriteBook");
            addTs(api_data);
            JSONObject data = new JSONObject();
            data.put("user_id", FusionCode.use_id);
            JSONArray array = new JSONArray();
            // A null list throws here; the catch below turns that into an empty string. An empty
            // list yields an empty array.
            int len = ids.size();
            // Copies ids in list order; duplicates are kept, not merged.
            for (int i = 0; i < len; i++)
            {
                String temp = ids.get(i);
                array.put(temp);
            }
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
        // Fallback after any exception, leaving a post with only the head.
        return "";
    }

    public void getJSONResponse(List<String> ids)
    {
        try
        {
            String content = createData(ids);
            sendPostRequest(content, false);
        }
        catch (Exception e)
        {
        }
    }
}
