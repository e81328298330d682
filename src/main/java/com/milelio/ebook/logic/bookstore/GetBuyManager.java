/*
 * Fetches the user's purchased-book list from the server page by page and mirrors it into the
 * local product database. getPerData sends a sync request carrying the current syn_stamp, and its
 * reply goes to the given Handler. parseList turns a reply object into items and records the
 * total. updateDb then splits those items into inserts and updates against ids already stored. One
 * shared instance keeps total and syn_stamp between calls.
 */
package com.milelio.ebook.logic.bookstore;

import android.os.Handler;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.model.product.HidedBookItem;
import com.milelio.ebook.logic.model.store.BuyedListItem;
import com.milelio.ebook.logic.product.ProductDBHelper;
import com.milelio.ebook.service.json.more.BuyListRequest;
import com.milelio.ebook.service.json.product.ProductHideRequest;
import com.milelio.ebook.service.json.product.SynProductRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 同步购买数据到手机，包含分页
 */
public class GetBuyManager extends JsonManager {
	private static GetBuyManager instance;
	public static int PER_PAGE = 50;
	private int total;// 总数
	/**
	 * Sent with every getPerData request; it stays "0" until setSynStamp replaces it.
	 */
	private String syn_stamp="0";
	public ProductDBHelper proDBHelper=new ProductDBHelper();
	private GetBuyManager() {
	}

	public static GetBuyManager getInstance() {
		// Created on first call and reused afterwards, so total and syn_stamp are shared by all
		// callers.
		if (instance == null) {
			instance = new GetBuyManager();
		}
		return instance;
	}
	public void setSynStamp(String stamp){
		syn_stamp=stamp;
	}

	public void getPerData(int page, Handler handler) {
		// When not logged in no request is made, so the handler never receives a reply.
		if(FusionCode.hasLogin){
			SynProductRequest fr = new SynProductRequest();
			fr.setHandler(handler);
			fr.getJSONResponse(page, PER_PAGE,syn_stamp);
		}
	}

	/**
	 * Unlike getPerData there is no login check and no stamp, and the caller chooses the page
	 * size.
	 */
	public void getTotalData(int page, int num, Handler handler) {
		BuyListRequest fr = new BuyListRequest();
		fr.setHandler(handler);
		fr.getJSONResponse(page, num);
	}
	
	public void hideBook(List<HidedBookItem> buyItems,Handler handler){
		ProductHideRequest fr=new ProductHideRequest();
		fr.setHandler(handler);
		fr.getJSONResponse(buyItems);
	}

	public int getNum() {
		return total;
	}

	public void resetNum() {
		total = 0;
	}

	public ArrayList<BuyedListItem> parseList(Object obj,boolean update) {
		JSONObject jso = (JSONObject) obj;
		try {
			if (jso.has("result") && checkStatus(jso.getString("result"))
					&& jso.has("data")) {
				String message = jso.getString("data");
				message = DES.decryptDES(message, MyEncode.a1());
				JSONObject content = new JSONObject(message);
				// total is stored before "list" is checked, so a reply without a list still
				// changes getNum().
				total = getTotal(content);
				if (content != null) {
					if (content.has("list")) {
						return getBuyList(content,update);
					}
				}
			}
		} catch (JSONException jsone) {
			jsone.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on a failed status, a missing "result" or "data", a missing "list", or any
		// decrypt or parse exception, so callers must handle null.
		return null;
	}
	public void addProduct(Vector<BuyedListItem> buyItems){
		
		proDBHelper.addInfo(buyItems);
	}
	public void updateProduct(Vector<BuyedListItem> buyItems){
		
		proDBHelper.updateProductToDB(buyItems);
	}
	public void updateDb(ArrayList<BuyedListItem> buyItems,ArrayList<String> db_ids){
		Vector<BuyedListItem> updateBuy = new Vector<BuyedListItem>();
		Vector<BuyedListItem> addBuy = new Vector<BuyedListItem>();
		for(BuyedListItem item:buyItems){
			String id=item.book_id;
			// Matching is by book_id only: with db_ids ["7"] and items 7 and 9, item 7 is updated
			// and item 9 is inserted.
			if(db_ids.contains(id)){
				updateBuy.add(item);
			}else{
				addBuy.add(item);
			}
		}
		// Both groups are passed on even when empty.
		addProduct(addBuy);
		updateProduct(updateBuy);
	}
	
	public List<BuyedListItem> getAllProducts(){
		
		return proDBHelper.getAllItems(FusionCode.use_id);
	}
	public String getStamp(){
		return proDBHelper.getLatestStamp(FusionCode.use_id);
	}
}
