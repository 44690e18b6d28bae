// Stand-in for the dongle, a device that can't be had here.
package device;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the dongle, a device that can't be had here. It listens on 127.0.0.1 at the ports
 * that SkyLink's senders send to, decodes each whole round from the datagrams' lengths (a start
 * datagram of 600 bytes, then 1+b bytes for each byte b of [length] [pin] [ssid] [password]
 * [auth|cipher], each string behind its length), and answers a few times with one JSON datagram
 * holding the SSID and the pin to 127.0.0.1 at the app's callback broadcast port. Over HTTP it
 * answers GET /cgi-bin/weixin.cgi?...type=wifireset with 200.
 */
public class Dongle implements Closeable {
	private static final int START_LENGTH = 600;
	private static final int CALLBACK_PORT = 62223;

	private final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();
	private final HttpServer http;
	private volatile boolean closed = false;
	/** What the last round held: pin, ssid, passwd, auth and cipher; null before one came. */
	public volatile Map<String, Object> decoded = null;

	public Dongle( int... ports ) throws IOException {
		for ( int port : ports ) {
			final DatagramSocket socket = new DatagramSocket( new InetSocketAddress( "127.0.0.1", port ) );
			sockets.add( socket );
			Thread listener = new Thread( () -> listen( socket ) );
			listener.setDaemon( true );
			listener.start();
		}
		http = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		http.createContext( "/cgi-bin/weixin.cgi", exchange -> {
			String query = String.valueOf( exchange.getRequestURI().getQuery() );
			exchange.sendResponseHeaders( query.contains( "type=wifireset" ) ? 200 : 404, -1 );
			exchange.close();
		} );
		http.start();
	}

	/** host:port of the HTTP side, as SkyLinkConfig.resetNet takes it. */
	public String address() {
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	private void listen( DatagramSocket socket ) {
		byte[] buf = new byte[START_LENGTH];
		ByteArrayOutputStream round = null;
		try {
			while ( true ) {
				DatagramPacket packet = new DatagramPacket( buf, buf.length );
				socket.receive( packet );
				if ( packet.getLength() == START_LENGTH ) {
					round = new ByteArrayOutputStream();
				} else if ( round != null ) {
					round.write( packet.getLength() - 1 );
					byte[] data = round.toByteArray();
					if ( data.length == ( data[0] & 0xff ) + 1 ) {
						answer( decode( data ) );
						round = null;
					}
				}
			}
		} catch ( IOException closed ) {
			// the stand-in was closed
		}
	}

	private static Map<String, Object> decode( byte[] data ) {
		Map<String, Object> config = new HashMap<String, Object>();
		int at = 1;
		for ( String field : new String[] { "pin", "ssid", "passwd" } ) {
			int length = data[at++] & 0xff;
			config.put( field, new String( data, at, length, StandardCharsets.UTF_8 ) );
			at += length;
		}
		config.put( "auth", ( data[at] & 0xff ) >> 4 );
		config.put( "cipher", data[at] & 0x0f );
		return config;
	}

	private synchronized void answer( Map<String, Object> config ) throws IOException {
		if ( config.equals( decoded ) ) {
			return;
		}
		decoded = config;
		Map<String, Object> reply = new HashMap<String, Object>();
		reply.put( "ssid", config.get( "ssid" ) );
		reply.put( "pin", config.get( "pin" ) );
		byte[] json = new Gson().toJson( reply ).getBytes( StandardCharsets.UTF_8 );
		DatagramPacket packet = new DatagramPacket( json, json.length, InetAddress.getByName( "127.0.0.1" ), CALLBACK_PORT );
		Thread sender = new Thread( () -> {
			try ( DatagramSocket socket = new DatagramSocket() ) {
				for ( int i = 0; i < 5 && !closed; i++ ) {
					socket.send( packet );
					Thread.sleep( 200 );
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		} );
		sender.setDaemon( true );
		sender.start();
	}

	@Override
	public void close() {
		closed = true;
		for ( DatagramSocket socket : sockets ) {
			socket.close();
		}
		http.stop( 0 );
	}
}
