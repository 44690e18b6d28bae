/*
 * Methods a WebView page may call on the settings bridge. Here release carries no
 * @JavascriptInterface, so each implementation decides whether to expose it.
 */
package com.selsarix.bd.setting;

import android.webkit.JavascriptInterface;

public interface JsInterface {

	@JavascriptInterface
	public abstract String getMac();

	@JavascriptInterface
	public abstract void stopWifiCfg();

	@JavascriptInterface
	public abstract String getConnectedSSID();

	@JavascriptInterface
	public abstract void setDeviceWifi(String ssid, String passwd);

	@JavascriptInterface
	public abstract void openWifiSetting();

	public abstract void release();

}
