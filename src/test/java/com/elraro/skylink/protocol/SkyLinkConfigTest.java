package com.elraro.skylink.protocol;

import static com.selsarix.bd.app.AppRun.bridge;
import static com.selsarix.bd.app.AppRun.callback;
import static com.selsarix.bd.app.AppRun.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.selsarix.bd.app.AppActivity;
import com.selsarix.bd.setting.DongleConfig;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramSocket;
import java.util.Map;

import device.Dongle;

@RunWith( RobolectricTestRunner.class )
public class SkyLinkConfigTest {
	/**
	 * One connected Wi-Fi NetworkInfo serves both as the active network and as the extra of each
	 * network-change broadcast.
	 */
	private final NetworkInfo wifi = ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED );

	@Before
	public void onWifiHere() {
		// The hosts are static and read before each round, so setting them before any session
		// sends every datagram to the loopback Dongle.
		SkyLinkGroupPackageSender.GroupIP = "127.0.0.1";
		SkyLinkBroadcastPackageSender.BroadcastIP = "127.0.0.1";
		SkyLink.CallbackGroupIP = "127.0.0.1";
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf( (ConnectivityManager) ctx.getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( wifi );
		WifiConfiguration home = new WifiConfiguration();
		home.allowedKeyManagement.set( WifiConfiguration.KeyMgmt.WPA_PSK );
		home.allowedPairwiseCiphers.set( WifiConfiguration.PairwiseCipher.CCMP );
		connect( "home", home );
	}

	private static void connect( String ssid, WifiConfiguration config ) {
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService( Context.WIFI_SERVICE );
		// WifiConfiguration keeps the SSID in double quotes, while the shadow WifiInfo gets the
		// bare name; the id from addNetwork ties the connection to this configuration.
		config.SSID = "\"" + ssid + "\"";
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf( info ).setSSID( ssid );
		shadowOf( info ).setNetworkId( wm.addNetwork( config ) );
		shadowOf( wm ).setConnectionInfo( info );
	}

	private Map<String, Object> changeWifi( AppActivity app, String ssid, WifiConfiguration config ) throws Exception {
		connect( ssid, config );
		// The broadcast stands for a network change; the app's answer is then awaited as a
		// callback whose status is "wifi".
		app.sendBroadcast( new Intent( WifiManager.NETWORK_STATE_CHANGED_ACTION ).putExtra( WifiManager.EXTRA_NETWORK_INFO, wifi ) );
		return callback( app, "wifi" );
	}

	@Test
	public void wifiFactsAndChanges() throws Exception {
		AppActivity app = start();
		DongleConfig java = (DongleConfig) bridge( app, "Java" );
		Map<?, ?> info = new Gson().fromJson( java.getConnectedInfo(), Map.class );
		assertEquals( "home", info.get( "ssid" ) );
		assertEquals( "true", info.get( "isNeedPasswd" ) );

		// A bare WifiConfiguration has no key-management bit set, so an open network with
		// isNeedPasswd "false" is expected; the SHARED auth algorithm below is expected to count
		// as needing a password.
		Map<String, Object> open = changeWifi( app, "cafe", new WifiConfiguration() );
		assertEquals( "cafe", open.get( "ssid" ) );
		assertEquals( "false", open.get( "isNeedPasswd" ) );
		assertEquals( "cafe", java.getConnectedSSID() );

		WifiConfiguration wep = new WifiConfiguration();
		wep.allowedAuthAlgorithms.set( WifiConfiguration.AuthAlgorithm.SHARED );
		assertEquals( "true", changeWifi( app, "old", wep ).get( "isNeedPasswd" ) );
	}

	@Test
	public void setDeviceWifiReachesTheDongleByEachSenderInTurn() throws Exception {
		AppActivity app = start();
		DongleConfig java = (DongleConfig) bridge( app, "Java" );
		try ( Dongle dongle = new Dongle( SkyLinkGroupPackageSender.GroupPort ) ) {
			java.setDeviceWifi( "secret", "1234" );
			Map<String, Object> reply = callback( app, "success" );
			assertEquals( "success", reply.get( "status" ) );
			assertEquals( "home", reply.get( "ssid" ) );
			assertEquals( "1234", reply.get( "pin" ) );
			assertEquals( "secret", dongle.decoded.get( "passwd" ) );
			// The dongle's decoded auth and cipher are compared with enum ordinals, so Auth and
			// Encrypt must keep their order for these checks to hold.
			assertEquals( Auth.WPA_PSK.ordinal(), dongle.decoded.get( "auth" ) );
			assertEquals( Encrypt.CCMP.ordinal(), dongle.decoded.get( "cipher" ) );
		}
		// Id 3 is the timeout ending, which is expected to report status "error".
		java.ack( 3, "" );
		assertEquals( "error", callback( app, "error" ).get( "status" ) );

		// the broadcast sender takes over 6 s after the multicast one starts
		try ( Dongle dongle = new Dongle( SkyLinkBroadcastPackageSender.BroadcastPort ) ) {
			java.setDeviceWifi( "secret", "5678" );
			assertEquals( "5678", callback( app, "success" ).get( "pin" ) );
			assertTrue( SkyLinkConfig.resetNet( dongle.address() ) );
		}
		// With the Dongle closed, port 1 on loopback is expected to make resetNet return false.
		assertFalse( SkyLinkConfig.resetNet( "127.0.0.1:1" ) );

		// a second set-up ends the first one, so a stop then leaves no callback port bound
		java.setDeviceWifi( "secret", "1" );
		// The pauses let each session start; binding CallbackGroupPort afterwards throws a
		// BindException if any session still holds it, failing the test.
		Thread.sleep( 500 );
		java.setDeviceWifi( "secret", "1" );
		Thread.sleep( 500 );
		java.stopWifiCfg();
		new DatagramSocket( SkyLink.CallbackGroupPort ).close();
	}
}
