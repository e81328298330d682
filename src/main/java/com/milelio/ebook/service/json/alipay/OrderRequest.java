/*
 * Builds and posts a createOrder request under cmd "User". createData puts the head from
 * createHead in front of the URL-encoded outer JSON. That JSON holds the opt, whatever addTs adds,
 * and a "data" field: the inner order JSON run through DES.encryptDES with MyEncode.a1().
 * getJSONResponse is the public entry and hands the body to sendPostRequest with false.
 */
package com.milelio.ebook.service.json.alipay;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.Util;

import java.net.URLEncoder;

public class OrderRequest extends Request
{
    private String createData(int money, int mode)
    {
        StringBuffer sb = new StringBuffer();
        String head = createHead();
        String api_data = createAPI_data(money, mode);
        // Percent-escapes the braces, quotes and colons of the JSON so it can follow the head.
        // After a failure it encodes "", so only the head is posted.
        api_data = URLEncoder.encode(api_data);
        sb.append(head).append(api_data);
        return sb.toString();
    }

    private String createAPI_data(int money, int mode)
    {
        JSONObject api_data = new JSONObject();
        try
        {
            api_data.put("cmd", "User");
            api_data.put("opt", "createOrder");
            addTs(api_data);
            JSONObject data = new JSONObject();
            data.put("user_id", FusionCode.use_id);
            data.put("rctype5", 0); 
            data.put("rcid6", 0);
            data.put("mode", mode);
            data.put("type", 2);
            data.put("amount", money);
            // Joins user id, amount, mode and the type with no separators, then appends
            // MyEncode.a4(). For example, user id 15, amount 100 and mode 1 give "1510012" before
            // the suffix. The literal "2" must match the type put above.
            String digest = Util.getDigest(FusionCode.use_id + "" + money + ""
                            + mode + "" + "2" + MyEncode.a4());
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
        return "";
    }

    public void getJSONResponse(int money, int mode)
    {
        // Any exception while building or posting is dropped, so the caller cannot tell whether
        // anything was sent.
        try
        {
            String content = createData(money, mode);
            sendPostRequest(content, false);
        }
        catch (Exception e)
        {
        }
    }
}
