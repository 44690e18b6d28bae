package com.elraro.skylink.protocol;

/**
 * Pairwise cipher of the Wi-Fi network, sent in the low nibble: WifiConfiguration.PairwiseCipher's
 * names in its order.
 */
enum Encrypt {
	NONE, TKIP, CCMP, GCMP_256, SMS4, GCMP_128
}
