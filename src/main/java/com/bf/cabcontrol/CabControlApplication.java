/*
 * Caches the server IP and port from private shared preferences when the app process starts,
 * falling back to library defaults, and exposes the running instance through a static getter.
 * Setters persist a value before updating the cached field, so getters match what is stored.
 */
package com.bf.cabcontrol;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.bf.zaltavan_lib.Constants;

public class CabControlApplication extends Application {
	private String ip;
	private int port;
	public boolean connectedState = false;
	public boolean rotateNoDataSquealch = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this assignment runs in onCreate.
		sInstance = this;

		SharedPreferences prefs = this.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		ip = prefs.getString(Constants.SERVER_IP_PREFERENCE, Constants.SERVER_IP);
		port = prefs.getInt(Constants.SERVER_IP_PORT_PREFERENCE, Constants.SERVER_PORT);
	}

	private static CabControlApplication sInstance;

	public static CabControlApplication getInstance() {
		return sInstance;
	}

	public int getPort() {
		return port;
	}

	public String getIp() {
		return ip;
	}
	
	public void setPort(int port) {
		SharedPreferences prefs = this.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(Constants.SERVER_IP_PORT_PREFERENCE, port);
		// commit writes synchronously on the calling thread before the field changes.
		ed.commit();
		this.port = port;
	}
	
	public void setIp(String ip) {
		SharedPreferences prefs = this.getSharedPreferences(
				Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(Constants.SERVER_IP_PREFERENCE, ip);
		ed.commit();
		this.ip = ip;
	}
}
