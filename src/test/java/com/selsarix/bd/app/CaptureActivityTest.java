/*
 * These tests run the QR flow end to end. AppActivity's JavaUtils bridge requests CaptureActivity
 * for a result, and a synthetic frame or a button press produces its answer. That answer is handed
 * back to AppActivity, and its "pin" callback to the page is checked.
 */
package com.selsarix.bd.app;

import static com.selsarix.bd.app.AppRun.bridge;
import static com.selsarix.bd.app.AppRun.callback;
import static com.selsarix.bd.app.AppRun.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.selsarix.bd.setting.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

@RunWith( RobolectricTestRunner.class )
public class CaptureActivityTest {
	private AppActivity app;
	/**
	 * The intent CaptureActivity was started with, kept so receiveResult can match the answer to
	 * the pending request.
	 */
	private Intent request;

	private CaptureActivity startCapture() {
		app = start();
		( (Utils) bridge( app, "JavaUtils" ) ).startQrActivity();
		ShadowActivity.IntentForResult started = shadowOf( app ).getNextStartedActivityForResult();
		assertEquals( CaptureActivity.class.getName(), started.intent.getComponent().getClassName() );
		assertEquals( AppActivity.ACTIVITY_QRCODE, started.requestCode );
		request = started.intent;
		// Built from the captured intent, as the system would launch it.
		return Robolectric.buildActivity( CaptureActivity.class, request ).setup().get();
	}

	/** Shows the camera a frame holding the QR code of text, and hands CaptureActivity's answer back. */
	private Map<String, Object> scan( String text ) throws Exception {
		CaptureActivity capture = startCapture();
		// The camera field is private, so it is read by reflection to reach its shadow and preview
		// size.
		Camera camera = ReflectionHelpers.getField( capture, "camera" );
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode( text, BarcodeFormat.QR_CODE, size.width, size.height );
		// A YUV 4:2:0 frame holds width×height luminance bytes followed by half as many chroma
		// bytes; at 640×480 that is 307200 plus 153600. The chroma is filled with the neutral
		// value 128.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill( frame, (byte) 128 );
		for ( int y = 0; y < size.height; y++ ) {
			for ( int x = 0; x < size.width; x++ ) {
				// Dark modules become 0 and light ones 255 in the luminance plane the decoder
				// reads.
				frame[y * size.width + x] = code.get( x, y ) ? 0 : (byte) 255;
			}
		}
		shadowOf( camera ).invokePreviewCallback( frame );
		// The checks right after expect the frame to be decoded and the activity finished within
		// the callback.
		assertTrue( capture.isFinishing() );
		assertEquals( Activity.RESULT_OK, shadowOf( capture ).getResultCode() );
		Intent result = shadowOf( capture ).getResultIntent();
		assertEquals( text, result.getStringExtra( "result" ) );
		shadowOf( app ).receiveResult( request, Activity.RESULT_OK, result );
		return callback( app, "pin" );
	}

	@Test
	public void dongleCodeGivesPin() throws Exception {
		// A JSON code with an id is expected to yield that id as the pin and no action.
		Map<String, Object> json = scan( "{\"id\":\"A1B2\"}" );
		assertEquals( "A1B2", json.get( "pin" ) );
		assertFalse( json.containsKey( "action" ) );
	}

	@Test
	public void otherCodeToastsAndCloses() throws Exception {
		// Text that is not such JSON is expected to close with a confirm_qr toast.
		Map<String, Object> json = scan( "hello" );
		assertEquals( "closed", json.get( "action" ) );
		assertEquals( app.getString( R.string.confirm_qr ), ShadowToast.getTextOfLatestToast() );
	}

	@Test
	public void manualAndBack() throws Exception {
		CaptureActivity capture = startCapture();
		capture.findViewById( R.id.manual ).performClick();
		assertEquals( CaptureActivity.RESULT_MANUAL, shadowOf( capture ).getResultCode() );
		shadowOf( app ).receiveResult( request, shadowOf( capture ).getResultCode(), null );
		// Manual and back both report through the same callback, as action "manual" and "closed".
		assertEquals( "manual", callback( app, "pin" ).get( "action" ) );

		capture = Robolectric.buildActivity( CaptureActivity.class, request ).setup().get();
		capture.onBackPressed();
		assertEquals( Activity.RESULT_CANCELED, shadowOf( capture ).getResultCode() );
		shadowOf( app ).receiveResult( request, Activity.RESULT_CANCELED, null );
		assertEquals( "closed", callback( app, "pin" ).get( "action" ) );
	}
}
