/*
 * Downloads the category tree, flattens it by depth and tracks the path the user has opened.
 * getSortData sends a CategoryRequest to the registered handler; parseList decrypts the reply into
 * a JSONArray, stores it in FusionCode.sortData and returns the inherited getFirSortList result.
 * createTree turns nested sublist arrays into the data map keyed by depth, and getList,
 * getFirstList, isLeaf and isSpecial query that map. forward, backward and getId keep a stack of
 * opened category ids, and kill drops both the map and the stack.
 */
package com.milelio.ebook.logic.bookstore;

import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.FusionCode;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.model.store.BookListItem;
import com.milelio.ebook.logic.model.store.SortItem;
import com.milelio.ebook.service.json.sort.CategoryRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * 获得分类列表
 */
public class SortManager extends JsonManager {

	private static SortManager instance;
	private ProgressDialogUtil pd;

	/**
	 * 分类数据存储
	 */
	private HashMap<String, Vector<SortItem>> data;

	/**
	 * 分类ID
	 */
	private Vector<String> ids = new Vector<String>();

	public static SortManager getInstance() {
		if (instance == null) {
			instance = new SortManager();
		}
		return instance;
	}

	private SortManager() {
	}

	/**
	 * Sets the inherited handler field; it must be set before getSortData, which hands it to the
	 * request.
	 */
	public void registerHandler(Handler handler) {
		this.handler = handler;
	}

	public void getSortData() {
		initProgressDialogCancel();
		pd.showProgress();
		CategoryRequest request = new CategoryRequest();
		request.setHandler(handler);
		request.getJSONResponse();
	}

	public ArrayList<BookListItem> parseList(Object object) {
		JSONObject json = (JSONObject) object;
		try {
			if (!json.has("result"))
				return null;
			String result = json.getString("result");
			if (!checkStatus(result))
				return null;
			if (!json.has("data"))
				return null;
			String data = json.getString("data");
			data = DES.decryptDES(data, MyEncode.a1());
			JSONArray array = new JSONArray(data);
			if (array != null) {
				// parseList does not fill the data map; createTree has to be called separately,
				// for example with this stored array.
				FusionCode.sortData = array;
				return getFirSortList();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public HashMap<String, Vector<SortItem>> getData() {

		return data;
	}

	/**
	 * Depth-first flattening: for [{id:"1",sublist:[{id:"11"},{id:"12"}]},{id:"2"}] at index 0,
	 * the recursion first stores key "1" → [11,12] with parentId "1", then key "0" → [1,2] with
	 * the given parentId. Because existing levels are appended to, calling it twice without kill
	 * adds the items again.
	 */
	public void createTree(String parentId, JSONArray array, int index) {
		if (data == null) {
			data = new HashMap<String, Vector<SortItem>>();
		}
		int length = array.length();
		Vector<SortItem> lay = new Vector<SortItem>();
		for (int i = 0; i < length; i++) {
			try {
				JSONObject jsonobj = array.getJSONObject(i);
				SortItem item = new SortItem();
				item.parentId = parentId;
				if (jsonobj.has("id")) {
					item.id = jsonobj.getString("id");
				}
				if (jsonobj.has("name")) {
					item.name = jsonobj.getString("name");
				}
				if (jsonobj.has("icon")) {
					item.icon = jsonobj.getString("icon");
				}
				if (jsonobj.has("flag")) {
					item.flag = jsonobj.getString("flag");
				}
				lay.add(item);
				if (jsonobj.has("sublist")) {
					JSONArray next = jsonobj.getJSONArray("sublist");
					createTree(item.id, next, index + 1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Keys are the depth as a decimal string, so index 2 is stored under "2".
		Vector<SortItem> v = data.get("" + index);
		if (v != null) {
			v.addAll(lay);
		} else {
			data.put("" + index, lay);
		}

	}

	/**
	 * 是否是分类的最子类
	 * 
	 * @param index
	 * @param book_id
	 * @return
	 */
	public boolean isLeaf(String index, String book_id) {
		// index is the depth key; a category counts as a leaf only if its flag is exactly "0".
		Vector<SortItem> temp = data.get(index);
		if (temp != null && temp.size() > 0) {
			int len = temp.size();
			for (int i = 0; i < len; i++) {
				SortItem item = temp.get(i);
				if (item.id.equals(book_id) && item.flag.equals("0")) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * 是否是第一级分类
	 * 
	 * @param cat_id
	 * @return
	 */
	public boolean isSpecial(String cat_id){
		boolean special = false ;
		// Only depth "0" is searched, so a category id that appears only at deeper levels gives
		// false.
		Vector<SortItem> temp = getFirstList();
		int len = temp.size();
		for(int i = 0;i<len;i++){
			SortItem item = temp.get(i);
			if(item.id.equals(cat_id)){
				special = true ;
				break ;
			}
		}
		return special;
	} 
	/**
	 * 获取分类列表
	 * 
	 * @param id
	 * @param index
	 * @return
	 */
	public Vector<SortItem> getList(String id, String index) {
		Vector<SortItem> result = null;
		// Returns null when the depth is absent and an empty vector when it exists but holds no
		// children of id.
		Vector<SortItem> temp = data.get(index);
		if (temp != null) {
			result = new Vector<SortItem>();
			int len = temp.size();
			for (int i = 0; i < len; i++) {
				SortItem item = temp.get(i);
				if (item.parentId.equals(id)) {
					result.add(item);
				}
			}
		}
		return result;
	}

	/**
	 * 获取第一级列表
	 * 
	 * @return
	 */
	public Vector<SortItem> getFirstList() {
		Vector<SortItem> temp = data.get(0 + "");
		return temp;
	}

	/**
	 * 进入下一级分类，记录其ID
	 */
	public void forward(String id) {
		// ids works as a stack of opened categories: forward pushes and backward pops.
		ids.add(id);
	}

	public void backward() {
		// Removes the most recent id; the stack must not be empty, or the index becomes -1.
		ids.removeElementAt(ids.size() - 1);
	}

	public int getSize() {
		return ids.size();
	}

	public String getId() {
		// Current (deepest) category; Vector.lastElement throws NoSuchElementException when
		// nothing was pushed.
		return ids.lastElement();
	}

	public void clear() {
		ids.clear();
	}

	public void kill() {
		// Lets the next createTree start a new map instead of appending to the old levels.
		data = null;
		clear();
	}

	public void initProgressDialogCancel() {
		pd = null;
		// Unlike SortBookManager, no cancel listener is passed here.
		pd = new ProgressDialogUtil(LogicFace.currentActivity, "",
				LogicFace.currentActivity.getResources().getText(
						R.string.processing).toString(), true, false,
				null);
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
