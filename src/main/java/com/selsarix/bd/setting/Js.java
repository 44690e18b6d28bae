/*
 * Implements JsInterface by passing each call to a DongleConfig or Utils, and the two setters can
 * swap those delegates later. getConnectedSSID returns the full JSON from getConnectedInfo, not a
 * bare SSID.
 */
package com.selsarix.bd.setting;

import android.webkit.JavascriptInterface;

public class Js implements JsInterface{

	private DongleConfig mConfig = null;
	private Utils mUtils = null;
	
	public Js(DongleConfig dongleConfig,Utils util){
		this.mConfig = dongleConfig;
		mUtils = util;
	}
	
	@Override
	@JavascriptInterface
	public String getMac() {
		return mUtils.getMac();
	}

	@Override
	@JavascriptInterface
	public void stopWifiCfg() {
		mConfig.stopWifiCfg();
	}

	@Override
	@JavascriptInterface
	public String getConnectedSSID() {
		return mConfig.getConnectedInfo();
	}

	@Override
	@JavascriptInterface
	public void setDeviceWifi(String ssid, String passwd) {
		mConfig.setDeviceWifi(ssid, passwd);
	}
	
	@Override
	@JavascriptInterface
	public void openWifiSetting() {
		mConfig.openWifiSetting();
	}
	
	@JavascriptInterface
	public void setmConfig(DongleConfig mConfig) {
		this.mConfig = mConfig;
	}

	@JavascriptInterface
	public void setmUtils(Utils mUtils) {
		this.mUtils = mUtils;
	}
	
	@Override
	@JavascriptInterface
	public void release() {
		mConfig.release();
	}
}
