/*
 * Holds all scanner settings in static fields. Open passes the handler and the current Port,
 * BaudRate, Power and CodedFormat to a new ScanThread and starts it. Scan then pulls its trigger,
 * and Close interrupts it and powers it down. Settings must be set before Open, because the thread
 * copies them when it is built.
 */
package com.dallatix.Barcode1D;

import android.os.Handler;

import java.io.IOException;

public class Barcode1DManager
{
	/**
	 * Message.what value that marks the decoded barcode text posted to the handler.
	 */
	public static int Barcode1D = 1001;
	public static int Port;
	public static int BaudRate = 9600;
	public static int Power = 2;
	private static String CodedFormat = "";
	private static Handler mhandler = null;
	private static ScanThread scanThread;
	
	public boolean Open(Handler handler)
	{
		mhandler =  handler;
		try
		{
			scanThread = new ScanThread(mhandler,Port,BaudRate,Power,CodedFormat);
			scanThread.start();
		}
		catch (SecurityException e) 
		{
			e.printStackTrace();
			return false;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public void Scan()
	{
		if(scanThread!=null)
			scanThread.scan();
	}
	
	public boolean Close()
	{
		if(scanThread!=null)
		{
			// The thread is interrupted first so its read loop stops before close() shuts the
			// streams it reads from.
			scanThread.interrupt();
			scanThread.close(Power,Port);
		}
		else
			return false;
		return true;
	}
	
	public void SetCodedFormat(String format)
	{
		CodedFormat = format;
	}
}
