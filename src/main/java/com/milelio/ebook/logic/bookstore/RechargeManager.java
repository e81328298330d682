/*
 * Drives recharge orders: it creates an order, updates its status, builds a key="value" order
 * string, and submits or confirms orders by plain GET requests. getOrder and updateOrder send
 * their requests to the Handler set by registerHandler. Replies go to doOrder and doUpdateOrder,
 * which DES-decrypt the "data" field and hand the result to parseData and parseUpdateData. A
 * single ProgressDialogUtil with a null cancel listener is created in the constructor and
 * recreated in getOrder. It is shown during requests and closed by callers through
 * closeProgressDialog.
 */
package com.milelio.ebook.logic.bookstore;

import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.store.OrderItem;
import com.milelio.ebook.logic.model.store.OrderResult;
import com.milelio.ebook.logic.model.store.RedBug;
import com.milelio.ebook.service.json.alipay.OrderRequest;
import com.milelio.ebook.service.json.alipay.OrderUpdateRequest;
import com.milelio.ebook.service.request.Request;
import com.milelio.ebook.util.DES;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;

import java.util.ArrayList;

public class RechargeManager {

	private Handler handler = null;
	private static RechargeManager instance;
	
	/**
	 * Building the dialog here means updateOrder and showProgress have a dialog even before
	 * getOrder runs. It reads LogicFace.currentActivity on the first getInstance call, so an
	 * activity must be set by then.
	 */
	private RechargeManager() {
		initProgressDialogNoCancel();
	}
	
	public static RechargeManager getInstance() {
		if(instance == null){
			instance = new RechargeManager();
		}
		return instance;
	}
	
	public void registerHandler(Handler handler){
		this.handler = handler;
	}
	
	/**
	 * Both values are appended as they are, with no URL encoding, so they must already be valid in
	 * a query string. The reply goes to the handler passed in here, not the registered one.
	 */
	public void submitOrder(String merchantOrderId, String merchantOrderAmt, Handler handler){
		StringBuffer urlBuffer = new StringBuffer("http://wap.bookshop.example/unionpay_server/result.php");
		urlBuffer.append("?merchantOrderId=");
		urlBuffer.append(merchantOrderId);
		urlBuffer.append("&merchantOrderAmt=");
		urlBuffer.append(merchantOrderAmt);
		urlBuffer.append("&client_type=1");
		Request request = new Request(urlBuffer.toString()); 
		request.setHandler(handler);
		 request.sendGetRequest();
	}
	
