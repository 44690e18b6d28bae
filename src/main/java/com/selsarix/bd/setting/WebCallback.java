/*
 * Receives the JSON status strings that DongleConfig builds.
 */
package com.selsarix.bd.setting;

public interface WebCallback{
	public void networkChanged(String msg);
}
