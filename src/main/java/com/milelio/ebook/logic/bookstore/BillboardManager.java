/*
 * Loads paged ranking lists of three kinds (latest, free and charged) and parses each reply into
 * BookListItem objects through the helpers in JsonManager. Each get method first calls
 * deleteObservers on the shared HttpObservable, then shows a fresh progress dialog and sends its
 * request for the given page to the registered Handler. parseList keeps the total count from the
 * first reply that reports one, and getNum returns it until clear resets it. Cancelling the dialog
 * only notifies HttpObservable and leaves the activity open.
 */
package com.milelio.ebook.logic.bookstore;

import android.content.DialogInterface;
import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.store.BookListItem;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.json.billbord.ChargeListRequest;
import com.milelio.ebook.service.json.billbord.FreeListRequest;
import com.milelio.ebook.service.json.billbord.LatestListRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;

import java.util.ArrayList;

/**
 * 排行榜管理
 * 
 *
 */
public class BillboardManager extends JsonManager
{
    /**
     * Cached item total shared by all three list kinds. Call clear before switching kind or
     * reloading from the first page, or the old total is kept.
     */
    private int total;

    private ProgressDialogUtil pd;

    public void registerHandler(Handler handler)
    {
        this.handler = handler;
    }

    public int getNum()
    {
        return total;
    }

    /**
     * The three load methods differ only in the request class; page is passed through unchanged.
     */
    public void getLatestData(int page)
    {
        HttpObservable.getInstance().deleteObservers();
        initProgressDialogCancel();
        pd.showProgress();
        LatestListRequest request = new LatestListRequest();
        request.setHandler(handler);
        request.getJSONResponse(page);
    }

    public void getFreeData(int page)
    {
        HttpObservable.getInstance().deleteObservers();
        initProgressDialogCancel();
        pd.showProgress();
        FreeListRequest request = new FreeListRequest();
        request.setHandler(handler);
        request.getJSONResponse(page);
    }

    public void getMoneyData(int page)
    {
        HttpObservable.getInstance().deleteObservers();
        initProgressDialogCancel();
        pd.showProgress();
        ChargeListRequest request = new ChargeListRequest();
        request.setHandler(handler);
        request.getJSONResponse(page);
    }

    /**
     * Returns null on a missing or rejected result, missing data, no list, or any exception;
     * otherwise it returns the list built by getList.
     */
    public ArrayList<BookListItem> parseList(Object object)
    {
        JSONObject json = (JSONObject) object;
        try
        {
            if (json.has("result"))
            {
                String result = json.getString("result");
                if (!checkStatus(result))
                {
                    return null;
                }

                if (json.has("data"))
                {
                    String data = json.getString("data");
                    data = DES.decryptDES(data, MyEncode.a1());

                    JSONObject content = new JSONObject(data);

                    // The total is read only while it is 0, so later pages do not overwrite it. If
                    // the server reports 0, the next reply is read again.
                    if (total == 0)
                    {
                        total = getTotal(content);
                    }
                    if (content != null && content.has("list"))
                    {
                        return getList(content);
                    }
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
        return null;
    }

    /**
     * Lets the next parseList take the total from its reply again.
     */
    public void clear()
    {
        total = 0;
    }

    /**
     * Cancelling calls noyifyHttp(1) and, unlike the other managers' dialogs, does not finish the
     * current activity.
     */
    DialogInterface.OnCancelListener cancle_listener = new DialogInterface.OnCancelListener()
    {
        public void onCancel(DialogInterface dialog)
        {
            HttpObservable.getInstance().noyifyHttp(1);
        }
    };

    /**
     * A new dialog is built for every load on LogicFace.currentActivity, which must be non-null
     * here.
     */
    public void initProgressDialogCancel()
    {
        pd = null;
        pd = new ProgressDialogUtil(LogicFace.currentActivity, "", LogicFace.currentActivity.getResources().getText(R.string.processing).toString(), true, false, cancle_listener);
    }

    /**
     * The null check makes this a no-op before the first load.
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
