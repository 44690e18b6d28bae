/*
 * The camera is opened in onResume and released in onPause, while the preview surface comes and
 * goes through the SurfaceHolder callbacks. The preview therefore starts from whichever of
 * onResume or surfaceCreated finds the other already present. Each frame goes to onPreviewFrame,
 * which tries a QR decode, and the first success ends the activity.
 */
package com.selsarix.bd.app;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans the dongle's QR code: the camera's preview frames are decoded until one holds a QR code,
 * whose text goes back in the extra "result" with RESULT_OK. The manual button answers RESULT_MANUAL.
 */
@SuppressWarnings( "deprecation" )
public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell the manual
     * choice from a scan or a back press.
     */
    public static final int RESULT_MANUAL = 1024;

    private Camera camera = null;
    private SurfaceHolder holder = null;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume reads it to decide whether the
     * preview can start at once.
     */
    private boolean hasSurface = false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.qrcode );
        holder = ( (SurfaceView) findViewById( R.id.preview_view ) ).getHolder();
        holder.addCallback( this );
        findViewById( R.id.manual ).setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                setResult( RESULT_MANUAL );
                finish();
            }
        } );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh camera is opened on every resume, because onPause releases and nulls the
        // previous one.
        camera = Camera.open();
        camera.setPreviewCallback( this );
        if ( hasSurface ) {
            startPreview();
        }
    }

    /** The preview needs the surface, which may come after onResume. */
    private void startPreview() {
        try {
            camera.setPreviewDisplay( holder );
            camera.startPreview();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }

    public void surfaceCreated( SurfaceHolder surfaceHolder ) {
        hasSurface = true;
        if ( camera != null ) {
            startPreview();
        }
    }

    public void surfaceChanged( SurfaceHolder surfaceHolder, int format, int width, int height ) {
    }

    public void surfaceDestroyed( SurfaceHolder surfaceHolder ) {
        hasSurface = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if ( camera != null ) {
            // The callback is detached before stopping and releasing, so no later frame reaches
            // onPreviewFrame for a released camera; nulling the field keeps surfaceCreated from
            // starting a preview while paused.
            camera.setPreviewCallback( null );
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void onPreviewFrame( byte[] data, Camera cam ) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        // Only the first width×height bytes are read, the Y plane of the default NV21 preview
        // format; the crop covers the whole frame and the image is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource( data, size.width, size.height, 0, 0, size.width, size.height, false );
        try {
            // decode throws a ReaderException subclass when the frame holds no readable code, so
            // most frames end in the empty catch below.
            String text = new QRCodeReader().decode( new BinaryBitmap( new HybridBinarizer( source ) ) ).getText();
            Log.i( "appdev", "qr : " + text );
            setResult( RESULT_OK, new Intent().putExtra( "result", text ) );
            finish();
        } catch ( ReaderException e ) {
            // no QR code in this frame: wait for the next one
        }
    }
}