	/**
	 * The reply goes to a new plain Handler, whose default handleMessage does nothing, so no code
	 * reads the response. new Handler() binds to the calling thread's Looper, so this must be
	 * called on a thread that has one.
	 */
	public void confirmOrder(String merchantOrderId, String merchantOrderTime){
		StringBuffer urlBuffer = new StringBuffer("http://wap.bookshop.example/unionpay_server/determine.php");
		urlBuffer.append("?merchantOrderId=");
		urlBuffer.append(merchantOrderId);
		urlBuffer.append("&merchantOrderTime=");
		urlBuffer.append(merchantOrderTime);
		Request request = new Request(urlBuffer.toString()); 
		request.setHandler(new Handler());
		request.sendGetRequest();
	}
	/**
	 * Returns the parsed order only for a "1000" result that has a "data" field. A missing key or
	 * any exception during decryption or parsing gives null.
	 */
	public OrderItem doOrder(Object object){
		JSONObject json = (JSONObject) object;
		if(json.has("result")){
			try {
				if(json.getString("result").trim().equals("1000")){
					if(json.has("data")){
						String data = json.getString("data");
						data = DES.decryptDES(data, MyEncode.a1());
						JSONObject content = new JSONObject(data);
						if (content != null) {
							OrderItem orderItem = parseData(content);
							return orderItem;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Copies order_id, amount and ecoin when present. Each "presents" element that holds a
	 * "redbag" object becomes a RedBug with its count and expire; other elements are skipped, so
	 * redBugs can be shorter than the array. Example: presents [{"redbag":{"count":"5"}},{}] gives
	 * one RedBug with count "5" and expire unset. redBugs is assigned only when "presents" exists.
	 */
	public OrderItem parseData(JSONObject data) throws Exception{
		OrderItem item = new OrderItem();
		if(data.has("order_id")){
			item.order_id = data.getString("order_id");
		}
		if(data.has("amount")){
			item.amount = data.getString("amount");
		}
		if(data.has("ecoin")){
			item.ecoin = data.getString("ecoin");
		}
		if(data.has("presents")){
			JSONArray arr = data.optJSONArray("presents");
			item.redBugs = new ArrayList<RedBug>();
			int length = arr.length();
			for (int i = 0; i < length; i++) {
				RedBug redBug = new RedBug();
				JSONObject jsonobj = arr.getJSONObject(i);
				if(jsonobj.has("redbag")){
					jsonobj = jsonobj.getJSONObject("redbag");
					if(jsonobj.has("count")){
						redBug.count = jsonobj.getString("count");
					}
					if(jsonobj.has("expire")){
						redBug.expire = jsonobj.getString("expire");
					}
					item.redBugs.add(redBug);
				}
				
			}
		}
		return item;
	}
	public OrderResult doUpdateOrder(Object object){
		JSONObject json = (JSONObject) object;
		if(json.has("result")){
			try {
				if(json.getString("result").trim().equals("1000")){
					if(json.has("data")){
						String data = json.getString("data");
						data = DES.decryptDES(data, MyEncode.a1());
						JSONObject content = new JSONObject(data);
						if (content != null) {
							OrderResult orderResult = parseUpdateData(content);
							return orderResult;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Reads "balance" and, from the "redbag" object, its "list" and "total". Each list entry's
	 * "balance" is stored as the RedBug count, and its id and expire are copied when present.
	 * Entries are appended to item.redBugs, which this method never creates, so OrderResult must
	 * supply that list.
	 */
	public OrderResult parseUpdateData(JSONObject data) throws Exception{
		OrderResult item = new OrderResult();
		if(data.has("balance")){
			item.balance = data.getString("balance");
		}
		if(data.has("redbag")){
			JSONObject jsonobj = data.optJSONObject("redbag");
			if(jsonobj != null){
				if(jsonobj.has("list")){
					JSONArray arr = jsonobj.optJSONArray("list");
					int length = arr.length();
					for (int i = 0; i < length; i++) {
						JSONObject temp = arr.getJSONObject(i);
						RedBug redBug = new RedBug();
						if(temp.has("id")){
							redBug.id = temp.getString("id");
						}
						if(temp.has("balance")){
							redBug.count = temp.getString("balance");
						}
						if(temp.has("expire")){
							redBug.expire = temp.getString("expire");
						}
						item.redBugs.add(redBug);
					}
				}
				if(jsonobj.has("total")){
					item.red_total = jsonobj.optString("total");
				}
				
			}
		}
		return item;
	}
	
	/**
	 * Recreates the dialog first so it attaches to whatever activity is current now, not the one
	 * seen at construction. money and mode are passed unchanged to OrderRequest.
	 */
	public void getOrder(int money, int mode){
		initProgressDialogNoCancel();
		pd.showProgress();
		OrderRequest request = new OrderRequest();
		request.setHandler(handler);
		request.getJSONResponse(money, mode);
	}
	
	public void updateOrder(String order_id, String result, String mount){
		// A result of "0" sends the update without showing progress. Any other value shows the
		// existing dialog, if there is one, before sending.
		if(!result.equals("0") && pd != null)
			pd.showProgress();
		OrderUpdateRequest request = new OrderUpdateRequest();
		request.setHandler(handler);
		request.getJSONResponse(order_id, result, mount);
	}
	
	/**
	 * Joins quoted key="value" pairs with &, putting order_id in out_trade_no and money in
	 * total_fee. Values are quoted but not escaped, so neither argument may contain a double
	 * quote.
	 */
	public String getOrderInfo(String money, String order_id) {
		StringBuffer sb = new StringBuffer();
		// 合作者身份ID
		sb.append("partner=").append("\"").append("YOUR_ALIPAY_PARTNER_ID").append("\"");
		// 卖家支付宝帐户
		sb.append("&seller=").append("\"").append("YOUR_ALIPAY_PARTNER_ID").append("\"");
		// 商户网站唯一订单号
		sb.append("&out_trade_no=").append("\"").append(order_id).append("\"");
		// 商品名称
		sb.append("&subject=").append("\"").append("亿部E币").append("\"");
		// 商品详情
		sb.append("&body=").append("\"").append("亿部虚拟货币").append("\"");
		// 商品金额
		sb.append("&total_fee=").append("\"").append(money).append("\"");
		// 服务器异步通知页面路径
		sb.append("&notify_url=").append("\"").append(FusionCode.NOTIFY_URL).append("\"");
		return sb.toString();
	}
	
	private ProgressDialogUtil pd;
    public void initProgressDialogNoCancel() {
		pd = null;
		pd = new ProgressDialogUtil(LogicFace.currentActivity, "", LogicFace.currentActivity.getResources()
				.getText(R.string.processing).toString(), false, false, null);
	}
    
    public void closeProgressDialog(){
   		if(pd != null)
   			pd.closeProgress();	
   	}
    public void showProgress(){
		if(pd != null)
			pd.showProgress();	
	}
    
}
