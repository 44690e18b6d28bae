package com.elraro.skylink.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Holds what the senders transmit, as the bytes a dongle decodes:
 * [length of the rest] [pin length] pin [ssid length] ssid [password length] password [auth|encrypt],
 * the strings in UTF-8.
 */
class SkyLinkNative {
	private static final SkyLinkNative instance=new SkyLinkNative();
	private String mPin="";
	private byte[] mData=null;

	static SkyLinkNative getInstance(){
		return instance;
	}
	synchronized void setPin(String pinCode){
		mPin=pinCode;
	}
	synchronized void setWifi(String ssid,String passwd,int auth,int encrypt){
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		out.write(0);
		for(String field:new String[]{mPin,ssid,passwd}){
			byte[] bytes=(field==null?"":field).getBytes(StandardCharsets.UTF_8);
			out.write(bytes.length);
			out.write(bytes,0,bytes.length);
		}
		out.write(auth|encrypt);
		mData=out.toByteArray();
		mData[0]=(byte)(mData.length-1);
	}
	/** The configuration to send, or null when there is none. */
	synchronized byte[] getData(){
		return mData;
	}
	synchronized void stopCfg(){
		mPin="";
		mData=null;
	}
}
