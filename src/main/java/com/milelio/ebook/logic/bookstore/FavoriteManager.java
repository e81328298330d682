/*
 * Keeps the user's favourite books in two places and talks to the server about them. getData,
 * addFav and delFav each show a progress dialog and send a request whose reply goes to the handler
 * passed in. parseList decrypts a list reply and records its ts timestamp. The Vector data holds
 * favourite book ids in memory for hasFav, while FavDBHelper stores full entries. updateDb changes
 * both stores together.
 */
package com.milelio.ebook.logic.bookstore;

import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.store.FavListItem;
import com.milelio.ebook.logic.user.FavDBHelper;
import com.milelio.ebook.logic.user.FavInfo;
import com.milelio.ebook.service.json.book.DeleteFavoriteRequest;
import com.milelio.ebook.service.json.book.FavoriteBookRequest;
import com.milelio.ebook.service.json.book.FavoriteListRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;

import java.util.List;
import java.util.Vector;

/**
 * 收藏
 */
public class FavoriteManager extends JsonManager {
    private static FavoriteManager instance;
    private ProgressDialogUtil pd;
    /**
     * Book ids held in memory. add keeps each id only once, and hasFav, add, del and clear work
     * only on this set, never on the database.
     */
    Vector<String> data = new Vector<String>();
    private FavDBHelper db = new FavDBHelper();
// Vector 是线程安全的
    private FavoriteManager() {
    }

    public static FavoriteManager getInstance() {
        if (instance == null) {
            instance = new FavoriteManager();
        }
        return instance;
    }

    public void getData(Handler handler) {
        // This dialog shows the fav_processing text and is built directly rather than through
        // initProgressDialogNoCancel.
        pd = new ProgressDialogUtil(LogicFace.currentActivity, "", LogicFace.currentActivity.getResources()
                .getText(R.string.fav_processing).toString(), false, false, null);
        pd.showProgress();
        FavoriteListRequest req = new FavoriteListRequest();
        req.setHandler(handler);
        req.getJSONResponse();
    }

    public void addFav(String id, Handler handler) {
        initProgressDialogNoCancel();
        pd.showProgress();
        FavoriteBookRequest req = new FavoriteBookRequest();
        req.setHandler(handler);
        req.getJSONResponse(id);
    }

    public void delFav(List<String> list, Handler handler) {
        initProgressDialogNoCancel();
        pd.showProgress();
        DeleteFavoriteRequest req = new DeleteFavoriteRequest();
        req.setHandler(handler);
        req.getJSONResponse(list);
    }

    public void parseList(Object object) {
        JSONObject json = (JSONObject) object;
        try {
            if (json.has("result") && checkStatus(json.getString("result"))) {
                // ts is stored as text in LogicFace.collect_date and passed to GetTimestampManager
                // before data is parsed. The timestamp is therefore updated even if decryption
                // later fails.
                if (json.has("ts")) {
                    int ts = json.getInt("ts");
                    LogicFace.collect_date = ts + "";
                    GetTimestampManager.getInstance().updateTimeStamp(LogicFace.collect_date);
                }
                if (json.has("data")) {
                    String data = json.getString("data");
                    data = DES.decryptDES(data, MyEncode.a1());
                    JSONObject content = new JSONObject(data);
                    if (content != null && content.has("list")) {
                        // getFavList, inherited from JsonManager, receives the decrypted object.
                        // This method returns nothing and catches every exception.
                        getFavList(content);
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
    }

    /**
     * Deleting removes the id from memory and the row for book_id from the database. Adding
     * records the id, then copies the item's fields into a new FavInfo that is stored in the
     * database.
     */
    public void updateDb(FavListItem item, boolean isDelete) {
        if (isDelete) {
            FavoriteManager.getInstance().del(item.book_id);
            // 更新数据库
            db.remove(item.book_id);
        }
        else {
            FavoriteManager.getInstance().add(item.book_id);
            FavInfo favInfo = new FavInfo();

            favInfo.book_id = item.book_id;
            favInfo.name = item.name;
            favInfo.author = item.author;
            favInfo.cover = item.cover;
            favInfo.price = item.price;
            favInfo.collect_date = item.collect_date;
            favInfo.memo = item.memo;
            db.addInfo(favInfo);
        }
    }

    public List<FavInfo> getAllFromDb() {
        return db.getInfo();
    }

    public boolean hasFav(String id) {
        return data.contains(id);
    }

    public void add(String id) {
        if (!data.contains(id)) {
            data.add(id);
        }
    }

    public void del(String id) {
        data.remove(id);
    }

    /**
     * Empties only the in-memory ids; database entries remain, and getAllFromDb still returns
     * them.
     */
    public void clear() {
        data.clear();
    }

    private void initProgressDialogNoCancel() {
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
