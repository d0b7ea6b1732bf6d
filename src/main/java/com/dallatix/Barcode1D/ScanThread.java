/*
 * Reads barcode scanner output from a serial port and posts it as text to an Android Handler. The
 * constructor powers the rail picked by the power code, turns the trigger off, opens the port and
 * does one read into a throwaway buffer. run then polls the input until the thread is interrupted.
 * scan pulls the trigger and schedules a trigger-off after 5 seconds, and any received data
 * cancels that timer. close cancels the timer, powers the same rail off and closes the streams and
 * the port.
 */
package com.dallatix.Barcode1D;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.pda.serialport.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

public class ScanThread extends Thread 
{
	private SerialPort mSerialPort;
	private OutputStream os;
	private InputStream is;
	private int flags = 0;
	private Handler handler;
	private String CodedFormat = "";
	private final byte START = 0x02;
	private final byte END = 0x03;
	Timer mtimer = null;
	public ScanThread(Handler handler,int port,int baudrate,int power,String codedFormat) throws SecurityException, IOException
	{
		this.handler = handler;
		// This no-argument instance is used only to switch power and the trigger. It is then
		// replaced by the instance that opens the port, and scan and close use that second
		// instance.
		mSerialPort = new SerialPort();
		this.CodedFormat = codedFormat;
		//power on
		switch(power)
		{
			case 4:
				mSerialPort.rfid_poweron();
				break;
			case 3:
				mSerialPort.psam_poweron();
				break;
			case 2: 
				mSerialPort.scaner_poweron();
				break;
			case 0: 
				mSerialPort.power3v3on();
				break;
			case 1: 
				mSerialPort.power_5Von();
				break;
		}
		mSerialPort.scaner_trigoff();
		mSerialPort = new SerialPort(port, baudrate, flags);
		is = mSerialPort.getInputStream();
		os = mSerialPort.getOutputStream();
		byte[] buf= new byte[1024 * 4 + 864];
		
		is.read(buf);
	}
	
	@Override
	public void run() 
	{	
		try 
		{
			byte[] buffer = new byte[1024 * 4];
			while (!isInterrupted())
			{
				int len = 0;
				// available() is checked first so the loop never blocks inside read and keeps
				// reaching the interrupt check. The 40 ms sleep gives the rest of a barcode time
				// to arrive, so it is read in one piece.
				if(is.available()>0)
				{
					try 
					{
						Thread.sleep(40);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
					len = is.read(buffer);
					// A read of one byte or less is dropped. Only a longer read is posted, and it
					// cancels the pending trigger-off.
					if(len > 1)
					{
						sendMessege(buffer,len,Barcode1DManager.Barcode1D);
						if(mtimer!=null)
						{
							mtimer.cancel();
						}
					}
				}
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		super.run();
	}
	
	private void sendMessege(byte[] buffer,int len,int codetype)
	{
		String data = "";
		// An empty CodedFormat uses the platform default charset. An unknown charset name leaves
		// data empty, and the message is still sent.
		if(CodedFormat.equals(""))
			data = new String(buffer,0,len);
		else
		{
			try 
			{
				data = new String(buffer,0,len,CodedFormat);
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
		}
		Bundle bundle = new Bundle();
		bundle.putString("data", data);
		Message message = new Message();
		message.what = codetype;
		message.setData(bundle);
		handler.sendMessage(message);
	}
	
	/**
	 * Each call replaces the timer, so only the latest call's 5000 ms trigger-off stays scheduled.
	 */
	public void scan()
	{
		if(mtimer!=null)
			mtimer.cancel();
		mtimer = new Timer();
		mtimer.schedule(new TimerTask() {
			@Override
			public void run() 
			{
				mSerialPort.scaner_trigoff();
			}
		} , 5000);
		// If the trigger is already on, it is turned off and held off for 50 ms, so that trigon
		// below starts from the off state.
		if(mSerialPort.scaner_trig_stat())
		{
			mSerialPort.scaner_trigoff();
			try 
			{
				Thread.sleep(50);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		//触发扫描
		mSerialPort.scaner_trigon();
	}
	
	/**
	 * power and port must match the constructor's values so that the same rail and port are
	 * released.
	 */
	public void close(int power,int port)
	{
		if(mtimer!=null)
			mtimer.cancel();
		if(mSerialPort !=null)
		{
			//power off
			switch(power)
			{
				case 4:
					mSerialPort.rfid_poweroff();
					break;
				case 3:
					mSerialPort.psam_poweroff();
					break;
				case 2: 
					mSerialPort.scaner_poweroff();
					break;
				case 0: 
					mSerialPort.power3v3off();
					break;
				case 1: 
					mSerialPort.power_5Voff();
					break;
			}
			try 
			{
				if(is != null)
				{
					is.close();
				}
				if(os != null)
				{
					os.close();
				}
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			mSerialPort.close(port);
		}
	}

}
