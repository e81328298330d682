/*
 * Singleton that asks the server for one page of the user's consumption records and turns the
 * reply into AccountListItem objects. registerHandler must come before getList, because getList
 * hands the stored Handler to a ConsumeListRequest and shows a fresh progress dialog. The response
 * goes back to that Handler, and its owner passes it to doList. doList decrypts the data field,
 * builds the list and records the total count and page count, which getCounts and getPageNum then
 * report. Cancelling the dialog notifies HttpObservable and finishes the current activity.
 */
package com.milelio.ebook.logic.bookstore;

import android.content.DialogInterface;
import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.store.AccountListItem;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.json.more.ConsumeListRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;
import com.milelio.ebook.util.ToastUtil;

import java.util.ArrayList;

/**
 * 消费详情管理
 * 
 *
 */
public class AccountDetailManager
{
    /**
     * Created lazily by getInstance on first use and then shared by every caller.
     */
    private static AccountDetailManager instance;
    
    /**
     * Replaced by a new dialog on every getList, and null until the first request, so
     * closeProgressDialog and showProgress do nothing before then.
     */
    private ProgressDialogUtil pd;

    /**
     * Given to every ConsumeListRequest, so it stays null for requests sent before registerHandler
     * is called.
     */
    private Handler handler = null;
    
    /**
     * Overwritten only when a successful reply carries a list, so a failed reply leaves the
     * previous page's count in place; 0 before any reply.
     */
    private int counts;
    
    private int pageNum;
    
    private AccountDetailManager()
    {

    }

    public static AccountDetailManager getInstance()
    {
        if (instance == null)
        {
            instance = new AccountDetailManager();
        }

        return instance;
    }

    public void registerHandler(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * Returns null when the result key is missing, the result is not 1000, data or list is
     * missing, or decryption or parsing throws. An empty list array gives an empty ArrayList
     * instead.
     */
    public ArrayList<AccountListItem> doList(Object object)
    {
        JSONObject json = (JSONObject) object;
        // Stays null unless the decrypted content has a list key, which is how callers tell
        // failure from an empty page.
        ArrayList<AccountListItem> resumeList = null;
        if (json.has("result"))
        {
            try
            {
                // The result is trimmed before comparing, so " 1000 " from the server counts as
                // success.
                if (json.getString("result").trim().equals("1000"))
                {
                    if (json.has("data"))
                    {
                        String data = json.getString("data");
                        // The data field holds DES-encrypted text, decrypted with the key from
                        // MyEncode.a1() and then parsed as a JSON object.
                        data = DES.decryptDES(data, MyEncode.a1());
                        JSONObject content = new JSONObject(data);

                        if (content != null && content.has("list"))
                        {
                            // count and pages are read with getInt before the list is created, so
                            // if either is missing the exception is caught below and null is
                            // returned.
                            counts = content.getInt("count");
                            pageNum = content.getInt("pages");
                            resumeList = new ArrayList<AccountListItem>();
                            // If list is not a JSON array, optJSONArray gives null and the length
                            // call throws; the empty list already made just above is then
                            // returned.
                            JSONArray arr = content.optJSONArray("list");
                            int length = arr.length();
                            for (int i = 0; i < length; i++)
                            {
                                JSONObject jsonobj = arr.getJSONObject(i);
                                AccountListItem resumeItem = new AccountListItem();
                                // Each field is copied only if present, so absent keys keep
                                // AccountListItem's defaults; getString also turns numeric values
                                // into their text.
                                if (jsonobj.has("consume_date"))
                                {
                                    resumeItem.consume_date = jsonobj.getString("consume_date");
                                }
                                if (jsonobj.has("amount"))
                                {
                                    resumeItem.amount = jsonobj.getString("amount");
                                }
                                if (jsonobj.has("consume_type"))
                                {
                                    resumeItem.consume_type = jsonobj.getString("consume_type");
                                }
                                if (jsonobj.has("opt_type"))
                                {
                                    resumeItem.opt_type = jsonobj.getString("opt_type");
                                }
                                if (jsonobj.has("memo"))
                                {
                                    resumeItem.memo = jsonobj.getString("memo");
                                }
                                if (jsonobj.has("balance"))
                                {
                                    resumeItem.balance = jsonobj.getString("balance");
                                }
                                if(jsonobj.has("amount_type"))
                                {
                                    resumeItem.amount_type = jsonobj.getString("amount_type");
                                }
                                resumeList.add(resumeItem);
                            }
                        }
                    }
                    else
                    {
                        // The toast appears only when the server reported success but sent no
                        // data.
                        ToastUtil.showShotToast(R.string.get_list_error);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return resumeList;
    }

    /**
     * 消费详情列表
     * 
     * @param currentPage
     */
    public void getList(int currentPage)
    {
        // A new dialog is built on every call so that it is tied to whichever activity is current
        // now.
        initProgressDialogCancel();
        pd.showProgress();
        ConsumeListRequest request = new ConsumeListRequest();
        request.setHandler(handler);
        // currentPage is passed unchanged; page numbering is left to ConsumeListRequest.
        request.getJSONResponse(currentPage);
    }

    /**
     * Cancelling the progress dialog calls noyifyHttp(3) and then closes the current activity, so
     * the user leaves the screen rather than waiting.
     */
    DialogInterface.OnCancelListener cancle_listener = new DialogInterface.OnCancelListener()
    {
        public void onCancel(DialogInterface dialog)
        {
            HttpObservable.getInstance().noyifyHttp(3);
            LogicFace.currentActivity.finish();
        }
    };

    /**
     * Needs LogicFace.currentActivity to be non-null, since the dialog and its processing text
     * both come from it.
     */
    private void initProgressDialogCancel()
    {
        pd = null;
        pd = new ProgressDialogUtil(LogicFace.currentActivity, "", LogicFace.currentActivity.getResources().getText(R.string.processing).toString(), true, false, cancle_listener);
    }

    /**
     * Total number of records from the last successful doList.
     */
    public int getCounts()
    {
        return counts;
    }

    /**
     * Page count from the last successful doList, used by callers to decide whether more pages
     * exist.
     */
    public int getPageNum()
    {
        return pageNum;
    }
    
    /**
     * The null check makes this a no-op before the first getList.
     */
    public void closeProgressDialog()
    {
        if (pd != null)
        {
            pd.closeProgress();
        }
    }
    
    public void showProgress()
    {
        if (pd != null)
        {
            pd.showProgress();
        }
    }
    

}
