// Stand-in for the H5 update server, which can't be had here.
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the H5 update server, which can't be had here. On 127.0.0.1 it serves a folder
 * holding one subfolder per version (257/, 300/, ...) of H5 files:
 * data/serverVersion.php?localVersion=N lists each version above N as {version_code, version_file}
 * with its files joined by ';'; any other path is a file, served from the newest version that
 * holds it; anything else is 404.
 */
public class UpdateServer implements Closeable {
	private final File root;
	private final HttpServer http;

	public UpdateServer( File root ) throws IOException {
		this.root = root;
		http = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		http.createContext( "/", this::handle );
		http.start();
	}

	/** The root URL, as AppActivity.ServerRoot takes it. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	private TreeSet<Integer> versions() {
		TreeSet<Integer> versions = new TreeSet<Integer>();
		for ( String name : root.list() ) {
			if ( name.matches( "\\d+" ) ) {
				versions.add( Integer.parseInt( name ) );
			}
		}
		return versions;
	}

	private String files( int version ) throws IOException {
		Path dir = new File( root, String.valueOf( version ) ).toPath();
		try ( Stream<Path> walk = Files.walk( dir ) ) {
			return walk.filter( Files::isRegularFile ).map( p -> dir.relativize( p ).toString().replace( File.separatorChar, '/' ) )
					.sorted().collect( Collectors.joining( ";" ) );
		}
	}

	private void handle( HttpExchange exchange ) throws IOException {
		String path = exchange.getRequestURI().getPath().substring( 1 );
		byte[] body = null;
		if ( path.equals( "data/serverVersion.php" ) ) {
			int local = Integer.parseInt( exchange.getRequestURI().getQuery().replaceAll( ".*localVersion=(\\d+).*", "$1" ) );
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for ( int version : versions().tailSet( local, false ) ) {
				Map<String, String> entry = new HashMap<String, String>();
				entry.put( "version_code", String.valueOf( version ) );
				entry.put( "version_file", files( version ) );
				list.add( entry );
			}
			body = new Gson().toJson( list ).getBytes( "UTF-8" );
		} else {
			for ( int version : versions().descendingSet() ) {
				File file = new File( new File( root, String.valueOf( version ) ), path );
				if ( file.isFile() ) {
					body = Files.readAllBytes( file.toPath() );
					break;
				}
			}
		}
		if ( body == null ) {
			exchange.sendResponseHeaders( 404, -1 );
		} else {
			exchange.sendResponseHeaders( 200, body.length );
			exchange.getResponseBody().write( body );
		}
		exchange.close();
	}

	@Override
	public void close() {
		http.stop( 0 );
	}
}
