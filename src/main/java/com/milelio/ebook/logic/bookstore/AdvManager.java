/*
 * Singleton that sends advertisement, "more" page and about page requests, and parses the
 * decrypted replies into model objects. Each get method creates a request and sends a numeric
 * code. getAdmob and getData use the Handler field inherited from JsonManager and set by
 * registerHandler; the other get methods take their own Handler, so the registered one is left
 * alone. Every parse method follows one shape: check the result with checkStatus, decrypt the data
 * field, parse it as JSON, then pull out the needed part. No get method shows the progress dialog;
 * it exists only after initProgressDialogCancel is called.
 */
package com.milelio.ebook.logic.bookstore;

import android.content.DialogInterface;
import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.store.AdItem;
import com.milelio.ebook.logic.model.store.DetailAdItem;
import com.milelio.ebook.logic.model.store.MoreItem;
import com.milelio.ebook.logic.model.store.RecomAppItem;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.json.more.AboutRequest;
import com.milelio.ebook.service.json.recommend.AdvRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 广告管理
 * 
 *
 */
public class AdvManager extends JsonManager
{
    /**
     * Created lazily by getInstance and shared by all screens that ask for ads.
     */
    private static AdvManager instance;

    /**
     * Null until initProgressDialogCancel is called, because none of the request methods build or
     * show it.
     */
    private ProgressDialogUtil pd;

    private AdvManager()
    {

    }

    public static AdvManager getInstance()
    {
        if (instance == null)
        {
            instance = new AdvManager();
        }

        return instance;
    }

    /**
     * Sets the Handler that JsonManager declares, which getAdmob and getData use.
     */
    public void registerHandler(Handler handler)
    {
        this.handler = handler;
    }
    
    
    /**
     * Same as getData except for the code given to AdvRequest; the reply is parsed with
     * parseAdmob.
     */
    public void getAdmob()
    {
        AdvRequest request = new AdvRequest();
        request.setHandler(handler);
        request.getJSONResponse(20);
    }

    /**
     * 请求资源位广告
     */
    public void getData()
    {
        AdvRequest request = new AdvRequest();
        request.setHandler(handler);
        // The reply to this request is the one that parseList reads as a list of AdItem.
        request.getJSONResponse(6);
    }

    /**
     * 请求“更多”页广告列表
     */
    public void getMoreData(Handler handler)
    {
        AdvRequest request = new AdvRequest();
        request.setHandler(handler);
        request.getJSONResponse(7);
    }
    
    /**
     * 请求关于页信息
     */
    public void getAboutData(Handler handler)
    {
       
        AboutRequest request = new AboutRequest();
        request.setHandler(handler);
        request.getJSONResponse();
    }
    
    /**
     * 书籍详情Adb广告
     */
    public void getDetailAdData(Handler handler)
    {
        AdvRequest request = new AdvRequest();
        request.setHandler(handler);
        request.getJSONResponse(31);
    }
    
    /**
     * 推荐应用详情Adb广告
     */
    public void getRecomAppAdData(Handler handler)
    {
        AdvRequest request = new AdvRequest();
        request.setHandler(handler);
        request.getJSONResponse(34);
    }
    
