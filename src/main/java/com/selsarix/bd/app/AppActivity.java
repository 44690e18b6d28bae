/*
 * Hosts the app's HTML interface in a stack of WebViews layered inside one FrameLayout, with the
 * top view as the current tab. onCreate builds the local asset URLs, decides from a stored version
 * whether to show the guide, creates the first tab and opens the loading dialog, which in turn
 * loads the home page. A main-thread Handler runs home loading and loading-dialog dismissal. Each
 * tab exposes Java bridges to its pages. An accelerometer listener opens the controller page on a
 * strong shake. The back key walks page history, then closes tabs. QR scan results and network
 * status reach the page as escaped JSON through a JavaScript callback.
 */
package com.selsarix.bd.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.selsarix.bd.cache.Download;
import com.selsarix.bd.setting.DongleConfig;
import com.selsarix.bd.setting.Utils;
import com.selsarix.bd.setting.WebCallback;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Stack;

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface", "NewApi" })
public class AppActivity extends Activity implements WebCallback, OnTabChange {
    // Request code for the QR scan activity; onActivityResult only reacts to results carrying this
    // code.
    public static final int ACTIVITY_QRCODE = 10;

    public static String ServerRoot = "http://server.example/BabyDongle/";

    // Set in onCreate from the asset base URL. LocalController is the home URL plus the "#control"
    // fragment, and the shake listener compares it to the tab URL as an exact string.
    public static String LocalRoot = "";
    public static String LocalHome = "";
    public static String LocalController = "";
    public static String LocalGuildeLine = "";

    // Message codes handled by mHandler.
    public static final int LOADING_HOME = 1;
    public static final int DISMISS_LOADING_VIEW = 2;

