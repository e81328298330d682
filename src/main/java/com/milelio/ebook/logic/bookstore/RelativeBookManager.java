/*
 * Fetches books related to a given book and parses them into a RelativeBookItem that holds two
 * lists, recoms and others. getInfo sends a FetchRelativeRequest for the id to the registered
 * handler and shows no progress dialog. doInfo decodes the reply that is passed back.
 */
package com.milelio.ebook.logic.bookstore;

import android.os.Handler;

import com.milelio.ebook.logic.model.store.RelativeBookItem;
import com.milelio.ebook.logic.model.store.RelativeItem;
import com.milelio.ebook.service.json.book.FetchRelativeRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;

public class RelativeBookManager {

	private Handler handler = null;
	private static RelativeBookManager instance;
	
	private RelativeBookManager() {
		
	}
	
	public static RelativeBookManager getInstance() {
		if(instance == null){
			instance = new RelativeBookManager();
		}
		return instance;
	}
	
	public void registerHandler(Handler handler){
		this.handler = handler;
	}
	
	/**
	 * Returns null unless result is "1000" and "data" is present. Once the item is created, an
	 * exception partway through returns a partly filled item instead of null. Example: if "recom"
	 * parses but an "other" element is not an object, the item comes back with recoms complete and
	 * others partial. Both arrays copy book_id, name and cover per entry, each left unset when
	 * absent. Only add is called on recoms and others, so RelativeBookItem must create both lists.
	 */
	public RelativeBookItem doInfo(Object object){
		JSONObject json = (JSONObject) object;
		RelativeBookItem item = null;
		if(json.has("result")){
			try {
				if(json.getString("result").trim().equals("1000")){
					if(json.has("data")){
						String data = json.getString("data");
						data = DES.decryptDES(data, MyEncode.a1());
						JSONObject content = new JSONObject(data);
						if (content != null) {
							item = new RelativeBookItem();
							JSONArray array = null;
							if(content.has("recom")){
								array = content.getJSONArray("recom");
								int length = array.length();
								for(int i=0; i<length; i++){
									RelativeItem relItem = new RelativeItem();
									JSONObject jsonobj = array.getJSONObject(i);
									if(jsonobj.has("book_id")){
										relItem.book_id = jsonobj.getString("book_id");
									}
									if(jsonobj.has("name")){
										relItem.name = jsonobj.getString("name");
									}
									if(jsonobj.has("cover")){
										relItem.cover = jsonobj.getString("cover");
									}
									item.recoms.add(relItem);
								}
							}
							array = null;
							if(content.has("other")){
								array = content.getJSONArray("other");
								int length = array.length();
								for(int i=0; i<length; i++){
									RelativeItem relItem = new RelativeItem();
									JSONObject jsonobj = array.getJSONObject(i);
									if(jsonobj.has("book_id")){
										relItem.book_id = jsonobj.getString("book_id");
									}
									if(jsonobj.has("name")){
										relItem.name = jsonobj.getString("name");
									}
									if(jsonobj.has("cover")){
										relItem.cover = jsonobj.getString("cover");
									}
									item.others.add(relItem);
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return item;
	}
	
	public void getInfo(String id) {
		FetchRelativeRequest request = new FetchRelativeRequest();
		request.setHandler(handler);
		request.getJSONResponse(id);
	}

}
