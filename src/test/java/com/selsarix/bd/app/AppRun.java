package com.selsarix.bd.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.gson.Gson;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts AppActivity as Robolectric launches it, and reads what it hands its pages. */
public class AppRun {
	public static AppActivity start() {
		return Robolectric.buildActivity( AppActivity.class ).setup().get();
	}

	/** The top tab of the activity's frame (or of a dialog that holds one). */
	public static WebView tab( Object window ) {
		FrameLayout frame = window instanceof Activity ? ( (Activity) window ).findViewById( R.id.frame )
				: ( (android.app.Dialog) window ).findViewById( R.id.frame );
		return (WebView) frame.getChildAt( frame.getChildCount() - 1 );
	}

	public static Object bridge( Object window, String name ) {
		return shadowOf( tab( window ) ).getJavascriptInterface( name );
	}

	/** Calls a bridge's method as a page does, on the anonymous bridges too. */
	public static Object call( Object bridge, String method ) throws Exception {
		Method m = bridge.getClass().getMethod( method );
		m.setAccessible( true );
		return m.invoke( bridge );
	}

	/** What the top tab's last phoneNetworkCallback call got, waiting up to 20 s for the given status. */
	@SuppressWarnings( "unchecked" )
	public static Map<String, Object> callback( Activity app, String status ) throws InterruptedException {
		Map<String, Object> json = null;
		for ( int i = 0; i < 400; i++ ) {
			shadowOf( Looper.getMainLooper() ).idle();
			String url = shadowOf( tab( app ) ).getLastLoadedUrl();
			if ( url != null && url.startsWith( "javascript:phoneNetworkCallback" ) ) {
				StringBuffer text = new StringBuffer();
				Matcher m = Pattern.compile( "\\\\u([0-9a-f]{4})" ).matcher( url.substring( url.indexOf( "('" ) + 2, url.lastIndexOf( "')" ) ) );
				while ( m.find() ) {
					m.appendReplacement( text, Matcher.quoteReplacement( String.valueOf( (char) Integer.parseInt( m.group( 1 ), 16 ) ) ) );
				}
				json = new Gson().fromJson( m.appendTail( text ).toString(), Map.class );
				if ( status.equals( json.get( "status" ) ) ) {
					break;
				}
			}
			Thread.sleep( 50 );
		}
		return json;
	}
}
