/*
 * Application subclass that publishes itself as a process-wide singleton, sets up the Umeng share
 * SDK, and on Lollipop or later schedules and starts MyJobService. It also posts two kinds of
 * notification. The text-only one always reuses one id, so it replaces itself. The tap-to-open
 * ones launch H5Activity and each take a new id from the pushId counter.
 */
package com.pelvotra.supergoal;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melvirex.MyJobService;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

public class App extends Application {
	
	// 单例模式
	static App mInstance = null;
	public static App getInstance() {return mInstance;}
	private String deviceToken = "";
	int pushId ;
	
	{
		// The instance initializer runs during construction, before onCreate, so both share
		// platforms are registered before UMShareAPI.get runs.
		PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		PlatformConfig.setTwitter("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		pushId = 2;
	}
	
	public App() {
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Published after super.onCreate, so anything that reads getInstance from this point on
		// sees a fully initialized Application.
		mInstance = this;
		
		Config.DEBUG = true;
		Config.shareType = "u3d";
		UMShareAPI.get(this);
		
		// Any exception from scheduling or starting the service is printed and swallowed, so app
		// startup still completes.
		try {
			Log.e("GoalOnService", "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT );
			// Below API 21 no background service is scheduled or started at all.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				MyJobService.scheduleService(getApplicationContext());
				startService(new Intent(getApplicationContext(), MyJobService.class));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public String GetDeviceToken(){
		return deviceToken;
	}

	public void showNotify() {
	}
	public void showNotifyOnlyText() {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

		// 基本设置
		mBuilder
				.setSmallIcon(R.drawable.app_icon).setContentTitle("我是只有文字效果的通知")
				.setContentText("我没有铃声、震动、呼吸灯,但我就是一个通知");

		NotificationManager notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		// The fixed id 1 makes each call replace the previous text-only notification instead of
		// stacking another one.
		notificationManager.notify(1, mBuilder.build());
	}
	public void sendFlagAutoCancelNotification(String strTitle, String strContent) {
		// The large icon bitmap is decoded again from resources on every call.
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
		
		Intent notifyIntent = new Intent(this, H5Activity.class);
		// With request code 0 and FLAG_UPDATE_CURRENT, every notification from this method shares
		// one PendingIntent that opens H5Activity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.app_icon) // the status icon
				.setLargeIcon(largeIcon).setContentTitle(strTitle) // the label of the entry
				.setContentText(strContent) // the contents of the entry
				.setContentIntent(contentIntent); // the intent to send when the entry is clicked

		Notification messageNotification = builder.build();
		// Notification.FLAG_AUTO_CANCEL:点击消息后自动清除通知
		messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		NotificationManager notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		// A new id per call keeps earlier notifications visible. Ids count up from 2, past the
		// text-only notification's id 1, and reset only when the process restarts.
		notificationManager.notify(pushId++, messageNotification);
	}
}
