/*
 * Sets up state shared across the whole process. On creation it stores itself in a static field,
 * then fills static fields with the app version, the channel from meta-data, the maker and model,
 * the display metrics, the package name and a UUID built from telephony IDs and the Android ID.
 * After that it creates the file manager, sets the temporary folder and starts Flurry analytics.
 * The static helpers reach system services through instance, so they depend on onCreate having
 * run. It also keeps a list of activities registered through addActivity, which finishAll closes
 * together.
 */
package com.bralalin.timecamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.flurry.android.FlurryAgent;
import com.bralalin.util.file.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class MyApplication extends Application {
	/** 屏幕宽度 */
	public static int screenWidth = 0;
	/** 屏幕高度 */
	public static int screenHeight = 0;
	/** 屏幕密度比例因子，针对于像素 */
	public static float screenDensity = 0;
	/** 屏幕字体比例因子 */
	public static float scaledScreenDensity = 0;
	/** application上下文 */
	public static MyApplication instance = null;
	/** app版本号 */
	public static String appVersion;
	/** app的渠道号，从AndroidManifest.xml的meta-data中读取 */
	public static String channel;
	/** app运行的平台，格式：厂商:型号 */
	public static String platform;
	/**
	 * This is set only in loadRuntimeParams, so getUUID returns null until onCreate has run.
	 */
	private static String uuid;

	public static String packageName;
	FileManager fileManager;
	/**
	 * This stays null until onCreate sets it to the TimeCam folder on external storage.
	 */
	public static File TMP_DIR = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// instance is assigned before anything else, so getAppContext and the static helpers work
		// from this point on.
		instance = this;
		loadRuntimeParams();
		fileManager = new FileManager();
		TMP_DIR = new File(Environment.getExternalStorageDirectory(), "TimeCam");
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
		
	}

	/**
	 * 获取app生命周期内的上下文
	 * 
	 * @return application
	 */
	public static Context getAppContext() {
		return instance;
	}

	public static String getUUID() {
		return uuid;
	}

	/**
	 * 加载app运行时的相关参数，屏幕宽度，高度，密度比例尺，app版本号等
	 */
	private void loadRuntimeParams() {
		PackageInfo packageInfo = null;
		ApplicationInfo applicationInfo = null;
		try {
			// Both lookups share one try block. If the first one throws, the second never runs,
			// both stay null, and appVersion and channel keep their previous values.
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
			applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo != null) {
			appVersion = packageInfo.versionName;
		}

		if (applicationInfo != null) {
			channel = applicationInfo.metaData.getString("UMENG_CHANNEL");
		}

		platform = Build.MANUFACTURER + ":" + Build.MODEL;

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		screenDensity = dm.density;
		scaledScreenDensity = dm.scaledDensity;

		packageName = getPackageName();
		TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

		// Prefixing with "" turns a null result into the text "null", so hashCode below is never
		// called on null.
		String tmDevice = "" + tm.getDeviceId();
		String tmSerial = "" + tm.getSimSerialNumber();
		String androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		// The high half of the UUID is the hash of the Android ID. The low half is the device-id
		// hash shifted into the upper 32 bits and ORed with the SIM serial hash, masked to its 32
		// bits so that a negative hash does not sign-extend over the device-id hash.
		UUID deviceUuid = new UUID((long) androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
		uuid = deviceUuid.toString();
	}

	/** MAC地址 */
	public static String getMacAddress() {
		// This reads the connection info through instance, so it is only usable after onCreate.
		WifiManager wifi = (WifiManager) instance.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
	
	/**
	 * Activities are kept in the order they were registered. Adding an activity twice makes
	 * finishAll finish it twice, and removeActivity drops only one copy.
	 */
	ArrayList<Activity> activities = new ArrayList<Activity>();
	public void addActivity(Activity activity){
		activities.add(activity);
	}
	public void removeActivity(Activity activity){
		activities.remove(activity);
	}
	public void finishAll(){
		for(Activity act : activities){
			act.finish();
		}
		// The list is cleared after every activity has been finished, so a second call does
		// nothing.
		activities.clear();
	}
	
	@SuppressLint("NewApi")
	public static void copyText(String text) {
		try {
			// From Honeycomb on, the content ClipboardManager receives a ClipData labelled
			// "label". Earlier versions set the text on the older text clipboard. Any exception is
			// printed and the copy is skipped.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				android.content.ClipboardManager board = (android.content.ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("label", text);
				board.setPrimaryClip(clip);
			} else {
				android.text.ClipboardManager board = (android.text.ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);
				board.setText(text);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
