/*
 * Turns store server JSON replies into model objects or into bookshelf and favorites updates. Each
 * list parser reads the reply's "list" array (or an array passed in), copies whichever known keys
 * are present into a new item, and usually stops at the first element that fails to parse, keeping
 * what it has so far. getFavList, refreshData and getLocalBookList return nothing and instead push
 * each entry into the favorites database or onto the bookshelf. Those two bookshelf methods also
 * save the reply's "page" in the shared static field. getAdList pairs entries two per AdItem and
 * starts their image downloads through getBookPic, using the handler field.
 */
package com.milelio.ebook.logic.bookstore;

import android.os.Handler;

import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookshelf.BookShelfLogic;
import com.milelio.ebook.logic.bookshelf.BookShelfManager;
import com.milelio.ebook.logic.model.MyBookNode;
import com.milelio.ebook.logic.model.store.AdItem;
import com.milelio.ebook.logic.model.store.BookListItem;
import com.milelio.ebook.logic.model.store.BuyedListItem;
import com.milelio.ebook.logic.model.store.CommentItem;
import com.milelio.ebook.logic.model.store.FavListItem;
import com.milelio.ebook.logic.model.store.MoreItem;
import com.milelio.ebook.logic.model.store.RecomAppItem;
import com.milelio.ebook.service.request.Request;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * processing store jsonobj
 *
 */
public class JsonManager {
	/**
	 * Copied into every AdItem built by getAdList as its updateHandler; it stays null unless
	 * another class assigns it.
	 */
	protected Handler handler = null;
	
