/*
 * Fetches the current user's favorite list with cmd "User" and opt "getFavoriteList". It takes no
 * arguments and reads the shared statics FusionCode.use_id and LogicFace.collect_date at build
 * time. The inner JSON is encrypted with DES.encryptDES into the outer "data" field, and
 * createData prefixes createHead to the URL-encoded outer JSON. getJSONResponse posts with false
 * and swallows exceptions.
 */
package com.milelio.ebook.service.json.book;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;

public class FavoriteListRequest extends Request
{
    private String createData()
    {
        StringBuffer sb = new StringBuffer();
        String head = createHead();
        String api_data = createAPI_data();
        api_data = URLEncoder.encode(api_data);
        sb.append(head).append(api_data);
        return sb.toString();
    }

    private String createAPI_data()
    {
        JSONObject api_data = new JSONObject();
        try
        {
            api_data.put("cmd", "User");
            api_data.put("opt", "getFavoriteList");
            addTs(api_data);
            JSONObject data = new JSONObject();
            data.put("user_id", FusionCode.use_id);
            // The value held when the request is built is sent; a null collect_date drops the key,
            // because org.json's put removes keys given null.
            data.put("collect_date", LogicFace.collect_date);
            // Always asks for page 1 with 100 per page; nothing in this code requests later pages.
            data.put("page", 1);
            data.put("perpage", 100);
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
        // Returned after any exception; the post then holds only the head.
        return "";
    }

    public void getJSONResponse()
    {
        try
        {
            String content = createData();
            sendPostRequest(content, false);
        }
        catch (Exception e)
        {
        }
    }
}
