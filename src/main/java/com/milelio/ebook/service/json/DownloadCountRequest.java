/*
 * Reports one download for this device to the server. createAPI_data builds an outer JSON with cmd
 * "system" and opt "logDeviceDlRecord". It then stores under "data" the DES-encrypted text of an
 * inner JSON holding LogicFace.deviceId, FusionCode.version and LogicFace.channel. createData
 * URL-encodes that outer JSON and appends it to createHead's output, and getJSONResponse hands the
 * result to sendPostRequest with false.
 */
package com.milelio.ebook.service.json;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;

/**
 * 向服务器统计下载次数
 */
public class DownloadCountRequest extends  Request{

    //创建请求数据
    private String createData() {
        StringBuffer sb = new StringBuffer();
        String head = createHead();
        String api_data = createAPI_data();
        // URL-encoding escapes the JSON punctuation, for example { becomes %7B and " becomes %22,
        // so the text can follow the head. An empty string from a failed build stays empty, so
        // only the head is sent.
        api_data = URLEncoder.encode(api_data);
        sb.append(head).append(api_data);
        return sb.toString();

    }

    //创建请求内容
    private String createAPI_data() {
        JSONObject api_data = new JSONObject();
        try {
            api_data.put("cmd", "system");
            api_data.put("opt", "logDeviceDlRecord");
            addTs(api_data);

            JSONObject data = new JSONObject();

            data.put("device_token",LogicFace.deviceId);
            data.put("version",FusionCode.version);
            data.put("channel", LogicFace.channel);

            // Only the encrypted string of the inner object goes into the request; the plain
            // device, version and channel fields are never sent.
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

    public void getJSONResponse() {
        try {
            // Any exception while building or sending ends here, and the caller gets neither a
            // result nor a signal.
            sendPostRequest(createData(), false);
        } catch (Exception e) {

        }
    }
}
