/*
 * Asks for notices with cmd "System" and opt "getNotice". The inner {"sync_date": ...} JSON is
 * passed through DES.encryptDES with MyEncode.a1() and stored as the outer "data" field.
 * createData prepends createHead to the URL-encoded outer JSON. getJSONResponse posts the result
 * through sendPostRequest with false and swallows every exception.
 */
package com.milelio.ebook.service.json.announce;

import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;

public class AnnounceRequest extends Request
{
    private String createData(String sync_date)
    {
        StringBuffer sb = new StringBuffer();
        String head = createHead();
        String api_data = createAPI_data(sync_date);
        api_data = URLEncoder.encode(api_data);
        sb.append(head).append(api_data);
        return sb.toString();
    }

    private String createAPI_data(String sync_date)
    {
        JSONObject api_data = new JSONObject();
        try
        {
            api_data.put("cmd", "System");
            api_data.put("opt", "getNotice");
            addTs(api_data);
            JSONObject data = new JSONObject();
            // org.json's put removes a key given null, so a null sync_date is simply absent from
            // the inner JSON.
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
        // Fallback after any exception above, leaving the posted body as just the head.
        return "";
    }

    public void getJSONResponse(String sync_date)
    {
        try
        {
            String content = createData(sync_date);
            sendPostRequest(content, false);
        }
        catch (Exception e)
        {
        }
    }
}
