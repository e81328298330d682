/*
 * Sends a login request by one of two paths that share one outer shape, cmd "User" and opt
 * "doLogin". The name-and-password path sends user_name, pwd and udid. The UserInfo path sends
 * info.exts.user_id as user_name, the udid, and, for from values 1 to 4, the from value with
 * info.exts.getJsonObject(from). Each path DES-encrypts its inner JSON under "data", URL-encodes
 * the outer JSON after the head and posts it with false.
 */
package com.milelio.ebook.service.json;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.user.UserInfo;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;

/**
 * 登录
 */

public class LoginRequest extends Request{
    //创建请求数据
    private String createData(String userName,String pwd) {
        StringBuffer sb = new StringBuffer();
        String head = createHead();
        String api_data = createAPI_data(userName,pwd);
        api_data = URLEncoder.encode(api_data);
        sb.append(head).append(api_data);
        return sb.toString();

    }

    //创建请求内容
    private String createAPI_data(String userName,String pwd) {
        JSONObject api_data = new JSONObject();
        try {
            api_data.put("cmd", "User");
            api_data.put("opt", "doLogin");

            addTs(api_data);

            JSONObject data = new JSONObject();
            data.put("user_name",userName);
            // The password goes only into the inner object, so it leaves the device only in
            // encrypted form.
            data.put("pwd",pwd);
            // udid is taken from LogicFace.deviceId when the request is built.
            data.put("udid", LogicFace.deviceId);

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

    //创建请求内容
    private String createAPI_data(UserInfo info) {
        JSONObject api_data = new JSONObject();
        try {
            api_data.put("cmd", "User");
            api_data.put("opt", "doLogin");

            addTs(api_data);

            JSONObject data = new JSONObject();
            data.put("user_name",info.exts.user_id);
            data.put("udid", LogicFace.deviceId);
            int from = info.from;
            // Cases 1 through 4 make the same two puts. Any other value, such as 0 or 5, leaves
            // out both from and exts, so the inner object holds only user_name and udid.
            switch (from) {
                case 1:
                    data.put("from", from);
                    data.put("exts", info.exts.getJsonObject(from));
                    break;
                case 2:
                    data.put("from", from);
                    data.put("exts", info.exts.getJsonObject(from));
                    break;
                case 3:
                    data.put("from", from);
                    data.put("exts", info.exts.getJsonObject(from));
                    break;
                case 4:
                    data.put("from", from);
                    data.put("exts", info.exts.getJsonObject(from));
                    break;
                default:
                    break;
            }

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

    /**
     * Mirrors createData(String, String) but takes its body from the UserInfo overload of
     * createAPI_data.
     */
    private String createData(UserInfo info) {
        StringBuffer sb = new StringBuffer();
        String head = createHead();
        String api_data = createAPI_data(info);
        api_data = URLEncoder.encode(api_data);
        sb.append(head).append(api_data);
        return sb.toString();

    }

    public void getJSONResponse(String userName,String pwd) {
        try {
            sendPostRequest(createData(userName,pwd), false);
        } catch (Exception e) {

        }
    }

    /**
     * Like the name-and-password overload, this discards any exception and returns nothing to the
     * caller.
     */
    public void getJSONResponse(UserInfo info) {
        try {
            sendPostRequest(createData(info), false);
        } catch (Exception e) {

        }
    }
}
