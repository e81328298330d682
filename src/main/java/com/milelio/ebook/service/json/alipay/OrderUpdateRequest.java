/*
 * Builds and posts an updateOrder request under cmd "User". The inner JSON carries order id,
 * result, amount, an empty transid and a digest, and is passed through DES.encryptDES into the
 * outer "data" field. createData prefixes createHead to the URL-encoded outer JSON.
 * getJSONResponse posts it via sendPostRequest with false and ignores any exception.
 */
package com.milelio.ebook.service.json.alipay;

import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.Util;

import java.net.URLEncoder;

public class OrderUpdateRequest extends Request
{
    private String createData(String order_id, String result, String mount)
    {
        StringBuffer sb = new StringBuffer();
        String head = createHead();
        String api_data = createAPI_data(order_id, result, mount);
        api_data = URLEncoder.encode(api_data);
        sb.append(head).append(api_data);
        return sb.toString();
    }

    private String createAPI_data(String order_id, String result, String mount)
    {
        JSONObject api_data = new JSONObject();
        try
        {
            api_data.put("cmd", "User");
            api_data.put("opt", "updateOrder");
            addTs(api_data);
            JSONObject data = new JSONObject();
            data.put("order_id", order_id);
            data.put("result", result);
            data.put("amount", mount);
            data.put("transid", "");

            // Concatenates order id, result and amount exactly as given, then MyEncode.a4(). For
            // example, "A7", "1" and "30" give "A7130" before the suffix; transid is not included.
            // With no separators, "A7","13","0" yields the same string.
            String digest = Util.getDigest(order_id + "" + result + ""
                            + mount + MyEncode.a4());
            data.put("digest", digest);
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
        // Reached after a caught exception; createData then URL-encodes an empty string, and the
        // post carries only the head.
        return "";
    }

    public void getJSONResponse(String order_id, String result, String mount)
    {
        try
        {
            String content = createData(order_id, result, mount);
            sendPostRequest(content, false);
        }
        catch (Exception e)
        {
        }
    }
}
