package com.selsarix.bd.app;

import android.content.Context;
import android.webkit.WebViewClient;

/**
 * Keeps pages and the links in them inside the tab, instead of handing them to a browser.
 */
public class SkyworthWebViewClient extends WebViewClient {

	public SkyworthWebViewClient( Context ctx ) {
	}
}
