/*
 * Reads the connected Wi-Fi network's SSID, key management and cipher from the saved network
 * configurations and passes them to SkyLink when a password is given. The constructor registers a
 * network-state receiver and does one refresh without a callback. Each later Wi-Fi CONNECTED event
 * refreshes again and reports the SSID and whether a password is needed to the
 * WifiChangedCallback. release() undoes the registration and stops any round in progress. resetNet
 * is a separate static HTTP request to a device by IP.
 */
package com.elraro.skylink.protocol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SkyLinkConfig implements ISkyLinkConfig{
	public static String TAG = "cody";
	private WifiManager wifiMgr = null;
	private Context mContext = null;
	private SkyLink mSkyLink = null;
	private String mSsid = null;
	/**
	 * Stays NONE until a saved configuration matches. SkyLink upper-cases these names and looks
	 * them up in its Auth and Encrypt enums.
	 */
	private String mAuth = Auth.NONE.toString();
	private String mEncrypt = Encrypt.NONE.toString();
	private boolean isNeedPasswd = true;
	private WifiChangedCallback wifiChangedCallback=null;
	private int mSpeed = 0;//单位Mb/s

	/**
	 * Reacts only when the new state is CONNECTED and the network type is Wi-Fi. It refreshes the
	 * cached data and also notifies the callback.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))//网络变化时范
			{
				NetworkInfo networkInfo = intent.getParcelableExtra (WifiManager.EXTRA_NETWORK_INFO);
				if(networkInfo.getState() == NetworkInfo.State.CONNECTED)
				{
					Log.i(TAG, "mReceiver onReceive ...... "+networkInfo.toString());
					if(networkInfo.getType()==ConnectivityManager.TYPE_WIFI){
						updateConnectedInfo(true);
					}
				}
			}
		}
	};

	/**
	 * Both callbacks are required and a NullPointerException is thrown otherwise. On API 17 only,
	 * the multicast group interval is set to 20 and the packet interval to 10.
	 */
	public SkyLinkConfig(Context context, SkyLinkCallback ackCallback, WifiChangedCallback wifiChangedCallback) {
		this.mContext = context;
		if(ackCallback==null || wifiChangedCallback==null){
			throw new NullPointerException();
		}
		mSkyLink=new SkyLink(ackCallback);
		if(Build.VERSION.SDK_INT==Build.VERSION_CODES.JELLY_BEAN_MR1) {
			this.setMultiGroupInterval(20);
			this.setMultiPacketInterval(10);
		}
		setWifiChangedCallback(wifiChangedCallback);
		wifiMgr=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mContext.registerReceiver(mReceiver, filter);
		updateConnectedInfo(false);
	}

	/**
	 * The receiver is registered once in the constructor. A second release() makes
	 * unregisterReceiver throw IllegalArgumentException.
	 */
	@Override
	public void release() {
		this.mContext.unregisterReceiver(mReceiver);
		stopWifiCfg();
	}

	/**
	 * Uses the SSID, auth, encrypt and speed left by the latest updateConnectedInfo.
	 */
	private void setWifiPasswd(String pwd)throws Exception{
		mSkyLink.setLinkSpeed(mSpeed);
		mSkyLink.setWifi(mSsid, pwd, mAuth, mEncrypt);
	}

	@Override
	public void setWifiPasswd(String pwd,String pinCode)throws Exception{
		Log.i("cody","setWifiPasswd    ");
		// A new set-up ends the one before, so its timers and sockets are not left running.
		stopWifiCfg();
		if(!TextUtils.isEmpty(pinCode)) {
			mSkyLink.setPinCode(pinCode);
		}
		setWifiPasswd(pwd);
	}

	@Override
	public int getNetworkType() {
		ConnectivityManager connMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		if(info == null)
			return -1;
		else
			return info.getType();
	}

	public boolean IsWifiOpen() {
		if(getNetworkType() == ConnectivityManager.TYPE_WIFI){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * If no saved configuration matches the SSID and network id, mAuth, mEncrypt and isNeedPasswd
	 * keep their earlier values. Only mSsid and mSpeed are always updated.
	 */
	private void updateConnectedInfo(boolean isCallback){
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		String ssid = wifiInfo==null ? "" : wifiInfo.getSSID();
		BitSet authSet = null;
		BitSet encryptSet = null;
		mSpeed = wifiInfo==null ? 0 : wifiInfo.getLinkSpeed();
		List<WifiConfiguration> configs = wifiMgr.getConfiguredNetworks();
		if(configs!=null) {
			Iterator<WifiConfiguration> itr = configs.iterator();
			WifiConfiguration curConfig = null;
			while (itr.hasNext()) {
				WifiConfiguration config = itr.next();
				// Both SSIDs are still in their quoted form here, since the quotes are removed
				// only after the loop.
				if (config.SSID.equals(ssid) && config.networkId == wifiInfo.getNetworkId()) {
					encryptSet = config.allowedPairwiseCiphers;
					authSet = config.allowedKeyManagement;
					curConfig = config;
					break;
				}
			}
			if (null != curConfig) {
				mAuth = "NONE";
				mEncrypt = "NONE";
				// Takes the lowest set bit as the name. For example, bit 1 of allowedKeyManagement
				// gives "WPA_PSK", and bit 2 of allowedPairwiseCiphers gives "CCMP" further down.
				for (int i = 0; i < authSet.length(); i++) {
					if (authSet.get(i)) {
						mAuth = WifiConfiguration.KeyMgmt.strings[i];
						break;
					}
				}
				// With no key management, a SHARED auth algorithm is reported as WEP. Otherwise the
				// network is open and needs no password.
				if ("NONE".equals(mAuth)) {
					if (curConfig.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED)) {
						mAuth = "WEP";
						setNeedPasswd(true);
					} else {
						setNeedPasswd(false);
					}
				}else{
					setNeedPasswd(true);
				}
				for (int i = 0; i < encryptSet.length(); i++) {
					if (encryptSet.get(i)) {
						mEncrypt = WifiConfiguration.PairwiseCipher.strings[i];
						break;
					}
				}
				Log.i("cody", "speed = " + mSpeed + ";auth = " + mAuth + ";encrypt = " + mEncrypt);
				Log.i("cody", curConfig.toString());
			}
		}
		// Removes the surrounding quotes. For example, "\"Home\"" becomes Home.
		if(!TextUtils.isEmpty(ssid) && ssid.startsWith("\"") && ssid.endsWith("\"")){
			ssid = ssid.substring(1,ssid.length()-1);
		}
		this.mSsid = ssid;

		if(isCallback){
			// The callback gets the keys ssid and isNeedPasswd, with the flag as the text "true"
			// or "false".
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("ssid", mSsid);
			map.put("isNeedPasswd", String.valueOf(this.isNeedPasswd));
			wifiChangedCallback.wifiChanged(map);
		}
	}



	public void setMultiPacketInterval(int time){
		mSkyLink.setMultiPacketInterval(time);
	}
	public int getMultiPacketInterval(){
		return mSkyLink.getMultiPacketInterval();
	}
	public void setMultiGroupInterval(int time){
		mSkyLink.setMultiGroupInterval(time);
	}

	public int getMultiGroupInterval(){
		return mSkyLink.getMultiGroupInterval();
	}

	public void setBroadcastGroupInterval(int time){
		mSkyLink.setBroadcastGroupInterval(time);
	}
	public int getBroadcastGroupInterval(){
		return mSkyLink.getBroadcastGroupInterval();
	}

	public void setBroadcastPacketInterval(int time){
		mSkyLink.setBroadcastPacketInterval(time);
	}

	public int getBroadcastPacketInterval(){
		return mSkyLink.getBroadcastPacketInterval();
	}

	@Override
	public void stopWifiCfg() {
		if(null!=mSkyLink){
			mSkyLink.stop();
		}
	}

	@Override
	public boolean isNeedPasswd() {
		return this.isNeedPasswd;
	}

	private void setNeedPasswd(boolean isNeedPasswd) {
		this.isNeedPasswd = isNeedPasswd;
	}

	public void setWifiChangedCallback(WifiChangedCallback wifiChangedCallback) {
		this.wifiChangedCallback = wifiChangedCallback;
	}

	/**
	 * Returns an empty string when the active network is not Wi-Fi. When the cached SSID is empty,
	 * it refreshes once before returning.
	 */
	@Override
	public String getSsid() {
		String ssid = "";
		if(IsWifiOpen() == false){
			ssid = "";
		}else{
			if(TextUtils.isEmpty(mSsid)){
				updateConnectedInfo(false);
			}
			ssid = mSsid;
		}
		return ssid;
	}

	/**
	 * Does blocking network I/O on the calling thread. It returns true only for HTTP 200, and any
	 * exception is printed and gives false. The connection is closed in finally in both cases.
	 */
	public static boolean resetNet(String ip){
		String url = "http://"+ip+"/cgi-bin/weixin.cgi?callback=hello&type=wifireset";
		HttpURLConnection connection = null;
		boolean isSuccess = false;
		try{
			try {
				URL u = new URL(url);
				connection = (HttpURLConnection) u.openConnection();
				if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
					isSuccess = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}finally{
			if(connection!=null)
				connection.disconnect();
		}
		return isSuccess;
	}
}
