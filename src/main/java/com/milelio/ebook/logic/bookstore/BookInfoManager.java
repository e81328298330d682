/*
 * Fetches one book's details and turns the server's reply into a BookInfo. getDetail first clears
 * every observer on HttpObservable. It then shows a cancelable progress dialog and sends a
 * BookInfoRequest, whose reply goes to the handler set through registerHandler. doInfo reads that
 * JSONObject reply: it checks the status code, decrypts the data field with DES and copies the
 * book fields into a BookInfo. Cancelling the dialog runs cancle_listener, which passes 3 to
 * HttpObservable and steps the store screen back. The instance, handler and dialog are shared by
 * every caller of getInstance.
 */
package com.milelio.ebook.logic.bookstore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.store.BookInfo;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.json.book.BookInfoRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;

import java.text.DecimalFormat;

public class BookInfoManager extends JsonManager {
    private static BookInfoManager instance;
    /**
     * Receives the BookInfoRequest reply. It stays null until registerHandler is called, and
     * getDetail uses whatever is set at that moment.
     */
    private Handler handler = null;
    /**
     * Rebuilt on each getDetail so the dialog belongs to the activity current at that time. It is
     * null before the first call, which the close and show methods check for.
     */
    private ProgressDialogUtil pd;

    private BookInfoManager() {
    }

    public static BookInfoManager getInstance() {
        if (instance == null) {
            instance = new BookInfoManager();
        }
        return instance;
    }

    public void registerHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Formats to at most two decimals with trailing zeros dropped. For example, 1.5 stays "1.5"
     * and 12.3456 becomes "12.35".
     */
    DecimalFormat df = new DecimalFormat("#.##");

