/*
 * Serializable record for one book in a list. The Bitmap and the Handlers are transient, so they
 * are left out when the object is serialized. picHandler takes a cover bitmap sent with code 301,
 * stores it in pic, and tells updateHandler to refresh.
 */
package com.milelio.ebook.logic.model;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;

public class BookListItemInfoNode implements Serializable {
	
	private static final long serialVersionUID = 5535023524447620120L;

	public String bid;

	public String bookname;

    public String litpic;

    public String description;

    public String catid;

    public String price;

    public String download;
    
	public String publish_name;

	public int total;
	
	public String author;

	public transient Bitmap pic;
	
	public transient Handler updateHandler;//用于需要知道创建本类对象的更新的handler
    
    //用于获取封面
	public transient Handler picHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 301:// 获得封面
				if (msg.obj != null) {
					
					// The old cover is recycled before it is replaced, which frees its pixel
					// memory. A message whose obj is null leaves pic unchanged.
					if(pic != null && !pic.isRecycled()){
						pic.recycle();
						pic = null;
					}
					pic = (Bitmap) msg.obj;//修改后的图片
					
					if(updateHandler != null){
						updateHandler.sendMessage(updateHandler.obtainMessage(301, null));//发送消息通知更新
					}
				}
				break;
				
			default:
				break;
			}
			super.handleMessage(msg);
	};
	};
}
