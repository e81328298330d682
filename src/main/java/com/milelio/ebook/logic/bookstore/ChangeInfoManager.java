/*
 * Sends a change of account details for a User and reports the outcome with toasts. changeInfo
 * shows a cancelable progress dialog and sends a ChangeAccountInfoRequest whose reply goes to the
 * registered handler. doChange reads the result code of that reply. Cancelling the dialog passes 3
 * to HttpObservable.noyifyHttp and finishes the current activity.
 */
package com.milelio.ebook.logic.bookstore;

import android.content.DialogInterface;
import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.store.User;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.json.more.ChangeAccountInfoRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;
import com.milelio.ebook.util.ToastUtil;

public class ChangeInfoManager {
    private static ChangeInfoManager instance;
    private Handler handler = null;
    /**
     * Rebuilt on each changeInfo call. It is null before the first one, which the close and show
     * methods check for.
     */
    private ProgressDialogUtil pd;

    private ChangeInfoManager() {
    }

    public static ChangeInfoManager getInstance() {
        if (instance == null) {
            instance = new ChangeInfoManager();
        }
        return instance;
    }

    public void registerHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * The result code is trimmed before comparison. 1000 with a data field shows the success
     * toast, while 2680 and 2682 each show their own error toast. Any other code, or 1000 without
     * data, shows nothing, and a missing result key is ignored without a message.
     */
    public void doChange(Object object) {
        JSONObject json = (JSONObject) object;
        if (json.has("result")) {
            try {
                String code = json.getString("result").trim();
                if (code.equals("1000")) {
                    if (json.has("data")) {
                        String data = json.getString("data");
                        // If decryption throws, the catch below is reached and the success toast
                        // is not shown.
                        data = DES.decryptDES(data, MyEncode.a1());
                        ToastUtil.showShotToast(R.string.account_change_success);
                    }
                }
                else if (code.equals("2680")) {
                    ToastUtil.showShotToast(R.string.account_change_error);
                }
                else if (code.equals("2682")) {
                    ToastUtil.showShotToast(R.string.account_error);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    DialogInterface.OnCancelListener cancle_listener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            HttpObservable.getInstance().noyifyHttp(3);
            // finish acts on whatever activity is current when the dialog is cancelled.
            LogicFace.currentActivity.finish();
        }
    };

    // 发请求
    public void changeInfo(User user) {
        // pd is built before it is shown, since it is null until the first call.
        initProgressDialogCancel();
        pd.showProgress();

        ChangeAccountInfoRequest req = new ChangeAccountInfoRequest();
        req.setHandler(handler);
        req.getJSONResponse(user);
    }

    private void initProgressDialogCancel() {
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
