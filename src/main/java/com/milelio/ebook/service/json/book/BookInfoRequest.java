/*
 * Fetches details for one book with cmd "Book" and opt "fetchBookInfo". The inner JSON holding
 * book_id is encrypted by DES.encryptDES with MyEncode.a1() and set as the outer "data".
 * createData prefixes createHead to the URL-encoded outer JSON. getJSONResponse posts the result
 * with true and ignores exceptions.
 */
package com.milelio.ebook.service.json.book;

import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;

public class BookInfoRequest extends Request
{
    private String createData(String id)
    {
        StringBuffer sb = new StringBuffer();
        String head = createHead();
        String api_data = createAPI_data(id);
        api_data = URLEncoder.encode(api_data);
        sb.append(head).append(api_data);
        return sb.toString();
    }

    private String createAPI_data(String id)
    {
        JSONObject api_data = new JSONObject();
        try
        {
            api_data.put("cmd", "Book");
            api_data.put("opt", "fetchBookInfo");
            addTs(api_data);
            JSONObject data = new JSONObject();
            // A null id makes org.json's put drop the key, so the inner JSON is then empty.
            data.put("book_id", id);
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
        // Returned after a caught exception; the post then carries only the head.
        return "";
    }

    public void getJSONResponse(String id)
    {
        try
        {
            String content = createData(id);
            sendPostRequest(content, true);
        }
        catch (Exception e)
        {
        }
    }
}