    /**
     * Adb广告
     */
    public void getMMAdData(Handler handler)
    {
        AdvRequest request = new AdvRequest();
        request.setHandler(handler);
        request.getJSONResponse(37);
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
     * Public here, so a caller that wants a dialog must call this first and then showProgress;
     * LogicFace.currentActivity must be set.
     */
    public void initProgressDialogCancel()
    {
        pd = null;
        pd = new ProgressDialogUtil(LogicFace.currentActivity, "", LogicFace.currentActivity.getResources().getText(R.string.processing).toString(), true, false, cancle_listener);
    }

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

    /**
     * Returns null when result or data is missing, checkStatus rejects the result, the decrypted
     * object has no list, or any step throws; otherwise it returns what getAdList builds from the
     * array.
     */
    public ArrayList<AdItem> parseList(Object object)
    {
        JSONObject json = (JSONObject) object;
        try
        {
            if (json.has("result"))
            {
                String result = json.getString("result");
                // Checked before decrypting, so a failed status never reaches DES.
                if (!checkStatus(result))
                {
                    return null;
                }

                if (json.has("data"))
                {
                    String data = json.getString("data");
                    data = DES.decryptDES(data, MyEncode.a1());
                    JSONObject jsonObject = new JSONObject(data);
                    if (jsonObject.has("list"))
                    {
                        JSONArray content = jsonObject.getJSONArray("list");
                        if (content != null)
                        {
                            return getAdList(content);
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
        return null;
    }
    
    /**
     * Returns a map only when adtype equals "ADMOB" exactly, case-sensitive. Any other adtype, a
     * missing adtype, missing data or any exception gives null.
     */
    public HashMap<String,String> parseAdmob(Object object)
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
                    HashMap<String,String> dataMap = new HashMap<String,String>();
                    if (content.has("adtype"))
                    {
                        if("ADMOB".equals(content.getString("adtype")))
                        {
                            
                            if (content.has("secs"))
                            {
                                // All four secs keys are read with getString, so one missing key
                                // throws to the outer catch and the whole map is dropped, not just
                                // that entry.
                                JSONObject jsonObject = content.getJSONObject("secs");
                                dataMap.put("begin", jsonObject.getString("begin"));
                                dataMap.put("times", jsonObject.getString("times"));
                                dataMap.put("play", jsonObject.getString("play"));
                                dataMap.put("interval", jsonObject.getString("interval"));
                            }
                            
                            if (content.has("list"))
                            {
                                JSONArray arr =content.getJSONArray("list");
                                int length =arr.length();
                                // Every entry's target is written to the same key, so the last
                                // entry that has one wins: [{target:"a"},{target:"b"}] leaves
                                // target "b".
                                for(int i = 0;i<length;i++)
                                {
                                    try
                                    {
                                        JSONObject jsonobj =arr.getJSONObject(i);
                                        if (jsonobj.has("target"))
                                        {
                                            dataMap.put("target", jsonobj.getString("target"));
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        // An entry that cannot be read stops the loop and returns
                                        // the map collected so far, keeping the secs values and
                                        // any earlier target.
                                        return dataMap;
                                    }
                                }
                            }
                            
                            return dataMap;
                        }
                        else
                        {
                            return null;
                        }
                    }

                    return null;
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
     * Returns a DetailAdItem only for an ADMOB reply whose list is not empty. A reply with a
     * different adtype gives null, and a reply with no adtype, an empty list or no list returns
     * the still-null item.
     */
    public DetailAdItem parseBookDetailAd(Object object)
    {
        JSONObject json = (JSONObject) object;
        DetailAdItem item = null;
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
                    JSONObject jsonObject = new JSONObject(data);
                    if (jsonObject.has("adtype"))
                    {
                        if("ADMOB".equals(jsonObject.getString("adtype")))
                        {
                            if (jsonObject.has("list"))
                            {
                                JSONArray arr =jsonObject.getJSONArray("list");
                                int length =arr.length();
                                // only the first entry of the list is used
                                if(length > 0)
                                {
                                    item = new DetailAdItem();
                                    JSONObject jsonobj =arr.getJSONObject(0);
                                    if (jsonobj.has("target"))
                                    {
                                        // The target value is stored in the type field of
                                        // DetailAdItem.
                                        item.type=jsonobj.getString("target");
                                    }
                                    if (jsonobj.has("key"))
                                    {
                                        item.key=jsonobj.getString("key");
                                    }

                                }
                            }
                        }
                        else
                        {
                            return null;
                        }
                    }

                    // Reached both when adtype is missing and after a successful ADMOB parse, so
                    // callers must check for null.
                    return item;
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
        // If key reading throws after the item is created, this returns the partly filled item
        // instead of null.
        return item;
    }
    
    /**
     * Same flow as parseList, but the list is built by getMoreAdList into MoreItem objects; every
     * failure path returns null.
     */
    public ArrayList<MoreItem> parseMore(Object object)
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
                    JSONObject jsonObject = new JSONObject(data);
                    if (jsonObject.has("list"))
                    {
                        JSONArray content = jsonObject.getJSONArray("list");
                        if (content != null)
                        {
                            return getMoreAdList(content);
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
        return null;
    }
    
    /**
     * Returns "" rather than null on every failure path, so callers can show the result directly;
     * only the decrypted tip field is used.
     */
    public String parseAbout(Object object)
    {
        JSONObject json = (JSONObject) object;
        try
        {
            if (json.has("result"))
            {
                String result = json.getString("result");
                if (!checkStatus(result))
                {
                    return "";
                }

                if (json.has("data"))
                {
                    String data = json.getString("data");
                    data = DES.decryptDES(data, MyEncode.a1());
                    JSONObject jsonObject = new JSONObject(data);
                    if (jsonObject.has("tip"))
                    {
                        return jsonObject.getString("tip");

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
        return "";
    }
    

    /**
     * Same flow as parseList, with getRecommAppList building the RecomAppItem objects; null on any
     * failure.
     */
    public ArrayList<RecomAppItem> parseRecomApp(Object object)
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
                    JSONObject jsonObject = new JSONObject(data);
                    if (jsonObject.has("list"))
                    {
                        JSONArray content = jsonObject.getJSONArray("list");
                        if (content != null)
                        {
                            return getRecommAppList(content);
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
        return null;
    }
    
    

}
