/*
 * Singleton that loads the signed-in user's profile and copies it into the shared FusionCode.user
 * object instead of returning it. getInfo shows a progress dialog and sends an AccountInfoRequest
 * for the given id to the Handler set by registerHandler. The caller later passes the response to
 * doInfo, which decrypts the data field and writes each profile field it finds. Callers read
 * FusionCode.user after doInfo has run.
 */
package com.milelio.ebook.logic.bookstore;

import android.content.DialogInterface;
import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.json.more.AccountInfoRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;

/**
 * 账户信息管理
 * 
 *
 */
public class AccountInfoManager
{
    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static AccountInfoManager instance;

    private ProgressDialogUtil pd;

    /**
     * Used by every request sent from getInfo; stays null until registerHandler is called.
     */
    private Handler handler = null;

    private AccountInfoManager()
    {

    }

    public static AccountInfoManager getInstance()
    {
        if (instance == null)
        {
            instance = new AccountInfoManager();
        }

        return instance;
    }

    public void registerHandler(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * Fields are written one by one in the order below. If a later read throws, the fields already
     * copied stay updated and the rest keep their old values; nothing is written unless the result
     * is 1000 and data is present.
     */
    public void doInfo(Object object)
    {
        JSONObject json = (JSONObject) object;
        if (json.has("result"))
        {
            try
            {
                // Trimmed so that whitespace around the status code does not make a good reply
                // look like a failure.
                if (json.getString("result").trim().equals("1000"))
                {
                    if (json.has("data"))
                    {
                        String data = json.getString("data");
                        // The data payload is DES-encrypted text; after decryption it must be a
                        // JSON object, otherwise the outer catch ends the update.
                        data = DES.decryptDES(data, MyEncode.a1());
                        JSONObject content = new JSONObject(data);
                        if (content != null)
                        {
                            if (content.has("birthmonth"))
                            {
                                try
                                {
                                    // The month is parsed to an int and back, so "03" is stored as
                                    // "3". A non-numeric value such as "Mar" leaves birthmonth
                                    // unchanged, and because the catch is local the other fields
                                    // are still copied.
                                    int mon = Integer.parseInt(content.getString("birthmonth"));
                                    FusionCode.user.birthmonth = "" + mon;
                                }
                                catch (NumberFormatException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            if (content.has("nickname"))
                            {
                                // String fields are copied as-is, including empty strings,
                                // overwriting whatever FusionCode.user held before.
                                FusionCode.user.nickname = content.getString("nickname");
                            }
                            if (content.has("mobile"))
                            {
                                FusionCode.user.mobile = content.getString("mobile");
                            }
                            if (content.has("email"))
                            {
                                FusionCode.user.email = content.getString("email");
                            }
                            if (content.has("birthyear"))
                            {
                                FusionCode.user.birthyear = content.getString("birthyear");
                            }
                            if (content.has("birthday"))
                            {
                                FusionCode.user.birthday = content.getString("birthday");
                            }
                            if (content.has("sex"))
                            {
                                FusionCode.user.sex = content.getString("sex");
                            }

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
        }
    }

    /**
     * Builds a new dialog, shows it, then sends the request; the reply goes to the registered
     * handler, not to this method.
     */
    public void getInfo(String id)
    {
        initProgressDialogCancel();
        pd.showProgress();
        AccountInfoRequest request = new AccountInfoRequest();
        request.setHandler(handler);
        request.getJSONResponse(id);
    }



    /**
     * Cancelling the dialog calls noyifyHttp(3) and finishes the current activity.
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
     * Depends on LogicFace.currentActivity being set, because it supplies both the dialog's
     * context and its processing text.
     */
    private void initProgressDialogCancel()
    {
        pd = null;
        pd = new ProgressDialogUtil(LogicFace.currentActivity, "", LogicFace.currentActivity.getResources().getText(R.string.processing).toString(), true, false, cancle_listener);
    }

    /**
     * Safe to call before any request because pd is null until getInfo runs.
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
