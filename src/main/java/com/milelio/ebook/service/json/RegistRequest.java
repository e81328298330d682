/*
 * Registers a new account. The given user name and password form an inner JSON that is
 * DES-encrypted under "data" of an outer JSON with cmd "User" and opt "doRegister". That outer
 * JSON is URL-encoded after the head and posted with true, as the feedback request is.
 */
package com.milelio.ebook.service.json;

import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;

/**
 * 注册
 */

public class RegistRequest extends Request{
    //创建请求数据
    private String createData(String userName,String pwd) {
        StringBuffer sb = new StringBuffer();
        String head = createHead();
        String api_data = createAPI_data(userName, pwd);
        api_data = URLEncoder.encode(api_data);
        sb.append(head).append(api_data);
        return sb.toString();

    }

    //创建请求内容
    private String createAPI_data(String userName,String pwd) {
        JSONObject api_data = new JSONObject();
        try {
            api_data.put("cmd", "User");
            api_data.put("opt", "doRegister");

            addTs(api_data);

            JSONObject data = new JSONObject();
            data.put("user_name",userName);
            // Unlike login, no device id is added, so the body carries just the name and password.
            data.put("pwd",pwd);

            String desc_data = DES.encryptDES(data.toString(), MyEncode.a1());
            api_data.put("data", desc_data);

            return api_data.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void getJSONResponse(String userName,String pwd) {
        try {
            // Null arguments are put into the JSON unchecked. Any exception from building or
            // sending is discarded here.
            sendPostRequest(createData(userName, pwd), true);
        } catch (Exception e) {

        }
    }

}
