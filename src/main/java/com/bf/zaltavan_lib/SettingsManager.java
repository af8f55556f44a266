/*
 * Stores app settings in a SharedPreferences object that each caller passes in: server IP and
 * port, debug flag, farm GUID, user email and a list of queued string records. Each setter commits
 * immediately and does nothing when that object is null; the getters then return 0, "", false or
 * null. The record list is kept as one JSON array string.
 */
package com.bf.zaltavan_lib;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Set;

public class SettingsManager {
	
	private static SettingsManager current = null;
	
	private SettingsManager(){}
	
	/**
	 * synchronized so that two threads making the first call at the same time still end up sharing
	 * a single instance.
	 */
	public static synchronized SettingsManager getInstance(){
		if(current == null) {
			current = new SettingsManager();
		}
		return current;
	}
	
	public void setPort(int newPort, SharedPreferences settings){
		if(settings!=null){
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(Constants.SERVER_IP_PORT_PREFERENCE, newPort);
			// commit writes synchronously on the calling thread; the same pattern is used by every
			// setter here.
			editor.commit();
		}
	}

	public int getPort(SharedPreferences settings){
		// Two different fallbacks: 0 when settings is null, and Constants.SERVER_PORT when
		// settings exists but the key was never written.
		int port = 0;
		
		if(settings != null){
			port = settings.getInt(Constants.SERVER_IP_PORT_PREFERENCE, Constants.SERVER_PORT);
		}
		return port;
	}
	
	public String getIp(SharedPreferences settings){
		// As with the port, a null settings gives "" while a missing key gives
		// Constants.SERVER_IP.
		String ip = "";
		
		if(settings != null) {
			ip = settings.getString(Constants.SERVER_IP_PREFERENCE, Constants.SERVER_IP);
		}
		return ip;
	}
	
	public void setIp(String newIp, SharedPreferences settings){
		if(settings != null){
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(Constants.SERVER_IP_PREFERENCE, newIp);
			editor.commit();
		}
	}
	
	public boolean isDebugMode(SharedPreferences settings){
		boolean debugMode = false;
		
		if(settings != null) {
			debugMode = settings.getBoolean(Constants.SERVER_DEBUG_MODE_PREFERENCE, false);
		}
		return debugMode;
	}
	
	public void setDebugMode(boolean isDebugMode, SharedPreferences settings){
		if(settings != null){
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(Constants.SERVER_DEBUG_MODE_PREFERENCE, isDebugMode);
			editor.commit();
		}
	}
	
	public void setFarmGUID(String farmGUID, SharedPreferences settings){
		if(settings != null){
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(Constants.SETTINGS_FARMGUID, farmGUID);
			editor.commit();
		}
	}
	
	public String getFarmGUID(SharedPreferences settings){
		String farmGUID = "";
		
		if(settings != null) {
			// The empty-string default is what LoginFragment treats as "not logged in".
			farmGUID = settings.getString(Constants.SETTINGS_FARMGUID, "");
		}
		return farmGUID;
	}
	
	public void setUserEmail(String email, SharedPreferences settings){
		if(settings != null){
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(Constants.SETTINGS_USER_EMAIL, email);
			editor.commit();
		}
	}
	
	public String getUserEmail(SharedPreferences settings){
		String userEmail = "";
		
		if(settings != null) {
			userEmail = settings.getString(Constants.SETTINGS_USER_EMAIL, "");
		}
		return userEmail;
	}

	public void setQueueData(ArrayList<String> queue, SharedPreferences settings){
		if(settings != null){
			SharedPreferences.Editor editor = settings.edit();
			
			// A null queue removes the key, so getQueueData later returns null; an empty list is
			// stored as "[]" and reads back as an empty list.
			if (queue != null)
			{
				// a JSON list keeps repeated records and their order, which a set would not
				editor.putString(Constants.SETTINGS_DATA_QUEUE, new JSONArray(queue).toString());
			}
			else
				editor.remove(Constants.SETTINGS_DATA_QUEUE);
			
			editor.commit();
		}
	}

	public ArrayList<String> getQueueData(SharedPreferences settings){
		ArrayList<String> dataQueue = null;
		
		if(settings != null) {
			// getString throws ClassCastException when the key holds a value of another type, and
			// the first catch below depends on that.
			try {
				String json = settings.getString(Constants.SETTINGS_DATA_QUEUE, null);
				
				if( json != null) {
					JSONArray list = new JSONArray(json);
					dataQueue = new ArrayList<String>();
					// Order and repeats survive the round trip, e.g. stored ["r1","r1","r2"] reads
					// back as three entries in that order.
					for (int i = 0; i < list.length(); i++)
						dataQueue.add(list.getString(i));
				}
			} catch (ClassCastException e) {
				// a queue stored as a set, as it was before its order was kept
				Set<String> storedSet = settings.getStringSet(Constants.SETTINGS_DATA_QUEUE, null);
				
				// Copying from the set gives an unspecified order and at most one copy of each
				// record.
				if( storedSet != null)
					dataQueue = new ArrayList<String>(storedSet);
			} catch (JSONException e) {
				// A stored string that is not a valid JSON array is rethrown as an unchecked
				// exception to the caller.
				throw new IllegalStateException(e);
			}
		}
		return dataQueue;
	}

}
