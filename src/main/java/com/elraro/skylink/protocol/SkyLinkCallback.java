package com.elraro.skylink.protocol;

/**
 * Told how a configuration session ended: 1 with the dongle's reply, 3 on timeout.
 */
public interface SkyLinkCallback {
	void ack(int id, String result);
}
