package com.elraro.skylink.protocol;

/**
 * Sends the configuration to a multicast group.
 */
class SkyLinkGroupPackageSender extends AbsSkyLinkPackageSender {
	/** The group the datagrams go to: a setting, which tests and runs here point at 127.0.0.1. */
	static String GroupIP="239.1.76.175";
	static final int GroupPort=62224;

	@Override
	String getHost() {
		return GroupIP;
	}
	@Override
	int getPort() {
		return GroupPort;
	}
}