	/**
	 * Static, so every instance shares it; it holds the last "page" value read by refreshData or
	 * getLocalBookList.
	 */
	public static String page = null;
	/**
	 * A success status is the exact string "1000", the same code LoginManager.doLogin checks; a
	 * null str throws NullPointerException.
	 */
	public boolean checkStatus(String str){
		return str.equals("1000");
	}
	/**
	 * Returns 0 when "count" is missing or is not an int; the exception is only printed.
	 */
	protected int getTotal(JSONObject jsonobj){
		int total = 0;
		if(jsonobj.has("count")){
				try {
					total = jsonobj.getInt("count");
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		return total;
	}
	public ArrayList<BookListItem> getList(JSONObject jsonobj){
		JSONArray curArr = null;
		ArrayList<BookListItem> recomList = new ArrayList<BookListItem>();
		JSONObject item;
		curArr = jsonobj.optJSONArray("list");
		// optJSONArray returns null when "list" is missing, so this call then throws
		// NullPointerException; the reply must contain the array.
		int length = curArr.length();
		for (int i = 0;i < length;i++)
		{
			try {
				item = curArr.getJSONObject(i);
				BookListItem bookItem = new BookListItem();
				if(item.has("book_id"))
					bookItem.book_id = item.getString("book_id");
				if(item.has("name"))
					bookItem.name=item.getString("name");
				if(item.has("author"))
					bookItem.author=item.getString("author");
				if(item.has("cover"))
					bookItem.cover = item.getString("cover");
				// "ecoin" wins over "price"; "price" is used only when "ecoin" is absent.
				if(item.has("ecoin"))
					bookItem.ecoin = item.getString("ecoin");
				else if(item.has("price"))
					bookItem.ecoin = item.getString("price");
				if(item.has("online_status"))
					bookItem.online_status = item.getString("online_status");
				if(item.has("comment_count"))
					bookItem.comment_count = item.getString("comment_count");
				if(item.has("star"))
					bookItem.star = item.getString("star");
				recomList.add(bookItem);
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed element ends the loop instead of being skipped, so later elements
				// are dropped and the partial list is returned.
				break ;
			}
	    }
		return recomList;
	}
	
	public ArrayList<CommentItem> getCommList(JSONObject jsonobj){
		JSONArray curArr = null;
		ArrayList<CommentItem> comList =new ArrayList<CommentItem>();
		JSONObject item;
		curArr = jsonobj.optJSONArray("list");
		int length = curArr.length();
		for (int i = 0;i < length;i++)
		{
			try {
				item = curArr.getJSONObject(i);
				CommentItem comItem = new CommentItem();
				if(item.has("user_id"))
					comItem.user_id = item.getString("user_id");
				if(item.has("nickname"))
					comItem.nickname = item.getString("nickname");
				if(item.has("user_name"))
					comItem.user_name = item.getString("user_name");
				if(item.has("title"))
					comItem.title = item.getString("title");
				if(item.has("content"))
					comItem.content = item.getString("content");
				if(item.has("star"))
					comItem.star = item.getString("star");
				if(item.has("star"))
					comItem.star = item.getString("star");
				// The raw sendtime is reformatted by Util.getDetailTime before it is stored.
				if(item.has("sendtime")){
					String time = item.getString("sendtime");
					comItem.sendtime = Util.getDetailTime(time);
				}
				comList.add(comItem);
			} catch (JSONException e) {
				e.printStackTrace();
				break ;
			}
	    }
		return comList;
	}
	
	/**
	 * Reads the shared FusionCode.sortData array instead of a reply, and returns an empty list
	 * when it is null. Here "id" fills book_id and "icon" fills cover.
	 */
	public ArrayList<BookListItem> getFirSortList() {
		JSONArray curArr = null;
		ArrayList<BookListItem> recomList = new ArrayList<BookListItem>();
		JSONObject item;
		curArr = FusionCode.sortData;
		if(curArr!=null){
			int length = curArr.length();
			
			for (int i = 0; i < length; i++) {
	
				try {
					item = curArr.getJSONObject(i);
					BookListItem bookItem = new BookListItem();
					if (item.has("id"))
						bookItem.book_id = item.getString("id");
					if (item.has("name")) {
						bookItem.name = item.getString("name");
					}
					if (item.has("icon")) {
						bookItem.cover = item.getString("icon");
					}
					recomList.add(bookItem);
				} catch (JSONException e) {
					// Unlike the other parsers, a bad element is skipped and the loop goes on.
					e.printStackTrace();
				}
			}
		}
	return recomList;

	}
	public ArrayList<BuyedListItem> getBuyList(JSONObject jsonobj,boolean moreRequest){
		JSONArray curArr = null;
		ArrayList<BuyedListItem> buyList =new ArrayList<BuyedListItem>();
		JSONObject item;
		curArr = jsonobj.optJSONArray("list");
		int length = curArr.length();
		for (int i = 0;i < length;i++)
		{
			try {
				item = curArr.getJSONObject(i);
				BuyedListItem buyItem = new BuyedListItem();
				if(item.has("book_id"))
					buyItem.book_id = item.getString("book_id");
				if(item.has("name"))
					buyItem.name = item.getString("name");
				if(item.has("author"))
					buyItem.author = item.getString("author");
				if(item.has("cover"))
					buyItem.cover = item.getString("cover");
				if(item.has("buy_date")){
					String time = item.getString("buy_date");
					buyItem.buy_date = Util.getTime(time);
				}
				if(item.has("ecoin")){
					buyItem.ecoin = item.getString("ecoin");
				}
				if(item.has("category")){
					buyItem.category = item.getString("category");
				}
				// free is 0 when the price field for that pay type is zero, otherwise 1. Types 1,
				// 4 and 5 compare "ecoin" with "0", type 2 compares "rmb" with "0.00" and type 3
				// compares "usd" with "0.00". For example, pay_type "2" with rmb "0.00" gives 0,
				// but rmb "0" gives 1. A non-numeric pay_type throws NumberFormatException, which
				// the JSONException handler does not catch.
				if(item.has("pay_type")){
					int type = Integer.parseInt(item.getString("pay_type"));
					if(type==1||type==4||type==5){
						
						if(item.has("ecoin"))
							buyItem.free = "0".equals(item.getString("ecoin"))?0:1;
					}else if(type==2){
						if(item.has("rmb"))
							buyItem.free = "0.00".equals(item.getString("rmb"))?0:1;
					}else if(type==3){
						if(item.has("usd"))
							buyItem.free = "0.00".equals(item.getString("usd"))?0:1;
					}
				}
				if(item.has("display")){
					buyItem.display = item.getString("display");
				}
				if(item.has("sync_date")){
					buyItem.syn_time = item.getString("sync_date");
				}
				// Only items whose display is "1" are kept, and each is inserted at index 0. A
				// reply of A, B, C, all displayed, therefore returns C, B, A.
				if(buyItem.display.equals("1"))
				buyList.add(0,buyItem);
			} catch (JSONException e) {
				e.printStackTrace();
				break ;
			}
	    }
		return buyList;
	}
	
	/**
	 * Returns nothing. A status of "1" calls updateDb with false, any other non-null status calls
	 * it with true, and entries without a status are not written.
	 */
	public void getFavList(JSONObject jsonobj){
		JSONArray curArr = null;
		JSONObject item;
		curArr = jsonobj.optJSONArray("list");
		int length = curArr.length();
		for (int i = 0;i < length;i++)
		{
			try {
				item = curArr.getJSONObject(i);
				FavListItem favItem = new FavListItem();
				if(item.has("book_id"))
					favItem.book_id = item.getString("book_id");
				if(item.has("name"))
					favItem.name = item.getString("name");
				if(item.has("author"))
					favItem.author = item.getString("author");
				if(item.has("cover"))
					favItem.cover = item.getString("cover");
				if(item.has("status"))
					favItem.status = item.getString("status");
				if(item.has("memo"))
					favItem.memo = item.getString("memo");
				if(item.has("collect_date"))
					favItem.collect_date = item.getString("collect_date");
				if(item.has("price"))
					favItem.price = item.getString("price");
				if(favItem.status!=null){
					if(favItem.status.equals("1")){
						FavoriteManager.getInstance().updateDb(favItem,false);
					}else{
						FavoriteManager.getInstance().updateDb(favItem,true);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				break ;
			}
	    }
	}
	
	public void refreshData(JSONObject jsonobj){
		JSONArray curArr = null;
		JSONObject item;
		
		try{
			if(jsonobj.has("page")){
				// The page is saved before the list is parsed, so it stays updated even if parsing
				// fails later.
				page = jsonobj.getString("page");
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		curArr = jsonobj.optJSONArray("list");
		int length = curArr.length();
		for (int i = 0;i < length;i++)
		{
			try {
				item = curArr.getJSONObject(i);
				MyBookNode bookNode = new MyBookNode();
				if (item.has("transaction_id"))
					bookNode.transaction_id = item.getString("transaction_id");
				if (item.has("filename")) {
					bookNode.fileName = item.getString("filename");
					// bookName is the filename up to its first dot; for example "my.book.epub"
					// gives "my".
					bookNode.bookName = bookNode.fileName.indexOf(".") < 0 ? bookNode.fileName
							: bookNode.fileName.substring(0, bookNode.fileName.indexOf("."));
					// Entries whose filename contains none of ".txt", ".html" or ".epub" are
					// skipped. Because the test is contains, a name like "a.txt.zip" still passes.
					if (bookNode.fileName != null
							&& !bookNode.fileName.contains(".txt")
							&& !bookNode.fileName.contains(".html")
							&& !bookNode.fileName.contains(".epub")) {
						continue;
					}
				}
				
				if (item.has("url"))
					bookNode.url = item.getString("url");
				if (item.has("hash"))
					bookNode.md5 = item.getString("hash");
				if (item.has("size"))
					bookNode.fileSize = Long.parseLong(item.getString("size"));
				bookNode.user_id = FusionCode.use_id;
				// The id is taken before the paths are built, because both paths are derived from
				// bookId.
				bookNode.bookId = BookShelfManager.getInstance().getMinBookId();
				bookNode.status = MyBookNode.STATUS_PAUSE;
				bookNode.taskType = 1;
				if (bookNode.fileName != null) {
					// The suffix runs from the last dot; for example "a.epub" gives ".epub".
					// Entries without a filename skip this block and are never added to the shelf.
					String suffix = bookNode.fileName.substring(bookNode.fileName
							.lastIndexOf("."));
					// Text and HTML books are read where they are saved, so both paths are the
					// same zip path. Other books (epub) download to the zip path and install to a
					// separate path.
					if (bookNode.fileName.contains(".txt") || bookNode.fileName.contains(".html")) {
						bookNode.installPath = bookNode.savePath = LogicFace
								.getInstance().getCloudZipPathById(bookNode.bookId,
										suffix);
					} else {
						bookNode.installPath = LogicFace.getInstance()
								.getInstallPathById(bookNode.bookId);
						bookNode.savePath = LogicFace.getInstance()
								.getCloudZipPathById(bookNode.bookId, suffix);
					}
					// add book to bookshelf
					bookNode.msgHandler = BookShelfLogic.getInstance()
							.getBookShelfHandler();
					bookNode.timeStatus = System.currentTimeMillis();
					BookShelfLogic.getInstance().refreshBookNode(bookNode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed element ends the whole method, so the remaining entries and the
				// database close below are skipped.
				return;
			}
		}
		// Closes the shared LogicFace.db once every entry has been handed to the bookshelf.
		if (LogicFace.db != null) {
			LogicFace.db.closeDatabase();
		}
	}
	/**
	 * Works like refreshData, except that entries whose hash matches a book already on the shelf
	 * are skipped, and new nodes go through addBookToTop with 1 instead of refreshBookNode.
	 */
	public void getLocalBookList(JSONObject jsonobj){
		JSONArray curArr = null;
		JSONObject item;
		
		try{
			if(jsonobj.has("page")){
				page = jsonobj.getString("page");
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		curArr = jsonobj.optJSONArray("list");
		int length = curArr.length();
		for (int i = 0;i < length;i++)
		{
			try {
				item = curArr.getJSONObject(i);
				MyBookNode bookNode = new MyBookNode();
				if (item.has("transaction_id"))
					bookNode.transaction_id = item.getString("transaction_id");
				if (item.has("filename")) {
					bookNode.fileName = item.getString("filename");
					bookNode.bookName = bookNode.fileName.indexOf(".") < 0 ? bookNode.fileName
							: bookNode.fileName.substring(0, bookNode.fileName.indexOf("."));
					if (bookNode.fileName != null
							&& !bookNode.fileName.contains(".txt")
							&& !bookNode.fileName.contains(".html")
							&& !bookNode.fileName.contains(".epub")) {
						continue;
					}
				}
				
				if (item.has("url"))
					bookNode.url = item.getString("url");
				if (item.has("hash"))
					bookNode.md5 = item.getString("hash");
				if (item.has("size"))
					bookNode.fileSize = Long.parseLong(item.getString("size"));
				bookNode.user_id = FusionCode.use_id;
				// The duplicate check runs before getMinBookId, so skipped entries use up no book
				// id.
				if(BookShelfLogic.getInstance().isBookExist(bookNode.md5)){
					continue;
				}
				bookNode.bookId = BookShelfManager.getInstance().getMinBookId();
				bookNode.status = MyBookNode.STATUS_PAUSE;
				bookNode.taskType = 1;
				if (bookNode.fileName != null) {
					String suffix = bookNode.fileName.substring(bookNode.fileName
							.lastIndexOf("."));
					if (bookNode.fileName.contains(".txt") || bookNode.fileName.contains(".html")) {
						bookNode.installPath = bookNode.savePath = LogicFace
								.getInstance().getCloudZipPathById(bookNode.bookId,
										suffix);
					} else {
						bookNode.installPath = LogicFace.getInstance()
								.getInstallPathById(bookNode.bookId);
						bookNode.savePath = LogicFace.getInstance()
								.getCloudZipPathById(bookNode.bookId, suffix);
					}
					// add book to bookshelf
					bookNode.msgHandler = BookShelfLogic.getInstance()
							.getBookShelfHandler();
					bookNode.timeStatus = System.currentTimeMillis();
					BookShelfLogic.getInstance().addBookToTop(bookNode,1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}
		if (LogicFace.db != null) {
			LogicFace.db.closeDatabase();
		}
	}
	
	/**
	 * Keys are overwritten on each element, so the map holds the values from the last element that
	 * has each key. Any exception stops the loop.
	 */
	public HashMap<String,String> getAdmob(JSONArray arr){
		JSONObject item;
		HashMap<String,String> dataMap = new HashMap<String,String>();
		int length = arr.length();
		for (int i = 0;i < length;i++){
			try{
				item = arr.getJSONObject(i);
				if(item.has("type"))
					dataMap.put("type", item.getString("type"));
				if(item.has("ad_target"))
					dataMap.put("ad_target", item.getString("ad_target"));
			}catch (Exception e) {
				break;
			}
		}
			return dataMap;
	}
	
	/**
	 * An even index creates a new AdItem, fills its left side and adds it to the list, and the
	 * next odd index fills the right side of that same item. Three entries give two items, and the
	 * second has only a left side.
	 */
	public ArrayList<AdItem> getAdList(JSONArray arr){
		ArrayList<AdItem> favList = new ArrayList<AdItem>();
		JSONObject item;
		AdItem adItem = null;
		int length = arr.length();
		for (int i = 0;i < length;i++)
		{
			try {
				item = arr.getJSONObject(i);
				if(i%2==0){
				adItem = new AdItem();
				if(item.has("id"))
					adItem.id_left = item.getString("id");
				if(item.has("sf"))
					adItem.sf_left = item.getString("sf");
				if(item.has("bf"))
					adItem.bf_left = item.getString("bf");
				if(item.has("url")) {
					String temp = item.getString("url");
					// A left url is kept only if it starts with "http" or parses as an int;
					// otherwise it becomes "".
					if (temp.startsWith("http")) {
						adItem.link_left = temp;
					} else {
						// a non-http link must be a numeric id
						try {
							Integer.parseInt(temp);
							adItem.link_left = temp;
						} catch (NumberFormatException e) {
							adItem.link_left = "";
							e.printStackTrace();
						}
					}
				}
				if(item.has("type"))
					adItem.type_left = item.getString("type");
				favList.add(adItem);
				}else{
					if(item.has("id"))
						adItem.id_right = item.getString("id");
					if(item.has("sf"))
						adItem.sf_right = item.getString("sf");
					if(item.has("bf"))
						adItem.bf_right = item.getString("bf");
					if(item.has("url"))
						adItem.link_right = item.getString("url").matches("http.*|[+-]?\\d+") ? item.getString("url") : ""; // same rule as the left url
					if(item.has("type"))
						adItem.type_right = item.getString("type");
				}
				adItem.updateHandler = handler;
				// Runs after every element, so when the right half is filled, the left image of
				// the pair is requested a second time.
				getBookPic(adItem);
			} catch (JSONException e) {
				e.printStackTrace();
				break ;
			}
	    }
		return favList;
	}
	
	/**
	 * Builds one MoreItem per element and copies the url without any check.
	 */
	public ArrayList<MoreItem> getMoreAdList(JSONArray arr){
		ArrayList<MoreItem> moreList = new ArrayList<MoreItem>();
		JSONObject item;
		int length = arr.length();
		for (int i = 0;i < length;i++)
		{
			try {
				item = arr.getJSONObject(i);
				MoreItem moreItem = new MoreItem();
				if(item.has("id"))
					moreItem.id = item.getString("id");
				if(item.has("sf"))
					moreItem.sf = item.getString("sf");
				if(item.has("bf"))
					moreItem.bf = item.getString("bf");
				if(item.has("url"))
					moreItem.link = item.getString("url");
				if(item.has("type"))
					moreItem.type = item.getString("type");
				moreList.add(moreItem);
				} catch (JSONException e) {
				e.printStackTrace();
				break ;
			}
	    }
		return moreList;
	}
	
	/**
	 * Stores "sf" and "bf" as the small and big image urls of each recommended app.
	 */
	public ArrayList<RecomAppItem> getRecommAppList(JSONArray arr){
		ArrayList<RecomAppItem> appList = new ArrayList<RecomAppItem>();
		JSONObject item;
		int length = arr.length();
		for (int i = 0;i < length;i++)
		{
			try {
				item = arr.getJSONObject(i);
				RecomAppItem appItem = new RecomAppItem();
				if(item.has("id"))
					appItem.id = item.getString("id");
				if(item.has("sf"))
					appItem.small_img_url = item.getString("sf");
				if(item.has("bf"))
					appItem.big_img_url = item.getString("bf");
				if(item.has("url"))
					appItem.url = item.getString("url");
				if(item.has("title"))
					appItem.title = item.getString("title");
				appList.add(appItem);
			} catch (JSONException e) {
				e.printStackTrace();
				break ;
			}
	    }
		return appList;
	}
	/**
	 * Sends one picture request for each side whose small-image url is not empty, and the reply
	 * goes to that side's picture handler. A null sf_left or sf_right throws NullPointerException.
	 */
	public void getBookPic(AdItem info) {
		Request request_l = null;
		if (!info.sf_left.equals("")) {
			request_l = new Request(info.sf_left);
			request_l.setHandler(info.left_picHandler);
			request_l.sendPicRequest();
		}
		Request request_r = null;
		if (!info.sf_right.equals("")) {
			request_r = new Request(info.sf_right);
			request_r.setHandler(info.right_picHandler);
			request_r.sendPicRequest();
		}

	}
}
