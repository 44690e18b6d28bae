/*
 * Gives a WebView page device and app helpers backed by AppActivity. They return the MAC address,
 * the app version as JSON and string preferences from the "app" file. They also show toasts and
 * open URLs, the dialer or the QR scanner. The mDevice accessors are plain Java, not exposed to
 * JavaScript.
 */
package com.selsarix.bd.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.selsarix.bd.app.AppActivity;
import com.selsarix.bd.app.CaptureActivity;
import com.google.gson.Gson;

import java.util.HashMap;

public class Utils {

	private AppActivity ctx = null;
	
	private String mDevice = null;
	
	public Utils(AppActivity ctx){
		this.ctx = ctx;
	}
	
	/**
	 * 获取手机的mac
	 */
	@JavascriptInterface
	public String getMac(){
		WifiManager wifi = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String mac = info == null ? "" : info.getMacAddress().replaceAll(":", "");
		Log.i("cody", mac);
		return mac;
	}
	
	@JavascriptInterface
	public void startQrActivity(){
		Intent intent = new Intent(ctx,CaptureActivity.class);
		ctx.startActivityForResult(intent, AppActivity.ACTIVITY_QRCODE);
	}
	
	@JavascriptInterface
	public String getVersion(){
		PackageManager pkgManager = ctx.getPackageManager();
		HashMap<String,String> map = new HashMap<String, String>();
		try {
			PackageInfo info = pkgManager.getPackageInfo(ctx.getPackageName(), 0);
			map.put("versionCode", info.versionCode + "");
			map.put("versionName", info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return new Gson().toJson(map);
	}
	
	//toast提示
	@JavascriptInterface
	public void MakeToast(String msg){
		Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
	}
	
	public String getDevice() {
		return mDevice;
	}

	public void setDevice(String mDevice) {
		this.mDevice = mDevice;
	}
	
	@JavascriptInterface
	public String getPreference(String key){
		SharedPreferences preferences = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
		return preferences.getString(key, "");
	}

	@JavascriptInterface
	public void setPreference(String key,String value){
		SharedPreferences preferences = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	@JavascriptInterface
	public void browserUrl(String url){
		Intent intent= new Intent();
        intent.setAction("android.intent.action.VIEW");    
        Uri content_url = Uri.parse(url);   
        intent.setData(content_url);  
        ctx.startActivity(intent);
	}
	
	@JavascriptInterface
	public void call(String no){
		Intent telIntent = new Intent("android.intent.action.DIAL");
		String url = "tel:" + no;
		Uri data = Uri.parse(url);
		telIntent.setData(data);
		ctx.startActivity(telIntent);
	}
}
