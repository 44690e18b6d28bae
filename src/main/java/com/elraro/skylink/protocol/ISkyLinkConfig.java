/*
 * Declares a configuration session's calls for implementations to provide; only setWifiPasswd may
 * throw.
 */
package com.elraro.skylink.protocol;

public interface ISkyLinkConfig {
	void setWifiPasswd(String pwd, String pinCode) throws Exception;
	void stopWifiCfg();
	int getNetworkType();
	String getSsid();
	boolean isNeedPasswd();
	void release();
}
