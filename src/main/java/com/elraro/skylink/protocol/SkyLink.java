/*
 * Runs one Wi-Fi set-up round: it passes the SSID and password to the native layer, switches
 * between a multicast and a broadcast sender every six seconds, and waits on two daemon threads
 * for a reply on a multicast group or a broadcast port. The first reply goes through dealBuffer,
 * which reports code 1 with the reply text and then calls stop(). stop() closes both sockets,
 * cancels both timers and halts the native layer and both senders. If no reply comes within 120
 * seconds, a timer calls stop() and reports code 3 with an empty string.
 */
package com.elraro.skylink.protocol;

import android.text.TextUtils;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Timer;
import java.util.TimerTask;

class SkyLink {
	/**
	 * Multicast group that recvGroupAck joins on CallbackGroupPort. It is static and not final, so
	 * changing it affects every instance's next round.
	 */
	static String CallbackGroupIP="239.1.76.176";
	static final int CallbackGroupPort=62222;
	/**
	 * UDP port that recvBroadcastAck binds to for replies sent by broadcast.
	 */
	static final int CallbackBroadcastPort=62223;

	/**
	 * Milliseconds before a round with no reply gives up: 120*1000 is 120000, which is two
	 * minutes.
	 */
	private static final int TIMEOUTS=120*1000;
	/**
	 * Volatile because the set-up thread writes it and the receiver threads read it. It goes back
	 * to false at the start of each round, so a new round can report again.
	 */
	private volatile boolean isAckReceived=false;
	private AbsSkyLinkPackageSender mMultiSender=null;
	private AbsSkyLinkPackageSender mBroadcastSender=null;
	private MulticastSocket recvSocket=null;
	private DatagramSocket broadcastRecvSocket=null;
	private SkyLinkCallback callback=null;
	private Timer mTickout=null;
	private Timer mTimerWorker=null;
	private int mLinkSpeed=0;//单位Mb/s
	public SkyLink(SkyLinkCallback c){
		callback=c;
		mMultiSender=new SkyLinkGroupPackageSender();
		mBroadcastSender=new SkyLinkBroadcastPackageSender();
	}
	public SkyLink(){
		this(null);
	}
	/**
	 * Runs the blocking receive on a daemon thread so the set-up thread goes on, and so a receive
	 * that never returns does not keep the process alive.
	 */
	private void recvBroadcastAckSync(){
		Thread recvThread=new Thread(new Runnable() {
			@Override
			public void run() {
				recvBroadcastAck();
			}
		});
		recvThread.setDaemon(true);
		recvThread.start();
	}
	/**
	 * Does nothing without a callback. It takes one datagram of at most 2048 bytes. When stop()
	 * closes the socket, a receive that is still waiting throws, and the catch only prints it.
	 */
	private void recvBroadcastAck(){
		if(null!=callback){
			try {
				Log.i("cody","**********************recvBroadcastAck");
				broadcastRecvSocket=new DatagramSocket(CallbackBroadcastPort);
				byte[] buffer = new byte[2048];
				DatagramPacket packet = new DatagramPacket(buffer, 0, buffer.length);
				broadcastRecvSocket.receive(packet);
				Log.i("cody","recvBroadcastAck  success");
				dealBuffer(buffer,packet.getLength());
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}
	private void recvGroupAckSync(){
		Thread recvThread=new Thread(new Runnable() {
			@Override
			public void run() {
				recvGroupAck();
			}
		});
		recvThread.setDaemon(true);
		recvThread.start();
	}
	/**
	 * Joins the group and waits for a single datagram. As in the broadcast path, stop() closing
	 * the socket ends the wait with an exception that is printed.
	 */
	private void recvGroupAck(){
		if(null!=callback){
			Log.i("cody","---------------recvGroupAck");
			try{
				InetAddress group = InetAddress.getByName(CallbackGroupIP);
				recvSocket=new MulticastSocket(CallbackGroupPort);
				recvSocket.joinGroup(group);
				byte[] buf = new byte[2048];

				DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);
				recvSocket.receive(recvPacket);
				Log.i("cody","recvGroupAck  success");
				dealBuffer(buf, recvPacket.getLength());
			}catch (Exception exec){
				exec.printStackTrace();
			}
		}
	}
	/**
	 * Both receivers can get a reply. Because the method is synchronized and sets the flag first,
	 * only the first caller reports code 1; any later call finds the flag true and does nothing.
	 * The text is decoded with the platform's default charset.
	 */
	private synchronized void dealBuffer(byte[] buf,int len){
		Log.i("cody","dealBuffer "+isAckReceived);
		if(!isAckReceived) {
			isAckReceived=true;
			String result=new String(buf,0,len);
			Log.i("cody","result = "+result);
			callback.ack(1,result);
			stop();
		}
	}
	/**
	 * Called from dealBuffer, from the timeout timer and from callers. Each socket and timer field
	 * is set to null after it is closed or cancelled, so a second call skips them.
	 */
	public void stop(){
		stopBroadcastRecvAck();
		stopGroupRecvAck();
		SkyLinkNative.getInstance().stopCfg();
		if (null!=mTickout) {
			mTickout.cancel();
			mTickout=null;
		}
		if(mTimerWorker!=null){
			mTimerWorker.cancel();
			mTimerWorker=null;
		}
		if(null!=mBroadcastSender) mBroadcastSender.stopConfig();
		if(null!=mMultiSender) mMultiSender.stopConfig();


	}
	private void stopBroadcastRecvAck(){
		try {
			if(broadcastRecvSocket!=null){
				broadcastRecvSocket.close();
				broadcastRecvSocket=null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void stopGroupRecvAck(){
		try {
			if(recvSocket!=null){
				recvSocket.close();
				recvSocket=null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Only the empty-auth or empty-encrypt check throws to the caller. The rest runs on a daemon
	 * thread, so a name that matches no Auth or Encrypt constant makes valueOf throw on that
	 * thread, not here.
	 */
	public void setWifi(final String ssid,final String passwd,final String auth,final String encrypt) throws Exception{
		if(TextUtils.isEmpty(auth) ||TextUtils.isEmpty(encrypt)){
			throw new Exception("SkyLink.setWifi auth or encrypt is Empty");

		}
		Thread setThread=new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("cody",ssid+" "+auth+" "+encrypt);
				Auth authType=Auth.valueOf(auth.toUpperCase());
				Encrypt encryptType=Encrypt.valueOf(encrypt.toUpperCase());
				// Reset before the receivers start, so a reply in this round is not dropped by the
				// previous round's flag.
				isAckReceived=false;
				recvGroupAckSync();//接收信息
				recvBroadcastAckSync();
				mTickout=new Timer(true);
				mTickout.schedule(new TimerTask() {
					@Override
					public void run() {
						stop();
						callback.ack(3,"");
					}
				},TIMEOUTS);
				// The auth ordinal is shifted into the upper four bits. For example, auth ordinal
				// 2 and encrypt ordinal 3 pass 32 and 3.
				setWifi(ssid,passwd,authType.ordinal()<<4,encryptType.ordinal());
				mTimerWorker=new Timer(true);
				// Fires at once and then every 6000 ms. The counter runs 0, 1, 2, then wraps. At 0
				// only multicast runs, at 1 only broadcast runs, and at 2 nothing changes. So in
				// each 18-second cycle, multicast sends for 6 seconds and broadcast for 12.
				mTimerWorker.scheduleAtFixedRate(new TimerTask() {
					private int sender = 0;
					@Override
					public void run() {
						switchSender();
					}
					private void switchSender() {
						Log.i("cody","switchSender "+sender);
						sender %= 3;
						if (sender == 0) {
							mBroadcastSender.pauseConfig();
							mMultiSender.resumeConfig();
						} else if (sender == 1) {
							mMultiSender.pauseConfig();
							mBroadcastSender.resumeConfig();
						}
						sender++;
					}
				},0,6000);
			}
		});
		setThread.setDaemon(true);
		setThread.start();
	}
	public void setPinCode(String pinCode){
		Log.i("cody","setPinCode");
		setPin(pinCode);
	}
	private void setPin(String pinCode){
		SkyLinkNative.getInstance().setPin(pinCode);
	}
	public void setCallback(SkyLinkCallback c){
		callback=c;
	}
	private void setWifi(String ssid,String passwd,int auth,int encrypt){

		SkyLinkNative.getInstance().setWifi(ssid,passwd,auth,encrypt);
	}
	/**
	 * These interval accessors only forward to the two senders and add no check of range or unit.
	 */
	public void setMultiPacketInterval(int time){
		mMultiSender.setPackageInterval(time);
	}
	public int getMultiPacketInterval(){
		return mMultiSender.getPackageInterval();
	}
	public int getMultiGroupInterval(){
		return mMultiSender.getGroupInterval();
	}
	public void setMultiGroupInterval(int time){
		mMultiSender.setGroupInterval(time);
	}
	public void setLinkSpeed(int speed){
		this.mLinkSpeed=speed;
	}
	public void setBroadcastPacketInterval(int time){
		mBroadcastSender.setPackageInterval(time);
	}
	public int getBroadcastPacketInterval(){
		return mBroadcastSender.getPackageInterval();
	}
	public void setBroadcastGroupInterval(int time){
		mBroadcastSender.setGroupInterval(time);
	}
	public int getBroadcastGroupInterval(){
		return mBroadcastSender.getGroupInterval();
	}
}
