/*
 * Holds a two-slot advertisement, left and right, each with id, text, link and type strings plus a
 * bitmap. Each slot's Handler takes a message with what 301 and a Bitmap obj. It rounds the
 * bitmap's corners with radius 10 times LogicFace.density, stores the result, then sends an empty
 * 301 message to updateHandler if one is set.
 */
package com.milelio.ebook.logic.model.store;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.util.Util;

public class AdItem {

	public Bitmap left_pic;
	public Bitmap right_pic;

	public String id_left;
	public String sf_left = "";
	public String bf_left = "";
	public String link_left = "";
	public String type_left = "";

	public String id_right;
	public String sf_right = "";
	public String bf_right = "";
	public String link_right = "";
	public String type_right = "";

	public Handler updateHandler;
	
	/**
	 * A Handler made with no arguments binds to the Looper of the thread that creates the AdItem,
	 * so that thread needs a Looper, and picture handling runs on it.
	 */
	public Handler left_picHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 301:
				// A null obj is ignored: the old picture stays and no update is sent.
				if (msg.obj != null) {
					left_pic = Util.toRoundCorner((Bitmap) msg.obj,
							10.0F * LogicFace.density);
					if(updateHandler != null)
						updateHandler.sendMessage(updateHandler.obtainMessage(301, null));
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	public Handler right_picHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 301:
				if (msg.obj != null) {
					right_pic = Util.toRoundCorner((Bitmap) msg.obj,
							10.0F * LogicFace.density);
					if(updateHandler != null)
						updateHandler.sendMessage(updateHandler.obtainMessage(301, null));
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
