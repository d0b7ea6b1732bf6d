/*
 * Reads card IDs from a serial reader and delivers them to an Android Handler. Open powers the
 * port and starts a polling thread, which stays idle until Start is called; Pause stops reporting
 * and Close ends the thread. Each burst of bytes is read as one frame, checked, and formatted as
 * raw text or a padded decimal. The port, stream, thread and handler are static and shared, while
 * the two flags belong to each instance.
 */
package com.dallatix.LF125K;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class Lf125KManager {
	/**
	 * These settings are read when Open and Close run, so changes take effect on the next Open.
	 */
	public static int Port = 14;
	public static int Power = 3;
	public static int BaudRate = 9600;
	public static boolean Hex = false;
	public static int LF = 1004;
	private static SerialPort mSerialPort;
	private static InputStream mInputStream;
	private static ReadThread mReadThread;
	private static Handler handler;
	/**
	 * runFlag keeps the read loop alive, and startFlag decides whether the loop reads and reports.
	 */
	private volatile boolean runFlag = true;
	private volatile boolean startFlag = false;

	/**
	 * Resets startFlag, so a new reader stays quiet until Start is called. Returns false if
	 * opening the port throws.
	 */
	public boolean Open(Handler han)
	{
		startFlag = false;
		runFlag = true;
		handler = han;
		try {
			mSerialPort = new SerialPort();
			mSerialPort = new SerialPort(Port, BaudRate, 0);
			// Power selects which supply line to enable, and Close must switch off the same one.
			// Any value outside 0 to 4 leaves power untouched.
			switch (Power) {
			case 0:
				mSerialPort.power3v3on();

				break;
			case 1:
				mSerialPort.power_5Von();
				break;
			case 2:
				mSerialPort.scaner_poweron();
				break;
			case 3:
				mSerialPort.psam_poweron();
				break;
			case 4:
				mSerialPort.rfid_poweron();
				break;
			default:
				break;
			}
			mInputStream = mSerialPort.getInputStream();
			mReadThread = new ReadThread();
			mReadThread.start();
		    Log.e("open", Port+":"+Power+":"+BaudRate);
			return true;
		} catch (SecurityException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void SetHandler(Handler han)
	{
		handler = han;
	}

	public void Pause()
	{
		startFlag = false;
	}

	public void Start()
	{
		startFlag = true;
	}

	public boolean Close()
	{
		
		Log.e("125K", "Close"+Port+Power);
		// Clearing runFlag is what ends the loop; the interrupt only cuts short a sleep in
		// progress.
		if (mReadThread != null) {
			startFlag = false;
			runFlag=false;
			mReadThread.interrupt();
		}
		try {
			if (mInputStream != null)
				mInputStream.close();
			} catch (IOException e) {
			e.printStackTrace();
			return false;	
		}
		if (mSerialPort != null) 
			mSerialPort.close(Port);
		
		// This relies on Power being unchanged since Open, so the matching supply is turned off.
		switch (Power) {
		case 0:
			mSerialPort.power3v3off();

			break;
		case 1:
			mSerialPort.power_5Voff();
			break;
		case 2:
			mSerialPort.scaner_poweroff();
			break;
		case 3:
			mSerialPort.psam_poweroff();
			break;
		case 4:
			mSerialPort.rfid_poweroff();
			break;
		default:
			break;
		}
		
		return true;
	}

	private String handleData2hex(byte[] data) {
		if (data == null) {
			return null;
		}
		if (data[0] != 2) {
			return null;
		}
	
		// A frame must start with byte 2 and be longer than 10 bytes. The ten bytes after the
		// start byte are returned as ASCII text.
		if (data.length > 10) {
		
			byte ValidData[] = new byte[10];
			System.arraycopy(data, 1, ValidData, 0, ValidData.length);

			try {
				return new String(ValidData,"US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
				
		}
		
		return null;
	}
	
	private static String handleData(byte[] data) {
		if (data == null) {
			return null;
		}
		if (data[0] != 2) {
			return null;
		}
		if (data.length > 10) {
			byte hex[] = new byte[6];
			System.arraycopy(data, 5, hex, 0, hex.length);
			String result = "";
			// Six ASCII characters from offset 5 are parsed as hex. For example, "00A1B2" gives
			// 41394.
			int len = Integer.parseInt(new String(hex), 16);
			result += len;
			len = result.length();

			// Pads the result to ten digits, so 41394 becomes "0000041394". Results shorter than
			// five digits are not padded.
			switch (len) {
			case 5:
				result = "00000" + result;
				break;
			case 6:
				result = "0000" + result;
				break;
			case 7:
				result = "000" + result;
				break;
			case 8:
				result = "00" + result;
				break;
			case 9:
				result = "0" + result;
				break;
			default:
				break;
			}
			return result;
		}
		return null;
	}
	
	private static String handleData2d(byte[] data) {
		if (data == null) {
			return null;
		}
		if (data[0] != 2) {
			return null;
		}

		if (data.length > 10) {
		
			byte ValidData[] = new byte[10];
			System.arraycopy(data, 1, ValidData, 0, ValidData.length);

			try {
				return new String(ValidData,"US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
				
		}
		
		return null;
	}

	private static byte[] read() {
		try {
			int count;
			if ((count = mInputStream.available()) > 0) {
				Log.e("ReadThread", "" + count);
				// The 10 ms wait lets the rest of the frame arrive, so one read takes the whole
				// burst.
				Thread.sleep(10);
				count = mInputStream.available();
				byte readData[] = new byte[count];
				mInputStream.read(readData);
				Log.e("MainActivity ReadThread", Tools.Bytes2HexString(readData, count));
				// Bursts of three bytes or fewer are read and then dropped.
				if(count>3)
					return readData;
			}
			Thread.sleep(10);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Each of the ten bytes after the start byte must appear in the 16-entry table, or the frame
	 * is rejected.
	 */
	private static boolean checkByte(byte[] data)
	{	
		int DataLen=10;
		byte ValidData[]=new byte[DataLen];        //ID
		System.arraycopy(data,1,ValidData,0,ValidData.length);
		byte[] ByteBuf=new byte[]{0x30,0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,0x41,0x42,0x43,0x44,0x45,0x46};
		Log.e("idb", Tools.Bytes2HexString(ValidData,DataLen));
		for(int i=0;i<DataLen;i++)
			if(!containsByte(ValidData[i],ByteBuf))
				return false;
		return true;
	}
	private static boolean containsByte(byte value,byte[] values) {
		 
		for (int i = 0; i < values.length; i++) {
			if (value == values[i]) {
				return true;
			}
		}
		return false;
	}
	private class ReadThread extends Thread {
		byte[] buffer,idBytes = new byte[4];
		int size,available;
		byte[] respBytes;

		@Override
		public void run() {
			super.run();
			while (runFlag) { 
				buffer = new byte[128];
				if (startFlag) { 
		
					if(mInputStream==null)
					return;
									
					respBytes = read();
					
                    if(respBytes!= null)
					{		
						String id = handleData2hex(respBytes);
                    
						// handleData2hex runs first because it checks the start byte and length
						// before checkByte reads at fixed offsets.
						if (id != null && checkByte(respBytes))
						{
							// If Hex is true, the raw ten-character ID is sent; otherwise the
							// decimal form from handleData is sent.
							if (Hex) 
								sendMSG(id);
							else {
								sendMSG(handleData(respBytes));
							}
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Receivers match on what == LF and read the ID from the "data" key of the Bundle.
		 */
		private void sendMSG(String data) {
			Bundle b = new Bundle();
			b.putString("data", data);
			Message msg = new Message();
			msg.what = LF;
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
}
