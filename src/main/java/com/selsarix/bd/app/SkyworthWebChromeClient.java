/*
 * Both window requests go to the OnTabChange given at construction, which supplies the new WebView
 * and removes a closed one.
 */
package com.selsarix.bd.app;

import android.content.Context;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Opens a page's window.open in a new tab and closes that tab on window.close.
 */
public class SkyworthWebChromeClient extends WebChromeClient {

	private OnTabChange mTabChange = null;

	public SkyworthWebChromeClient( Context ctx, OnTabChange tabChange ) {
		this.mTabChange = tabChange;
	}

	@Override
	public boolean onCreateWindow( WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg ) {
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView( mTabChange.onRequestTab() );
		// Sending the message hands the transport's WebView back to the opener; returning true
		// reports that a window was made.
		resultMsg.sendToTarget();
		return true;
	}

	@Override
	public void onCloseWindow( WebView window ) {
		mTabChange.onRemoveTab( window );
	}
}
