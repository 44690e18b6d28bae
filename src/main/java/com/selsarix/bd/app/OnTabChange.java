/*
 * Callback for tab changes: returns a new WebView on request and removes a given one.
 */
package com.selsarix.bd.app;

import android.webkit.WebView;

public interface OnTabChange {
	void onRemoveTab( WebView window );	
	WebView onRequestTab();
}
