/*
 * Runs a three-step handshake over a connected socket. It sends a command built from the current
 * time, then the same formatted time passed through a checksum-based transform, then a final
 * command, and succeeds only if every reply passes its check. initCom must run first because it
 * sets the sOut and sIn streams that sendData uses.
 */
package com.zaltavan.wifi;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utility 
{
	OutputStream sOut = null;
	InputStream sIn = null;
	Socket _socket = null;
	boolean enableDebug = false;
	
	/**
	 * Returns false for a null or unconnected socket or if any step throws; one Date serves both
	 * time strings so they match.
	 */
	public boolean initCom(Socket _socIn)
	{
		String cmd;
		String response;
		boolean retValue = false;
		_socket = _socIn;
		if(_socket!=null && _socket.isConnected())
		{
			try{
				sIn = _socket.getInputStream();
				sOut = _socket.getOutputStream();
				DateFormat dateFormat = new SimpleDateFormat("");
				Date date = new Date();
				cmd = "" + dateFormat.format(date) + "";
				response = sendData(cmd);
				if(enableDebug)
				{
					Log.d("",""+cmd);
					Log.d("",""+response);
				}
				if (response.contains(""))
				{
					cmd = "" + encrypt_string(dateFormat.format(date)) + "";
					response = sendData(cmd);
					if(enableDebug)
					{
						Log.d("",""+cmd);
						Log.d("",""+response);
					}
					if (response.contains(""))
					{
						cmd = "";
						response = sendData(cmd);
						if(enableDebug)
						{
							Log.d("",""+cmd);
							Log.d("",""+response);
						}
						if(response.contains(""))
							retValue = true;
					}
				}
			}catch(Exception e)
			{
				if(enableDebug)
					Log.d("",""+e.getMessage());
			}
		}
		return retValue;
	}
	
	/**
	 * Does a single read of up to 4096 bytes, so a longer or split reply is truncated; at end of
	 * stream read returns -1, the array allocation throws, and the empty string is returned.
	 */
	private String sendData(String _msg)
	{	
			String _response = "";
			try
			{
				sOut.write(_msg.getBytes());
				byte buffer[] = new byte[4096]; 
		        int retSize = sIn.read(buffer, 0, buffer.length);
		        byte tempdata [] = new byte [retSize];
		        System.arraycopy(buffer, 0, tempdata, 0, retSize);
		        _response = new String(tempdata);
			}catch (Exception e) 
			{
				if(enableDebug)
					Log.d("",""+e.getMessage());
			}
			return _response;
	}
	
	private String encrypt_string(String string_data)
	{
		byte rotate, char_checksum;
		byte i, j;
		if(string_data.length() == 0)
			return "";
	
		String enc_data_s = "";
		
		byte enc_data[] = new byte[string_data.length()];
	
		// j runs down from the last index while i runs up, so output bytes are stored in reverse
		// order.
		j = (byte) (string_data.length() - 1);
		
		for(i=0; i<string_data.length(); i++, j--)
		{
			// Each output byte depends on the checksum of the suffix starting at i.
			char_checksum = calc_chksm(string_data.substring(i), string_data.length() - i);
	
			rotate = (byte) (j + 32);
			char_checksum = (byte) (char_checksum ^ rotate);
	
			rotate  = (byte) (j ^ i);
			char_checksum = (byte) (char_checksum + rotate);
	
			//make readable characters
			if(char_checksum < ' ' || char_checksum > '~')
				char_checksum = (byte) ((char_checksum & 0x4e) + '0');
	
			enc_data[j] = char_checksum;
		}
	
		for(int k=0; k<enc_data.length; k++)
		{
			enc_data_s += (char)enc_data[k];
		}
		return enc_data_s;
	
	}
	
	private byte calc_chksm(String data_s,  int length_s)
	{
		int index = 0;
		byte data;
		byte chk_sum=0;
	
		while(index < length_s)
		{
			data = (byte) (data_s.charAt(index++) & 0xFF);
			chk_sum = (byte) (data ^ chk_sum);
		}
		// Keeps the low six bits and adds 0x40, giving 0x40 to 0x7F; an XOR of 0x41 yields 0x01 +
		// 0x40 = 0x41.
		chk_sum = (byte) ((chk_sum & 0x3F) + 0x40);
		return chk_sum;
	}

}
