/*
 * Lazily builds and caches two paths in static fields: the app's internal files directory with a
 * trailing slash, and the "h5/" folder beneath it. The first call to either getter fills both.
 */
package com.selsarix.bd.app;

import android.content.Context;

import java.io.File;

public class LocalH5 {
	private static String LocalRoot = null;
	private static String H5 = null;
	
	public static String getLocalRoot( Context act ) {
		if ( LocalRoot == null ) {
			valueSet(act);
		}
		return LocalRoot;
	}
	public static String getH5Path( Context act ) {
		if ( H5 == null ) {
			valueSet(act);
		}
		return H5;
	}
	
	private static void valueSet( Context act ) {
		File dir = act.getFilesDir();
		String rootPath = dir.getAbsolutePath();
		if ( !rootPath.endsWith( "/" ) ) rootPath += "/";
		LocalRoot = rootPath;
		H5 = LocalRoot + "h5/";
	}
}
