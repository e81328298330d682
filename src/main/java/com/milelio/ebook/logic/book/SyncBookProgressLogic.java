/*
 * Syncs the reading position with the server. doSyncBookProgress asks for the stored position, and
 * doMark sends the first non-blank line of the current page; both pass a Handler to the request,
 * which receives the reply. parseSysData turns the server reply, whose data is DES-encrypted, into
 * a SyncBookProgress. needJump then decides whether that position differs enough from the local
 * one to move the reader. A progress dialog can be shown while a request runs; cancelling it
 * notifies HttpObservable and closes the current activity.
 */
package com.milelio.ebook.logic.book;

import android.content.DialogInterface;
import android.os.Handler;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.bookstore.JsonManager;
import com.milelio.ebook.logic.model.PageFactoryNode;
import com.milelio.ebook.logic.model.SyncBookProgress;
import com.milelio.ebook.service.http.HttpObservable;
import com.milelio.ebook.service.json.book.SyncBookProgressDownRequest;
import com.milelio.ebook.service.json.book.SyncBookProgressUpRequest;
import com.milelio.ebook.util.DES;
import org.json.JSONException;
import org.json.JSONObject;
import com.milelio.ebook.util.MyEncode;
import com.milelio.ebook.util.ProgressDialogUtil;

import java.util.Vector;

/**
 * 同步阅读进度
 */
public class SyncBookProgressLogic extends JsonManager{
	private static SyncBookProgressLogic instance=null;
	private SyncBookProgressLogic(){
	}
    public static SyncBookProgressLogic getInstance() {
        if(instance==null){
        	instance=new SyncBookProgressLogic();
        }
        return instance;
    }
	public void doSyncBookProgress(String userid,String bookid,Handler handler){
		SyncBookProgressDownRequest download=new SyncBookProgressDownRequest();
		download.setHandler(handler);
		// Both ids must be decimal integer strings; Integer.parseInt throws NumberFormatException
		// otherwise.
		download.getJSONResponse(Integer.parseInt(userid), Integer.parseInt(bookid));
	}
	public void doMark(String userid,String bookid,Vector<PageFactoryNode> lines,Handler handler){
    	// The upload carries the position of the first line with visible text, taken from
    	// getFirstNode.
    	PageFactoryNode tempNode=getFirstNode(lines);
    	SyncBookProgressUpRequest upreq=new SyncBookProgressUpRequest();
    	upreq.setHandler(handler);
		upreq.getJSONResponse(Integer.parseInt(userid), Integer.parseInt(bookid), tempNode);
	}
	public PageFactoryNode getFirstNode(Vector<PageFactoryNode> lines){
    	PageFactoryNode tempNode=null;
    	for(int i=0;i<lines.size();i++){
    		tempNode=lines.get(i);
    		// The line is trimmed, then ideographic spaces (U+3000) and ASCII spaces are removed
    		// before the emptiness test.
    		String content=tempNode.content.trim();
    		content=content.replaceAll("\u3000", "");
    		content=content.replaceAll(" ", "");
    		if(!"".equals(content))break;
    	}
    	// If every line is blank this is the last node, and for an empty vector it is null.
    	return tempNode;
    }
	public boolean needJump(PageFactoryNode node1,SyncBookProgress node2){
		// Both positions are turned into "chapter:paragraph:offset" strings, so they can be
		// compared in full and then without the offset.
		String local=node1.htmlName+":"+node1.tagPCount+":"+node1.pSize;
		String server=node2.chapterId+":"+node2.startP+":"+node2.startPos;
		if(server.equals(local))return false;
		//在同一章中，如果两者间的进度不小于50才跳转
		if(server.substring(0,server.lastIndexOf(":")).equals(local.substring(0,local.lastIndexOf(":")))){
			// The chapter and paragraph match here. For example, local "3:12:100" and server
			// "3:12:130" differ by 30, so there is no jump, while a server offset of 160 differs
			// by 60 and does jump.
			if(Math.abs(node1.pSize-node2.startPos)<50)
				return false;
		}
		return true;
	}
	/**
	 * 进度提示条
	 */
	private ProgressDialogUtil pd;
	/**
	 * 点击返回键终止刷新
	 */
	DialogInterface.OnCancelListener cancle_listener = new DialogInterface.OnCancelListener(){
		public void onCancel(DialogInterface dialog){
			// Cancelling also finishes the current activity, not only the pending request.
			HttpObservable.getInstance().noyifyHttp(3);
			LogicFace.currentActivity.finish();
		}
	};
	/**
	 * 初始化检索进度条
	 */
	public void initProgressDialogCancel(){
		// A new dialog replaces any earlier one; showProgress and closeProgressDialog do nothing
		// until this has been called.
		pd=null;
		pd=new ProgressDialogUtil(LogicFace.currentActivity, "", LogicFace.currentActivity.getResources().getText(R.string.processing).toString(), true, false, cancle_listener);
	}
	/**
	 * 销毁检索进度框
	 */
	public void closeProgressDialog(){
		if(pd!=null)pd.closeProgress();
	}
	/**
	 * 显示进度条
	 */
	public void showProgress(){
		if(pd!=null)pd.showProgress();
	}
	/**
	 * 解析服务器返回值
	 */
	public SyncBookProgress parseSysData(Object object){
		// The cast is outside the try, so a reply that is not a JSONObject throws
		// ClassCastException to the caller.
		JSONObject obj=(JSONObject)object;
		SyncBookProgress node=null;
		try {
			// checkStatus comes from JsonManager. Without a passing result, or without a data
			// field, the method returns null.
			if(obj.has("result")&&checkStatus(obj.getString("result"))){
				int chapterId=-1;
				int startP=-1;
				int startPos=-1;
				if(obj.has("data")){
					String response=obj.getString("data");
					// The data string is decrypted with the key from MyEncode.a1() and then parsed
					// as JSON.
					String decodeResponse=DES.decryptDES(response, MyEncode.a1());
					JSONObject data=new JSONObject(decodeResponse);
					if(data.has("chapter_id")){
						chapterId=data.getInt("chapter_id");
					}
					if(data.has("start_p")){
						startP=data.getInt("start_p");
					}
					if(data.has("start_pos")){
						startPos=data.getInt("start_pos");
						// A missing field stays at -1, but a negative start_pos is raised to 0.
						if(startPos<0)
							startPos=0;
					}
					node=new SyncBookProgress(chapterId,startP,startPos);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any parse or decrypt exception is printed and gives null, so callers must check for null
		// before needJump.
		return node;
	}
}
