package com.elraro.skylink.protocol;

import java.util.HashMap;

/**
 * Told the phone's new Wi-Fi network: "ssid" and "isNeedPasswd".
 */
public interface WifiChangedCallback {
	void wifiChanged(HashMap<String, String> map);
}