    /**
     * Returns a filled BookInfo only when result passes checkStatus and data is present. Every
     * other path returns null, including any parse or decryption exception. Fields absent from the
     * payload keep BookInfo's defaults.
     */
    public BookInfo doInfo(Object object) {
        JSONObject json = (JSONObject) object;
        String temp;
        try {
            if (json.has("result") && checkStatus((json.getString("result")))) {
                if (json.has("data")) {
                    String data = json.getString("data");
                    // data arrives DES-encrypted, and the decrypted text is itself a JSON object
                    // holding the book fields.
                    data = DES.decryptDES(data, MyEncode.a1());
                    JSONObject content = new JSONObject(data);
                    if (content != null) {
                        BookInfo info = new BookInfo();
                        if (content.has("id")) {
                            info.id = content.getString("id");
                        }
                        if (content.has("name")) {
                            info.name = content.getString("name");
                        }
                        if (content.has("author")) {
                            info.author = content.getString("author");
                        }
                        if (content.has("press_date")) {
                            info.press_date = content.getString("press_date");
                            // Android's org.json reads a JSON null back as the text "null". This
                            // field and the text fields below therefore blank that value so it
                            // never reaches the UI.
                            if (info.press_date.equals("null")) {
                                info.press_date = "";
                            }
                        }
                        if (content.has("press")) {
                            info.press = content.getString("press");
                            if (info.press.equals("null")) {
                                info.press = "";
                            }

                        }
                        if (content.has("company_name")) {
                            info.company_name = content.getString("company_name");
                            if (info.company_name.equals("null")) {
                                info.company_name = "";
                            }
                        }
                        if (content.has("category")) {
                            info.category = content.getString("category");
                            if (info.category.equals("null")) {
                                info.category = "";
                            }
                        }
                        if (content.has("cover")) {
                            info.cover = content.getString("cover");
                            if (info.cover.equals("null")) {
                                info.cover = "";
                            }
                        }
                        if (content.has("intro")) {
                            info.intro = content.getString("intro");
                            if (info.intro.equals("null")) {
                                info.intro = "";
                            }
                            else {
                                // intro may carry HTML markup; fromHtml parses it and toString
                                // keeps only the plain text.
                                info.intro = Html.fromHtml(info.intro).toString();
                            }
                        }
                        if (content.has("ecoin")) {
                            info.ecoin = content.getString("ecoin");
                            if (info.ecoin.equals("null")) {
                                info.ecoin = "0";
                            }
                        }
                        if (content.has("online")) {
                            temp = content.getString("online");
                            // Only the exact value "1" makes the book purchasable. Any other
                            // value, "null" included, sets canBuy to false.
                            if (temp.equals("1")) {
                                info.canBuy = true;
                            }
                            else {
                                info.canBuy = false;
                            }
                        }

                        if (content.has("star")) {
                            info.star = content.getString("star");
                        }
                        if (content.has("comment_count")) {
                            info.comment_count = content.getString("comment_count");
                        }
                        if (content.has("words_count")) {
                            temp = content.getString("words_count");
                            if (!temp.equals("null")) {
                                try {
                                    // The count is shown in units of ten thousand: "123456" gives
                                    // 12.3456, formatted as "12.35" followed by the detail_wz
                                    // string. Zero or a negative value gives "0", and a
                                    // non-numeric value is caught here so only this field falls
                                    // back to "0".
                                    float count = Float.parseFloat(temp);
                                    count = (float) (count / 10000.0);
                                    if (count <= 0) {
                                        info.words_count = "0";
                                    }
                                    else {
                                        info.words_count = df.format(count)
                                                + LogicFace.currentActivity.getString(R.string.detail_wz);
                                    }
                                }
                                catch (Exception e) {
                                    info.words_count = "0";
                                }
                            }
                        }
                        if (content.has("size")) {
                            temp = content.getString("size");
                            if (!temp.equals("null")) {
                                // size is in bytes and shown in megabytes: "1572864" / 1024 / 1024
                                // = 1.5, giving "1.5MB". This parse has no catch of its own, so a
                                // non-numeric size ends in the outer catch and the method returns
                                // null.
                                float mb = Float.parseFloat(temp) / 1024 / 1024;
                                info.size = df.format(mb) + "MB";
                            }
                        }
                        return info;
                    }
                }
            }
            else {
                // Reached when result is absent or checkStatus rejects it. If result is absent,
                // getString throws and the catch leads to null. Code 1400 shows a tip_nobook
                // dialog whose single button only dismisses it; other codes return null with no
                // message.
                temp = json.getString("result");
                if (temp != null && temp.equals("1400")) {
                    new AlertDialog.Builder(LogicFace.currentActivity).setTitle(R.string.tip_nobook)
                            .setPositiveButton(R.string.account_commit, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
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

    DialogInterface.OnCancelListener cancle_listener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            // The signal to HttpObservable is sent before any navigation, so it happens even when
            // the early return below is taken.
            HttpObservable.getInstance().noyifyHttp(3);
            if (LogicFace.currentActivity instanceof com.milelio.ebook.ui.activity.store.book.ProductDetailActivity) return; // 独立详情页没有书城标签可退
            // When a detail activity exists it steps back, unless LogicFace.fromAd is set. When
            // there is none, billbordActivity steps back instead.
            if (LogicFace.detailActivity != null) {
                if (!LogicFace.fromAd) {
                    LogicFace.detailActivity.backView();
                }
            }
            else {
                LogicFace.billbordActivity.backView();
            }
        }
    };

    public void getDetail(String id) {
        HttpObservable.getInstance().deleteObservers();
        // The dialog is rebuilt before it is shown because pd may still be null or tied to an
        // earlier activity.
        initProgressDialogCancel();
        pd.showProgress();
        BookInfoRequest req = new BookInfoRequest();
        req.setHandler(handler);
        req.getJSONResponse(id);
    }

    /**
     * Replaces pd with a new dialog on the current activity that shows the processing text and is
     * given cancle_listener.
     */
    public void initProgressDialogCancel() {
        pd = null;
        pd = new ProgressDialogUtil(LogicFace.currentActivity, "", LogicFace.currentActivity.getResources()
                .getText(R.string.processing).toString(), true, false, cancle_listener);
    }

    public void closeProgressDialog() {
        if (pd != null) {
            pd.closeProgress();
        }
    }

    public void showProgress() {
        if (pd != null) {
            pd.showProgress();
        }
    }
}
