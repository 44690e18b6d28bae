package com.elraro.skylink.protocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * While resumed, sends SkyLinkNative's configuration over and over. A dongle outside the network
 * sees only the datagrams' lengths, so a round is one datagram of START_LENGTH bytes, then one
 * of 1+b bytes for each byte b of the configuration, a packet interval apart; a group interval
 * passes between rounds. Intervals are in milliseconds.
 */
abstract class AbsSkyLinkPackageSender {
	static final int START_LENGTH=600;
	private int mPackageInterval=5;
	private int mGroupInterval=50;
	private volatile boolean isPaused=true;
	private Thread mWorker=null;

	/** The address the datagrams go to, read before each round. */
	abstract String getHost();
	abstract int getPort();

	public synchronized void resumeConfig(){
		isPaused=false;
		if(mWorker==null){
			mWorker=new Thread(new Runnable() {
				@Override
				public void run() {
					sendRounds();
				}
			});
			mWorker.setDaemon(true);
			mWorker.start();
		}
	}
	public void pauseConfig(){
		isPaused=true;
	}
	public synchronized void stopConfig(){
		isPaused=true;
		if(mWorker!=null){
			mWorker.interrupt();
			mWorker=null;
		}
	}
	private void sendRounds(){
		byte[] buf=new byte[START_LENGTH];
		try(DatagramSocket socket=new DatagramSocket()){
			while(!Thread.currentThread().isInterrupted()){
				byte[] data=SkyLinkNative.getInstance().getData();
				if(!isPaused && data!=null){
					InetAddress address=InetAddress.getByName(getHost());
					socket.send(new DatagramPacket(buf,START_LENGTH,address,getPort()));
					for(byte b:data){
						Thread.sleep(mPackageInterval);
						socket.send(new DatagramPacket(buf,1+(b&0xff),address,getPort()));
					}
				}
				Thread.sleep(mGroupInterval);
			}
		}catch(InterruptedException e){
			// stopped
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	public int getPackageInterval(){
		return mPackageInterval;
	}
	public void setPackageInterval(int time){
		mPackageInterval=time;
	}
	public int getGroupInterval(){
		return mGroupInterval;
	}
	public void setGroupInterval(int time){
		mGroupInterval=time;
	}
}
