/*
 * Robolectric tests cover AppActivity as AppRun starts it: the home page and its bridges, the
 * first-run guide, back-key and popup tab handling, shake-to-controller, and the intents and
 * values the Java bridges produce. Pages are reached through the top tab and its registered
 * JavaScript interfaces.
 */
package com.selsarix.bd.app;

import static com.selsarix.bd.app.AppRun.bridge;
import static com.selsarix.bd.app.AppRun.call;
import static com.selsarix.bd.app.AppRun.start;
import static com.selsarix.bd.app.AppRun.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.selsarix.bd.setting.DongleConfig;
import com.selsarix.bd.setting.Utils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.Map;

@RunWith( RobolectricTestRunner.class )
public class AppActivityTest {
	/**
	 * The bundled home page that every test expects the first tab to load.
	 */
	private static final String HOME = "file:///android_asset/h5/index.html";

	@Test
	public void startLoadsHomeWithBridgesAndToastsOffWifi() throws Exception {
		AppActivity app = start();
		assertEquals( HOME, shadowOf( tab( app ) ).getLastLoadedUrl() );
		// Both file-URL access settings are expected to be off for the home tab.
		assertFalse( tab( app ).getSettings().getAllowFileAccessFromFileURLs() );
		assertFalse( tab( app ).getSettings().getAllowUniversalAccessFromFileURLs() );
		assertTrue( bridge( app, "Java" ) instanceof DongleConfig );
		assertTrue( bridge( app, "JavaUtils" ) instanceof Utils );
		assertEquals( "", call( bridge( app, "ShakePref" ), "ShakeValue" ) );
		// Robolectric starts with no active Wi-Fi, so the first start is expected to show the
		// network-type warning toast.
		assertEquals( app.getString( R.string.networktype ), ShadowToast.getTextOfLatestToast() );

		// The reset zeroes the toast count, so the check after the second start counts only that
		// start's toasts.
		ShadowToast.reset();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService( Context.CONNECTIVITY_SERVICE );
		shadowOf( cm ).setActiveNetworkInfo( ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED ) );
		start();
		assertEquals( 0, ShadowToast.shownToastCount() );
	}

	@Test
	public void guideShownOnceThenLoadingOnly() throws Exception {
		start();
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue( guide.isShowing() );
		assertEquals( "file:///android_asset/h5/guildeline01.html", shadowOf( tab( guide ) ).getLastLoadedUrl() );
		call( bridge( guide, "Js" ), "close" );
		// Idling the main looper lets any work posted by close run before the dialog is checked.
		shadowOf( Looper.getMainLooper() ).idle();
		assertFalse( guide.isShowing() );

		// A second start within the same test keeps the app's stored state, so the guide is
		// expected not to return and the loading dialog to show instead.
		start();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertNotNull( loading.findViewById( R.id.launcherImg ) );
		assertTrue( loading.isShowing() );
	}

	@Test
	public void backGoesBackThenClosesTabThenLeavesOnSecondPress() {
		AppActivity app = start();
		WebView home = tab( app );
		shadowOf( home ).setCanGoBack( true );
		// With history present, back is consumed by one goBack; with no history but a second tab,
		// back is expected to drop that tab and leave home on top.
		assertTrue( app.onKeyDown( KeyEvent.KEYCODE_BACK, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) ) );
		assertEquals( 1, shadowOf( home ).getGoBackInvocations() );

		shadowOf( home ).setCanGoBack( false );
		app.onRequestTab();
		assertTrue( app.onKeyDown( KeyEvent.KEYCODE_BACK, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) ) );
		assertSame( home, tab( app ) );

		ShadowToast.reset();
		// The first press only toasts a confirmation; the second finishes with no new toast, so
		// the count stays at one.
		app.onBackPressed();
		assertEquals( app.getString( R.string.back_confirm ), ShadowToast.getTextOfLatestToast() );
		assertFalse( app.isFinishing() );
		app.onBackPressed();
		assertEquals( 1, ShadowToast.shownToastCount() );
		assertTrue( app.isFinishing() );
	}

	@Test
	public void popupOpensAndClosesATab() {
		AppActivity app = start();
		WebView home = tab( app );
		// The message needs a main-looper target so onCreateWindow can send it; its transport
		// carries the new tab back to the test.
		Message msg = Message.obtain( new Handler( Looper.getMainLooper() ) );
		msg.obj = home.new WebViewTransport();
		assertTrue( shadowOf( home ).getWebChromeClient().onCreateWindow( home, false, true, msg ) );
		WebView popup = ( (WebView.WebViewTransport) msg.obj ).getWebView();
		assertSame( popup, tab( app ) );
		// A popup tab is expected to get the same "Java" bridge as the home tab.
		assertNotNull( shadowOf( popup ).getJavascriptInterface( "Java" ) );

		shadowOf( popup ).getWebChromeClient().onCloseWindow( popup );
		assertSame( home, tab( app ) );
	}

	@Test
	public void shakeOpensControllerUntilDisabledOrPaused() throws Exception {
		SensorManager sm = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService( Context.SENSOR_SERVICE );
		Sensor accelerometer = ShadowSensor.newInstance( Sensor.TYPE_ACCELEROMETER );
		// The sensor is added before setup, so it already exists when the activity is created and
		// resumed.
		shadowOf( sm ).addSensor( accelerometer );
		ActivityController<AppActivity> controller = Robolectric.buildActivity( AppActivity.class ).setup();
		AppActivity app = controller.get();
		WebView home = tab( app );
		// The first vector's length is about 15.3 and the second's is 18; only the second is
		// expected to load the controller anchor.
		shadowOf( sm ).sendSensorEventToListeners( SensorEventBuilder.newBuilder().setSensor( accelerometer ).setValues( new float[] { 3, 9, 12 } ).build() );
		assertEquals( HOME, shadowOf( home ).getLastLoadedUrl() );
		shadowOf( sm ).sendSensorEventToListeners( SensorEventBuilder.newBuilder().setSensor( accelerometer ).setValues( new float[] { 0, 0, -18 } ).build() );
		assertEquals( HOME + "#control", shadowOf( home ).getLastLoadedUrl() );

		// Reloading HOME makes any later navigation visible as a change of the last loaded URL.
		home.loadUrl( HOME );
		call( bridge( app, "ShakePref" ), "disableShake" );
		assertEquals( "off", call( bridge( app, "ShakePref" ), "ShakeValue" ) );
		// Once shake is disabled, ShakeValue reads "off" (it starts as ""), and a strong reading
		// is expected to leave the page alone.
		shadowOf( sm ).sendSensorEventToListeners( SensorEventBuilder.newBuilder().setSensor( accelerometer ).setValues( new float[] { 18, 0, 0 } ).build() );
		assertEquals( HOME, shadowOf( home ).getLastLoadedUrl() );

		call( bridge( app, "ShakePref" ), "enableShake" );
		// Shake is enabled again but the activity is paused, so the same reading is expected to do
		// nothing.
		controller.pause();
		shadowOf( sm ).sendSensorEventToListeners( SensorEventBuilder.newBuilder().setSensor( accelerometer ).setValues( new float[] { 18, 0, 0 } ).build() );
		assertEquals( HOME, shadowOf( home ).getLastLoadedUrl() );
	}

	@Test
	public void openWifiSettingStartsSettings() {
		AppActivity app = start();
		( (DongleConfig) bridge( app, "Java" ) ).openWifiSetting();
		assertEquals( Settings.ACTION_WIFI_SETTINGS, shadowOf( app ).getNextStartedActivity().getAction() );
	}

	@Test
	public void phoneHelpers() {
		AppActivity app = start();
		Utils utils = (Utils) bridge( app, "JavaUtils" );
		// Preferences set through the bridge are expected to read back unchanged.
		utils.setPreference( "k", "v" );
		assertEquals( "v", utils.getPreference( "k" ) );

		// browserUrl and call each start an activity: ACTION_VIEW with the URL, and ACTION_DIAL
		// with a tel: URI.
		utils.browserUrl( "http://127.0.0.1/help" );
		Intent view = shadowOf( app ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, view.getAction() );
		assertEquals( "http://127.0.0.1/help", view.getDataString() );
		utils.call( "123" );
		Intent dial = shadowOf( app ).getNextStartedActivity();
		assertEquals( Intent.ACTION_DIAL, dial.getAction() );
		assertEquals( "tel:123", dial.getDataString() );

		// Version fields are expected as JSON strings, and the MAC without colons.
		Map<?, ?> version = new Gson().fromJson( utils.getVersion(), Map.class );
		assertEquals( "1", version.get( "versionCode" ) );
		assertEquals( "1.0", version.get( "versionName" ) );
		assertFalse( utils.getMac().contains( ":" ) );
		utils.MakeToast( "hi" );
		assertEquals( "hi", ShadowToast.getTextOfLatestToast() );
	}
}