    // The no-argument Handler binds to the looper of the thread that builds the activity, the main
    // thread, so its messages can touch views and WebViews.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage( Message msg ) {
            switch ( msg.what ) {
                case LOADING_HOME:
                    loadHome();
                    break;
                case DISMISS_LOADING_VIEW:
                    dismissLoading();
                    break;
            }
        }
    };

    /* ---------- Data ---------- */
    private Stack<WebView> Tabs = new Stack<WebView>();
    private WebView curTab = null;
    private FrameLayout frame = null;
    private Dialog loadingDlg;
    private DongleConfig config;
    private Utils utils;
    
    private SensorManager mSensorMgr = null;

    // True when the version saved after the guide was last closed differs from the current app
    // version. Example: stored "1.0" and current "1.1" gives true.
    private boolean first = false;
    // When false, the next networkChanged reloads the home page instead of calling the page's
    // callback.
    private boolean isInited = true;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_app );

        frame = (FrameLayout) findViewById( R.id.frame );
        config = new DongleConfig( this, this );
        utils = new Utils( this );

        LocalRoot = "file:///android_asset/h5/";
        LocalHome = LocalRoot + "index.html";
        LocalController = LocalHome + "#control";
        LocalGuildeLine = LocalRoot + "guildeline01.html";

        String guildline = utils.getPreference( "guildline" );
        String version = utils.getVersion();
        first = !version.equals( guildline );
        // The tab must exist before showLoading, because showLoading calls loadHome, which loads
        // into curTab.
        newTab();        
        showLoading( true );
        if ( !config.IsWifiOpen() ) {
            Toast.makeText( this, R.string.networktype, Toast.LENGTH_LONG ).show();
        }
    }

    private void checkAndDownload() {
        Log.i( "appdev", "checkAndDownload" );
        Download download = new Download( this, ServerRoot, new Download.Callback() {
            public void cacheFileProgress( int doneFile, int undoneFile ) {
            }
            public void downloadFinished() {
                mHandler.sendEmptyMessage( LOADING_HOME );
            }
        } );
        download.start();
    }


    // Null and showing checks matter here: dismissal can be requested twice, by the delayed
    // message from showLoading and by loadHome, and only the first should act.
    private void dismissLoading() {
        if ( loadingDlg != null ) {
            if ( loadingDlg.isShowing() ) {
                loadingDlg.dismiss();
            }
        }
    }

    // On the guide launch the loading dialog closes at once, because the guide dialog covers the
    // screen. Clearing first lets onResume start the shake listener later. Otherwise the loading
    // dialog closes 3000 ms after this call.
    private void loadHome() {
        Log.i( "appdev", "-------------------loadHome" );
        if ( first ) {
            showGuildLine();
            dismissLoading();
            first = false;
        } else {
            mHandler.sendEmptyMessageDelayed( DISMISS_LOADING_VIEW, 3000 );
        }
        curTab.loadUrl( LocalHome );
        initShake();
    }

    private void copyAsset( final String rootPath, final String inAssetFile ) {
        Thread copyThread = new Thread( new Runnable() {
            public void run() {
                long current = System.currentTimeMillis();
                copy( rootPath, inAssetFile );
                Log.i( "appdev", "asset copy: " + ( System.currentTimeMillis() - current ) );
                mHandler.sendEmptyMessage( LOADING_HOME );
            }
        } );
        copyThread.start();
    }

    private void copy(String rootPath, String inAssetFile) {
        File current = new File( rootPath, inAssetFile );
        AssetManager assetMgr = getAssets();
        try {
            String[] assets = assetMgr.list( inAssetFile );
            if ( assets.length > 0 ) {
                if ( !current.exists() ) {
                    current.mkdirs();
                }
                for ( String assetFile : assets ) {
                    copy( rootPath, ( ( inAssetFile.length() > 0 ) ? ( inAssetFile + "/" + assetFile ) : assetFile ) );
                }
                return;
            }
            
            if ( !current.exists() ) {
                current.createNewFile();
            }
            InputStream input = assetMgr.open( inAssetFile );
            FileOutputStream fos = new FileOutputStream( current );
            byte[] buff = new byte[2048];
            int readLen = 0;
            while ( ( readLen = input.read( buff, 0, buff.length ) ) > 0 ) {
                fos.write( buff, 0, readLen );
            }
            fos.close();
            input.close();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }

    // requestFeature must run before setContentView, because Android rejects window features once
    // content has been added. The dialog then fills the screen with no title bar.
    private void showLoading( boolean autoClose ) {
        Log.i( "appdev", "showLoading" );
        loadingDlg = new Dialog( this, R.style.fullscreen );
        loadingDlg.setOwnerActivity( this );
        loadingDlg.getWindow().requestFeature( Window.FEATURE_NO_TITLE );
        loadingDlg.setContentView( R.layout.loading );
        loadingDlg.getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        loadingDlg.show();
        if ( autoClose ) {
            mHandler.sendEmptyMessageDelayed( DISMISS_LOADING_VIEW, 3000 );
        }
        // Loading starts right away behind the dialog.
        loadHome();
    }

    // The guide opens in a second full-screen dialog that reuses the activity layout to get its
    // own frame. Its page closes it by calling Js.close(). On dismissal the current version is
    // saved, so the guide is not shown again until the version changes.
    private void showGuildLine() {
        String url = LocalGuildeLine;
        final Dialog dlg = new Dialog( this, R.style.fullscreen );
        dlg.setOwnerActivity( this );
        dlg.getWindow().requestFeature( Window.FEATURE_NO_TITLE );
        dlg.setContentView( R.layout.activity_app );
        dlg.getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

        dlg.setOnDismissListener( new DialogInterface.OnDismissListener() {
            public void onDismiss( DialogInterface dialog ) {
                utils.setPreference( "guildline", utils.getVersion() );
            }
        } );

        FrameLayout dlgFrame = (FrameLayout) dlg.findViewById( R.id.frame );
        WebView newTab = getNewWebTab();
        webviewSetting( newTab );
        newTab.addJavascriptInterface( new Object() {
            @SuppressWarnings( "unused" )
            @JavascriptInterface
            public void close() {
                dlg.dismiss();
                Log.i( "appdev", "close dialog" );
            }
        }, "Js" );
        dlgFrame.addView( newTab );
        newTab.loadUrl( url );
        dlg.show();
    }

    // Always sends a map with status "pin". On success the scanned text is parsed as a JSON object
    // and its "id" becomes the pin: {"id":"1234"} yields {"status":"pin","pin":"1234"}. If the
    // text is not a JSON object, or if the id is numeric (Gson gives a Double, so the String cast
    // fails), the exception is caught and a toast plus action "closed" follow. Result codes other
    // than the three handled add only the status.
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if ( requestCode == ACTIVITY_QRCODE ) {
            HashMap<String, String> result = new HashMap<String, String>();
            result.put( "status", "pin" );
            Gson gson = new Gson();
            if ( resultCode == RESULT_OK ) {
                String qrValue = data.getStringExtra( "result" );
                Log.i( "appdev", qrValue );
                try {
                    String pin = (String) gson.fromJson( qrValue, HashMap.class ).get( "id" );
                    result.put( "pin", pin );
                } catch (Exception e) {
                    Toast.makeText( this, R.string.confirm_qr, Toast.LENGTH_LONG ).show();
                    result.put( "action", "closed" );
                }
            } else if ( resultCode == RESULT_CANCELED ) {
                result.put( "action", "closed" );
            } else if (resultCode == CaptureActivity.RESULT_MANUAL) {
            	result.put("action", "manual" );
            }
            // Goes through the same path as network updates, so the page receives it in its
            // callback.
            networkChanged( gson.toJson( result ) );
        }
    }

    // Every tab gets three bridges, named Java, JavaUtils and ShakePref. The tab is pushed onto
    // Tabs and added to the frame in the same step, which keeps the stack order and the child
    // index aligned.
    private void newTab() {
        WebView newTab = getNewWebTab();
        webviewSetting( newTab );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            // Remote WebView debugging follows the manifest's debuggable flag, and only on API 19
            // and above.
            WebView.setWebContentsDebuggingEnabled( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
        }

        newTab.addJavascriptInterface( config, "Java" );
        newTab.addJavascriptInterface( utils, "JavaUtils" );
        newTab.addJavascriptInterface( new Object() {
            @SuppressWarnings( "unused" )
            @JavascriptInterface
            public String ShakeValue() {
                // Returns the stored value as is. initShake treats only "off" as disabled, so an
                // unset value keeps shaking on.
                return utils.getPreference( "shake" );
            }

            @SuppressWarnings( "unused" )
            @JavascriptInterface
            public void enableShake() {
                Log.i( "appdev", "enableShake" );
                utils.setPreference( "shake", "on" );
                initShake();
            }

            @SuppressWarnings( "unused" )
            @JavascriptInterface
            public void disableShake() {
                Log.i( "appdev", "disableShake" );
                utils.setPreference( "shake", "off" );
                destoryShake();
            }
        }, "ShakePref" );

        Tabs.push( newTab );
        frame.addView( newTab );
        curTab = newTab;
        curTab.requestFocusFromTouch();
    }

    // Page history comes first. Then the top tab is closed while more than one remains. Returns
    // false on the last tab with no history, so the key falls through to the default back
    // handling.
    private boolean browserBack() {
        boolean res = false;
        if ( curTab.canGoBack() ) {
            curTab.goBack();
            res = true;
        } else if ( frame.getChildCount() > 1 ) {
            // The stack size minus one is used as a frame index, which relies on both staying
            // aligned.
            removeTab( Tabs.size() - 1 );
            res = true;
        }
        return res;
    }

    // The view leaves the frame before it is destroyed. The next top of the stack becomes current,
    // and the activity finishes when no tab remains.
    private void removeTab( int index ) {
        WebView tab = (WebView) frame.getChildAt( index );
        frame.removeViewAt( index );
        tab.destroy();
        Tabs.remove( tab );
        if ( Tabs.size() > 0 ) {
            curTab = Tabs.peek();
            curTab.requestFocusFromTouch();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops sensor updates while the activity is not in the foreground.
        destoryShake();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a guide launch this is skipped, and loadHome starts the listener instead.
        if ( !first ) {
        	initShake();
        }
    }
    
    // Clearing the manager reference lets initShake register again later. Both methods are
    // synchronized because bridge calls arrive off the main thread while lifecycle calls run on
    // it.
    private synchronized void destoryShake() {
    	if ( mSensorMgr != null ) {
    		mSensorMgr.unregisterListener( mSensorEventListener );
    		mSensorMgr = null;
    	}
    }
    
    // Registers only when no manager is held, so repeated calls (loadHome, onResume, enableShake)
    // never add a second registration.
    private synchronized void initShake() {
    	String shake = utils.getPreference( "shake" );
        if ( !"off".equals( shake ) ) {
        	if ( mSensorMgr == null ) {
            	mSensorMgr = (SensorManager) getSystemService( SENSOR_SERVICE );
            	mSensorMgr.registerListener( mSensorEventListener, mSensorMgr.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ), SensorManager.SENSOR_DELAY_NORMAL );
            }
        }
    }

    @Override
    protected void onDestroy() {
        if ( config != null ) {
            config.release();
        }
        super.onDestroy();
    }

    // Each tab fills the frame with zero margins. Its clients receive this activity as their
    // callback target.
    private WebView getNewWebTab() {
        WebView SkyworthBrowser = new WebView( this );
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        params.setMargins( 0, 0, 0, 0 );
        SkyworthBrowser.setLayoutParams( params );
        WebViewClient webViewClient = new SkyworthWebViewClient( this );
        SkyworthBrowser.setWebViewClient( webViewClient );
        WebChromeClient webChromeClient = new SkyworthWebChromeClient( this, this );
        SkyworthBrowser.setWebChromeClient( webChromeClient );
        return SkyworthBrowser;
    }

    private void webviewSetting( WebView webView ) {
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls( false );
        settings.setLoadWithOverviewMode( true );
        settings.setAppCacheEnabled( true );
        settings.setDomStorageEnabled( true );
        settings.setDatabaseEnabled( true );
        String databasePath = getApplicationContext().getDir( "database", Context.MODE_PRIVATE ).getPath();
        settings.setUseWideViewPort( true );
        settings.setDatabasePath( databasePath );

        // 是否支持 Javascript 访问本地文件
        settings.setAllowFileAccess( true );
        settings.setAllowContentAccess( true );
        // File URLs may not read other files or reach other origins. These setters exist only from
        // API 16.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            settings.setAllowFileAccessFromFileURLs( false );
            settings.setAllowUniversalAccessFromFileURLs( false );
        }

        // JELLY_BEAN_MR1 is 17 and KITKAT is 19, so multiple windows are enabled on every level
        // except 18 and 19.
        if ( !( Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ) ) {
            settings.setSupportMultipleWindows( true );
        }

        settings.setJavaScriptEnabled( true );
        String ua = settings.getUserAgentString();
        // Appends a fixed token to the default user agent.
        settings.setUserAgentString( ua + " Skyworth" );
    }

    // Back is consumed when browserBack moved in history or closed a tab. Otherwise it reaches
    // onBackPressed.
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            boolean res = browserBack();
            if ( res ) {
                return true;
            }
        }
        return super.onKeyDown( keyCode, event );
    }

    // Time of the last back press that showed the exit toast, in milliseconds.
    private long lastBackTime = 0;

    @Override
    public void onBackPressed() {
        // A second press within 1000 ms exits. Example: a toast at t=5000, then a press at 5600
        // (600 ≤ 1000) exits, while a press at 6200 (1200 > 1000) shows the toast again and
        // restarts the window.
        if ( ( System.currentTimeMillis() - lastBackTime ) > 1000 ) {
            lastBackTime = System.currentTimeMillis();
            Toast.makeText( this, R.string.back_confirm, Toast.LENGTH_SHORT ).show();
        } else {
            super.onBackPressed();
        }
    }

    // Callable from any thread, because the work is posted to the main-thread handler. The status
    // goes to the frame's last child, which is the top tab.
    public void networkChanged( final String status ) {
        mHandler.post( new Runnable() {
            public void run() {
                Log.i( "appdev", "networkChanged : " + curTab.getUrl() );
                if ( !isInited ) {
                    isInited = true;
                    curTab.loadUrl( LocalHome );
                }
                else {
                	WebView topTab = (WebView) frame.getChildAt( frame.getChildCount() - 1 );
                    topTab.loadUrl( "javascript:phoneNetworkCallback && phoneNetworkCallback('" + toJsStringContent( status ) + "')" );
                }
            }
        } );        
    }

    private static String toJsStringContent( String value ) {
        String text = String.valueOf( value );
        StringBuilder sb = new StringBuilder( text.length() * 6 );
        for ( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            if ( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= '0' && c <= '9' ) ) {
                sb.append( c );
            } else {
                sb.append( String.format( "\\u%04x", (int) c ) );
            }
        }
        return sb.toString();
    }

    // The accelerometer reports m/s², and gravity alone is about 9.8, so a device at rest stays
    // under the threshold of 17. Example: x=18.2 triggers.
    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        public void onAccuracyChanged( Sensor sensor, int i ) {
        }

        public void onSensorChanged( SensorEvent sensorEvent ) {
            if ( sensorEvent.sensor.getType() != Sensor.TYPE_ACCELEROMETER )
                return;
            boolean show = false;
            float[] values = sensorEvent.values;
            // only the x, y and z axes are checked
            for (int i = 0; i < 3; i++) {
                float value = values[i];
                if ( Math.abs( value ) > 17 ) {
                    show = true;
                    break;
                }
            }
            if (show) {
                String url = curTab.getUrl();
                Log.i("appdev", "show controller : " + url);
                // Loads the controller only when it is not already shown, so continued shaking
                // does not reload it.
                if (!LocalController.equals(url)) {
                    curTab.loadUrl(LocalController);
                }
            }
        }
    };

	// Index 0, the base tab, is never removed this way, and -1, a view not in the frame, is
	// ignored.
	public void onRemoveTab(WebView window) {
		int index = frame.indexOfChild( window );
		if ( index > 0 ) removeTab( index );
	}

	// newTab makes the new view current, so curTab is the tab just created.
	public WebView onRequestTab() {
		newTab();
		return curTab;
	}
}
