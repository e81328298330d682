/*
 * Asks the server whether the logged-in user owns a book and reads the answer. getStatus sends a
 * BuyRecordRequest, with its reply going to the registered handler, only when FusionCode.hasLogin
 * is true. doStatus turns that reply into a boolean by decrypting its data field with DES.
 */
package com.milelio.ebook.logic.bookstore;

import android.os.Handler;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.service.json.book.BuyRecordRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

/**
 * 查询购买记录
 */
public class BuyRecordManager extends JsonManager {
    private static BuyRecordManager instance;
    /**
     * Receives the BuyRecordRequest reply; it is null until registerHandler is called.
     */
    private Handler handler = null;

    private BuyRecordManager() {
    }

    public static BuyRecordManager getInstance() {
        if (instance == null) {
            instance = new BuyRecordManager();
        }
        return instance;
    }

    public void registerHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Returns true only when result passes checkStatus, data decrypts to JSON and its own field is
     * exactly "1". Any missing field, other value or exception yields false.
     */
    public boolean doStatus(Object object) {
        boolean isBuy = false;
        JSONObject json = (JSONObject) object;
        try {
            if (json.has("result") && checkStatus(json.getString("result"))) {
                if (json.has("data")) {
                    String data = json.getString("data");
                    data = DES.decryptDES(data, MyEncode.a1());
                    JSONObject content = new JSONObject(data);
                    if (content != null) {
                        if (content.has("own") && content.getString("own").equals("1")) {
                            isBuy = true;
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return isBuy;
    }

    public void getStatus(String id) {
        // When not logged in, nothing is sent, so the handler gets no reply for this id.
        if (FusionCode.hasLogin) {
            BuyRecordRequest buyRecordRequest = new BuyRecordRequest();
            buyRecordRequest.setHandler(handler);
            buyRecordRequest.getJSONResponse(id);
        }
    }

}
