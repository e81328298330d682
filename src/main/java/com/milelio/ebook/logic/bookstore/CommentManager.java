/*
 * Loads one page of comments for a book and parses the reply into CommentItem objects. getData
 * shows a cancelable progress dialog and sends a CommentRequest. The reply goes to the handler
 * field this class inherits from JsonManager, which registerHandler sets. parseCommList decrypts
 * the reply with DES and records the total count that getNum returns. Cancelling the dialog passes
 * 3 to HttpObservable.noyifyHttp and finishes the current activity.
 */
package com.milelio.ebook.logic.bookstore;

import android.content.DialogInterface;
import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.store.CommentItem;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.json.book.CommentRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;

import java.util.ArrayList;

public class CommentManager extends JsonManager {
    private static CommentManager instance;
    private ProgressDialogUtil pd;
    /**
     * Comment count from the latest parsed reply. It keeps its old value when a reply fails before
     * getTotal runs.
     */
    private int total;

    private CommentManager() {
    }

    public static CommentManager getInstance() {
        if (instance == null) {
            instance = new CommentManager();
        }
        return instance;
    }

    public void showProgressDialog() {
        pd = null;
        pd = new ProgressDialogUtil(LogicFace.currentActivity, "", LogicFace.currentActivity.getText(
                R.string.processing).toString(), true, false, cancle_listener);
        pd.showProgress();
    }

    public void closeProgressDialog() {
        if (pd != null) {
            pd.closeProgress();
            // pd is cleared after closing, so a second close does nothing and the next
            // showProgressDialog builds a new dialog.
            pd = null;
        }
    }

    public void registerHandler(Handler handler) {
        this.handler = handler;
    }

    public int getNum() {
        return total;
    }

    DialogInterface.OnCancelListener cancle_listener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            HttpObservable.getInstance().noyifyHttp(3);
            LogicFace.currentActivity.finish();
        }
    };

    public void getData(String id, int page) {
        showProgressDialog();
        CommentRequest req = new CommentRequest();
        req.setHandler(handler);
        req.getJSONResponse(id, page);
    }

    public ArrayList<CommentItem> parseCommList(Object object) {
        JSONObject json = (JSONObject) object;
        try {
            if (json.has("result") && checkStatus(json.getString("result"))) {
                if (json.has("data")) {
                    String data = json.getString("data");
                    data = DES.decryptDES(data, MyEncode.a1());
                    JSONObject content = new JSONObject(data);
                    // total is updated before the list check, so a reply with a count but no list
                    // still changes getNum while this method returns null. It also returns null on
                    // a rejected status, missing data or any exception.
                    total = getTotal(content);
                    if (content != null && content.has("list")) {
                        return getCommList(content);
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
        return null;
    }
}
