/*
 * These tests run Download against a local HTTP server. The server is either UpdateServer serving
 * a temporary folder of numbered version directories or a one-off server answering a fixed version
 * list. Each run records progress and finish calls, then checks the files under LocalH5's path and
 * the stored localVersion.
 */
package com.selsarix.bd.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selsarix.bd.app.AppActivity;
import com.selsarix.bd.app.AppRun;
import com.selsarix.bd.app.LocalH5;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.UpdateServer;

@RunWith( RobolectricTestRunner.class )
public class DownloadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Callback events in arrival order, compared as their list string.
	 */
	private final List<String> calls = new ArrayList<String>();

	/** Runs Download as AppActivity.checkAndDownload starts it, and waits for it. */
	private void download( Context ctx ) throws InterruptedException {
		Download download = new Download( ctx, AppActivity.ServerRoot, new Download.Callback() {
			public void cacheFileProgress( int doneFile, int undoneFile ) {
				calls.add( doneFile + "/" + undoneFile );
			}
			public void downloadFinished() {
				calls.add( "finished" );
			}
		} );
		download.start();
		// Joining blocks until the download thread ends, so the checks see its final state.
		download.join();
	}

	private void write( String name, String text ) throws Exception {
		File file = new File( folder.getRoot(), name );
		file.getParentFile().mkdirs();
		Files.write( file.toPath(), text.getBytes( "UTF-8" ) );
	}

	private static String read( File dir, String name ) throws Exception {
		return new String( Files.readAllBytes( new File( dir, name ).toPath() ), "UTF-8" );
	}

	@Test
	public void newVersionsAreDownloadedOnce() throws Exception {
		// Two version directories: 300 replaces index.html, and js/app.js comes only from 257.
		write( "257/index.html", "old home" );
		write( "257/js/app.js", "app" );
		write( "300/index.html", "new home" );
		AppActivity app = AppRun.start();
		File h5 = new File( LocalH5.getH5Path( app ) );
		try ( UpdateServer server = new UpdateServer( folder.getRoot() ) ) {
			AppActivity.ServerRoot = server.url();
			download( app );
			assertEquals( "[0/2, 1/2, finished]", calls.toString() );
			assertEquals( "new home", read( h5, "index.html" ) );
			assertEquals( "app", read( h5, "js/app.js" ) );
			// A finished file is expected to lose its .temp name.
			assertFalse( new File( h5, "index.html.temp" ).exists() );
			assertEquals( 300, app.getSharedPreferences( "app", Context.MODE_PRIVATE ).getInt( "localVersion", 0 ) );

			calls.clear();
			download( app );
			// A second run is expected to find nothing new.
			assertEquals( "[0/0, finished]", calls.toString() );
		}
	}

	@Test
	public void nameOutsideH5IsRefused() throws Exception {
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", exchange -> {
			// One entry names a file inside h5 and the other reaches outside it, separated by ';'.
			byte[] body = "[{\"version_code\":\"400\",\"version_file\":\"ok.html;../x\"}]".getBytes( "UTF-8" );
			exchange.sendResponseHeaders( 200, body.length );
			exchange.getResponseBody().write( body );
			exchange.close();
		} );
		server.start();
		AppActivity app = AppRun.start();
		File h5 = new File( LocalH5.getH5Path( app ) );
		AppActivity.ServerRoot = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		download( app );
		server.stop( 0 );
		// The inside file is expected to stay as .temp and the outside one never to be written;
		// localVersion is expected to remain 256 or unset.
		assertTrue( new File( h5, "ok.html.temp" ).exists() );
		assertFalse( new File( h5, "ok.html" ).exists() );
		assertFalse( new File( h5, "../x.temp" ).exists() );
		assertEquals( 256, app.getSharedPreferences( "app", Context.MODE_PRIVATE ).getInt( "localVersion", 256 ) );
	}
}
