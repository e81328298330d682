/*
 * Changes the account password and validates the input beforehand. check tests the lengths and the
 * repeated entry. changePwd shows a cancelable progress dialog and sends a ModifyPwdRequest with
 * the old and new password, replying to the registered handler. doModify reads that reply and, on
 * success, stores the new password through SettingManager. Cancelling the dialog passes 3 to
 * HttpObservable.noyifyHttp and finishes the current activity.
 */
package com.milelio.ebook.logic.bookstore;

import android.content.DialogInterface;
import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.setting.SettingManager;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.json.more.ModifyPwdRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;
import com.milelio.ebook.util.ToastUtil;

public class ChangePwdManager {
    private static ChangePwdManager instance;
    private Handler handler = null;
    private ProgressDialogUtil pd;

    private ChangePwdManager() {
    }

    public static ChangePwdManager getInstance() {
        if (instance == null) {
            instance = new ChangePwdManager();
        }
        return instance;
    }

    public void registerHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * name and newPwd must be the values used for this request, since they are written to
     * SettingManager after code 1000 with a data field. Code 2660 shows pwd_modify_fail. Other
     * codes and a missing result key show nothing.
     */
    public void doModify(Object object, String name, String newPwd) {
        JSONObject json = (JSONObject) object;
        if (json.has("result")) {
            try {
                String code = json.getString("result").trim();
                if (code.equals("1000")) {
                    if (json.has("data")) {
                        String data = json.getString("data");
                        data = DES.decryptDES(data, MyEncode.a1());
                        // Runs only after decryption succeeds, so a decryption exception leaves
                        // the stored password unchanged and shows no toast.
                        SettingManager.getInstance().updateInfo(name, newPwd);
                        ToastUtil.showShotToast(R.string.pwd_modify_success);
                    }
                    else {
                        if (code.equals("2660")) {
                            ToastUtil.showShotToast(R.string.pwd_modify_fail);
                        }
                    }
                }
                else if (code.equals("2660")) {
                    ToastUtil.showShotToast(R.string.pwd_modify_fail);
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
            LogicFace.currentActivity.finish();
        }
    };

    /**
     * 发请求
     * 
     * @param old
     *            旧密码
     * @param newPwd
     *            新密码
     */
    public void changePwd(String old, String newPwd) {
        // pd is built before it is shown, since it is null until the first call.
        initProgressDialogCancel();
        pd.showProgress();

        ModifyPwdRequest req = new ModifyPwdRequest();
        req.setHandler(handler);
        req.getJSONResponse(old, newPwd);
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

    /**
     * Returns true only when old and newPwd are each 6 to 16 characters long and again equals
     * newPwd. again needs no length test of its own, because equality makes it match newPwd. For
     * example, old "abc" fails the length test and shows pwd_error, while "secret1" with again
     * "secret2" shows pwd_un_equal. Each failure shows one toast.
     */
    public boolean check(String old, String newPwd, String again) {
        boolean flag = false;
        if (old.length() < 6 || old.length() > 16 || newPwd.length() < 6 || newPwd.length() > 16) {
            ToastUtil.showShotToast(R.string.pwd_error);
        }
        else {
            if (!newPwd.equals(again)) {
                ToastUtil.showShotToast(R.string.pwd_un_equal);
            }
            else {
                flag = true;
            }
        }
        return flag;
    }
}
