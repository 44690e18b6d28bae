package com.elraro.skylink.protocol;

/**
 * Key management of the Wi-Fi network, sent in the high nibble: WifiConfiguration.KeyMgmt's
 * names in its order, then WEP.
 */
enum Auth {
	NONE, WPA_PSK, WPA_EAP, IEEE8021X, WPA2_PSK, OSEN, FT_PSK, FT_EAP, SAE, OWE, SUITE_B_192,
	WPA_PSK_SHA256, WPA_EAP_SHA256, WAPI_PSK, WAPI_CERT, WEP
}
