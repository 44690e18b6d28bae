package com.elraro.skylink.protocol;

/**
 * Sends the configuration by UDP broadcast.
 */
class SkyLinkBroadcastPackageSender extends AbsSkyLinkPackageSender {
	/** The address the datagrams go to: a setting, which tests and runs here point at 127.0.0.1. */
	static String BroadcastIP="255.255.255.255";
	static final int BroadcastPort=62225;

	@Override
	String getHost() {
		return BroadcastIP;
	}
	@Override
	int getPort() {
		return BroadcastPort;
	}
}
