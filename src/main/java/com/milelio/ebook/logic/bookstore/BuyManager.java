/*
 * Starts a purchase request for a book and keeps a progress dialog up while it runs. buy checks
 * the network first. Without a network, it shows a no-network dialog and sends message 500 to the
 * registered handler. Otherwise it rebuilds and shows the dialog and sends a BuyRequest whose
 * reply goes to that handler.
 */
package com.milelio.ebook.logic.bookstore;

import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.service.json.book.BuyRequest;
import com.milelio.ebook.util.DialogUtil;
import com.milelio.ebook.util.ProgressDialogUtil;
import com.milelio.ebook.util.Util;

public class BuyManager {
    private static BuyManager instance;
    private Handler handler = null;
    private ProgressDialogUtil pd;

    /**
     * Builds the dialog during the first getInstance call, so LogicFace.currentActivity must
     * already be set by then.
     */
    private BuyManager() {
        initProgressDialogNoCancel();
    }

    public static BuyManager getInstance() {
        if (instance == null) {
            instance = new BuyManager();
        }
        return instance;
    }

    public void registerHandler(Handler handler) {
        this.handler = handler;
    }

    public void buy(String id) {
        boolean isNetAvailabe = Util.isNetworkAvailable(LogicFace.currentActivity);
        if (!isNetAvailabe) {
            DialogUtil.showNetWorkConfirm(R.string.tip_no_network);
            if (handler != null) handler.sendEmptyMessage(500); // 没有回复时也让详情页的按钮恢复
        }
        else {
            // Rebuilt for each purchase so the dialog belongs to the activity current now, not the
            // one from construction.
            initProgressDialogNoCancel();
            pd.showProgress();

            BuyRequest buyRequest = new BuyRequest();
            buyRequest.setHandler(handler);
            buyRequest.getJSONResponse(id);
        }
    }

    public void initProgressDialogNoCancel() {
        pd = null;
        pd = new ProgressDialogUtil(LogicFace.currentActivity, "", LogicFace.currentActivity.getResources()
                .getText(R.string.processing).toString(), false, false, null);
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
