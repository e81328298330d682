// Stand-in for the push connection: its protocol is not in this project, so the service connects to nothing.
package com.milelio.ebook.service.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 推送服务。启动后常驻后台；设备标识由 User/regNotification 向服务器登记，
 * 推送服务器的连接协议不在本工程中，此服务不建立连接。
 * 
 */
public class PushService extends Service {

	/**
	 * 启动推送服务，已在运行时不重复创建
	 */
	public static void actionStart(Context ctx) {
		ctx.startService(new Intent(ctx, PushService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 被系统回收后重新启动
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
