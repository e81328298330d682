/*
 * Reports one click on a recommended app. The user_id, ads_id, ip and ts fields of the
 * AdReportItem, plus LogicFace.deviceId under "mac", form an inner JSON. That JSON is
 * DES-encrypted into "data" of an outer JSON with cmd "Report" and opt "doRecomAppStats",
 * URL-encoded after the head and posted with false.
 */
package com.milelio.ebook.service.json;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.report.AdReportItem;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.net.URLEncoder;

/**
 * 推荐应用点击统计
 */

public class MMClickRequest extends Request{
    //创建请求数据
    private String createData(AdReportItem item) {
        StringBuffer sb = new StringBuffer();
        String head = createHead();
        String api_data = createAPI_data(item);
        api_data = URLEncoder.encode(api_data);
        sb.append(head).append(api_data);
        return sb.toString();

    }

    //创建请求内容
    private String createAPI_data(AdReportItem item) {
        JSONObject api_data = new JSONObject();
        try {
            api_data.put("cmd", "Report");
            api_data.put("opt", "doRecomAppStats");
            addTs(api_data);

            JSONObject data = new JSONObject();

            // A null item causes a NullPointerException here; the general catch turns it into an
            // empty body.
            data.put("user_id",item.user_id);
            data.put("ads_id",item.ads_id);
            data.put("ip",item.ip);
            // This inner ts comes from the item itself and is separate from whatever addTs adds to
            // the outer object.
            data.put("ts",item.ts);
            // The "mac" key is filled with LogicFace.deviceId, the same value other requests here
            // send as device_token or udid.
            data.put("mac", LogicFace.deviceId);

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

    public void getJSONResponse(AdReportItem item) {
        try {
            sendPostRequest(createData(item), false);
        } catch (Exception e) {

        }
    }

}
