/*
 * Bridges a WebView page to SkyLinkConfig. JavaScript-callable methods forward Wi-Fi setup
 * commands. SkyLink's ack and the phone's Wi-Fi change callbacks return as JSON strings with a
 * "status" key ("success", "error" or "wifi") passed to WebCallback.networkChanged. The
 * constructor registers this object as both SkyLink callbacks, and release frees that config.
 */
package com.selsarix.bd.setting;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.elraro.skylink.protocol.SkyLinkCallback;
import com.elraro.skylink.protocol.SkyLinkConfig;
import com.elraro.skylink.protocol.WifiChangedCallback;

import java.util.HashMap;

/**
 * 用于将H5的配置指令转换给SkyLink的配置类
 */
public class DongleConfig implements SkyLinkCallback , WifiChangedCallback{

	public static String TAG = "cody";
	
	private Context mContext = null;
	private SkyLinkConfig mConfig = null;
	
	/**
	 * Null-checked only in setDeviceWifi; ack and wifiChanged call it directly.
	 */
	private WebCallback webCallback = null;
	
	public DongleConfig(Context ctx,WebCallback callback){
		this.mContext = ctx;
		this.webCallback = callback;
		
		mConfig = new SkyLinkConfig(mContext, this , this);
		
	}
	
	public void release(){
		mConfig.release();
	}
	
	@JavascriptInterface
	public void setDeviceWifi(String passwd,String pin){
		Log.i(TAG, "setDeviceWifi");
		try {
			mConfig.setWifiPasswd(passwd, pin);
		} catch (Exception e) {
			if (webCallback != null) {
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("status", "error");
				
				webCallback.networkChanged(new Gson().toJson(hashMap));
			}
		}
	}
	
	@JavascriptInterface
	public void openWifiSetting(){
		mContext.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

	/**
	 * 当前网络连接的类型，有线，无线等
	 */
	public int getNetworkType(){
		return mConfig.getNetworkType();
	}
	
	public boolean IsWifiOpen(){
		return getNetworkType() == ConnectivityManager.TYPE_WIFI;
	}
	
	@JavascriptInterface
	public String getConnectedSSID(){
		return mConfig.getSsid();
	}
	
	@JavascriptInterface
	public String getConnectedInfo(){
		String ssid = getConnectedSSID();
		boolean isNeedPasswd = mConfig.isNeedPasswd();
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("ssid", ssid);
		if(isNeedPasswd){
			hashMap.put("isNeedPasswd", String.valueOf(true));
		}
		return new Gson().toJson(hashMap);
	}
	
	@JavascriptInterface
	public void stopWifiCfg(){
		mConfig.stopWifiCfg();
	}
	
	/**
	 * 回调，通知WebView
	 */
	@Override
	public void ack(int id, String result) {
		Log.i(TAG, "ack : " + result);
		Gson gson = new Gson();
		HashMap<String,Object> hashMap = null;
		if (id == 1){
			hashMap = gson.fromJson(result, HashMap.class);
			hashMap.put("status", "success");
		}else{
			hashMap = new HashMap<String, Object>();
			hashMap.put("status", "error");
		}
		
		webCallback.networkChanged(gson.toJson(hashMap));
	}
	
	/**
	 * 手机的WIFI状态发生变化
	 */
	@Override
	public void wifiChanged(HashMap<String, String> map) {
		map.put("status", "wifi");
		Gson gson = new Gson();
		webCallback.networkChanged(gson.toJson(map));
	}
}
