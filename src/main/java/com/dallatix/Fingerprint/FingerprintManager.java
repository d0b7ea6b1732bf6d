/*
 * Drives a fingerprint module through the android060 native wrapper, reached over USB in one of
 * two ways. Open powers the module through SerialPort, waits 8 seconds, opens the device, checks
 * the password in pPassword and sets the image size. Open must succeed before the capture and
 * template methods are used. Templates pass through the module's numbered char buffers: GetChara
 * captures into buffer 1 and uploads it, and MatchFingerprint loads two templates into buffers 1
 * and 2 and compares them. SearchFingerprint, GetFreeAddress and RegisterFingerprint work between
 * these buffers and the stored library. Close releases the device, the USB connection and the
 * power.
 */
package com.dallatix.Fingerprint;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.za.android060;

import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class FingerprintManager 
{
	private android060 device = new android060();
	int DEV_ADDR = -1;   //通讯地址，默认值0xffffffff，即可与任何地址的上位机通讯	
	private SerialPort mSerialport;
	private UsbDeviceConnection mConnection;
	
	private Context context;
	
	private int defDeviceType = 5;
	/**
	 * Passed to ZAZSetImageSize after every open, whichever path was taken.
	 */
	private int IMG_SIZE = 0;
	private char[] pPassword = new char[4];
	
	/**
	 * Used only to log the milliseconds taken by the USB permission and open steps.
	 */
	long time = 0;

	public boolean Open(boolean Is8800,Context context)
	{
		this.context = context;
		mSerialport = new SerialPort();
		//power on
		mSerialport.rfid_poweron();
		mSerialport.power_5Von();
		// GPIO 141 is set low here and set high again in Close.
		mSerialport.setGPIOlow(141);
		//wait
		try 
		{
			// Blocks the calling thread for 8 seconds before any device access.
			Thread.sleep(8000);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		if(Is8800)
		{
			// 只给本应用读写权限 "/dev/bus/usb/00*/*"
			LongDunD8800_CheckEuq();
			Log.e("defDeviceType","defDeviceType...");
			// This path passes -1 instead of a file descriptor, after the root permission change
			// above.
			int dev_opened = device.ZAZOpenDeviceEx(-1,  // 指纹模块设备描述符
					defDeviceType,  // 指纹模块外接设备类型（0~5）
					0, // 设备的VID
					0, // 设备的PID
					0, // 驱动的业务VID
					0); // 驱动的业务PID
			boolean pwd_vfy = false;
			// The password is checked only if the open returned 1. The image size is set either
			// way, and true means both the open and the password check succeeded.
			if(1 == dev_opened){
				int nRet =device.ZAZVfyPwd(DEV_ADDR, pPassword);
				if(0 == nRet){
					pwd_vfy = true;
				}else{
					pwd_vfy = false;
				}
			}
			device.ZAZSetImageSize( IMG_SIZE );
			return (pwd_vfy);
		}
		else
		{
			time = System.currentTimeMillis();
			// A result of 0 is still passed to ZAZOpenDeviceEx. It arises when no device matched,
			// permission was refused or openDevice failed.
			int fd = getrwusbdevices();
			Log.e("fd",fd+":"+(System.currentTimeMillis()-time)+"");
			int status = device.ZAZOpenDeviceEx(fd,
					// 指纹模块设备描述符
					defDeviceType,  // 指纹模块外接设备类型（0~5）
					0, // 设备的VID
					0, // 设备的PID
					0, // 驱动的业务VID
					0); // 驱动的业务PID
			Log.e("status",status+":"+(System.currentTimeMillis()-time)+"");
			boolean pwd_vfy = false;
			if(1 == status)
			{
				status = device.ZAZVfyPwd(DEV_ADDR, pPassword);
				if(status == 0)
					pwd_vfy=true;
			}
			device.ZAZSetImageSize( IMG_SIZE );
			return (pwd_vfy);
		}
	}
	
	public byte[] GetChara()
	{
		byte[] chara=null;
		int status = device.ZAZGetImage(DEV_ADDR);
		if( status == 0)
		{
			status = device.ZAZGenChar(DEV_ADDR,1); // 保存在内存1中
			if (status == 0) 
			{
				// Capture, feature generation into buffer 1 and upload must each return 0, or null
				// is returned. The full 512-byte array is returned, and the length written to len
				// is not used.
				int[] len = new int[2];
				chara=new byte[512];
				status = device.ZAZUpChar(DEV_ADDR, 1,chara, len); 
				if (status == 0){
					String strBuf = Tools.Bytes2HexString(chara,chara.length);
					Log.e("", strBuf);
					return chara;
				}
			}
		}
		return null;
	}
	
	public int MatchFingerprint(byte[] buff1,byte[] buff2)
	{
		// Returns the module's score from Result[0], or 0 if any step fails, so a failure looks
		// the same as a score of 0. Afterwards buffer 1 still holds buff1.
		int status = device.ZAZDownChar(DEV_ADDR,1,buff1,buff1.length);
		if(status == 0)
		{
			status = device.ZAZDownChar(DEV_ADDR,2,buff2,buff2.length);
			if(status == 0)
			{
				int[] Result = new int[10]; // 存放比对结果
				status = device.ZAZMatch( DEV_ADDR, Result);  // 比对内存1与内存2中的特征
				if(status == 0)
				{
					return Result[0];
				}
			}
		}
		return 0;
	}
	
	public boolean DetectFinger()
	{
		// Detection is a full capture and template upload, so it is true only when every step of
		// GetChara succeeds.
		byte[] buff = GetChara();
		return buff!=null;
	}
	
	public Bitmap GetFingerprintImage()
	{
		int status = device.ZAZGetImage(DEV_ADDR);       // 采集指纹
		if( 0 == status) 
		{
			int[] len = new int[2];
			// The uploaded image is written as a BMP to a fixed path, which each call overwrites,
			// and then decoded from that file. The conversion's status is not checked, and
			// decodeFile returns null if the file cannot be decoded.
			char[] pImgData = new char[256*288];
			status = device.ZAZUpImage(DEV_ADDR, pImgData, len); // 上传图像
			if (status != 0)
				return null;
			status = device.ZAZImgData2BMP(pImgData, "/mnt/sdcard/fingerprint.bmp");  // 用于图片查看
			return BitmapFactory.decodeFile("/mnt/sdcard/fingerprint.bmp");
		}
		return null;
	}
	
	public int SearchFingerprint(byte[] buff)
	{
		int[] searchResultSingle = new int[1];
		int status = device.ZAZDownChar(DEV_ADDR,1,buff,buff.length);
		if(status == 0)
		{
			// Returns searchResultSingle[0] only when both the download and the search return 0;
			// otherwise -1.
			status = device.ZAZHighSpeedSearch(DEV_ADDR,1,0,1000, searchResultSingle);
			if(status == 0)
				return searchResultSingle[0];
		}
		return -1;
	}
	
	public int GetFreeAddress()
	{
		// The next address is the first page that holds no template; with Result[0] templates,
		// one of pages 0 to Result[0] is free. Probing loads pages into buffer 2.
		int[] Result = new int[10];
		int status = device.ZAZTemplateNum(DEV_ADDR, Result);
		if( 0 == status)
		{
			int addr = 0;
			// Worked case: with 3 templates on pages 0, 1 and 2, every load succeeds and the loop
			// stops at 3, which equals Result[0]. If page 1 were empty instead, the load fails
			// there and 1 is returned. -1 means the template count could not be read.
			while(addr < Result[0] && device.ZAZLoadChar(DEV_ADDR, 2, addr) == 0)
				addr++;
			return addr;
		}
		return -1;
	}
	
	public boolean EmptyAllChara()
	{
		int status = device.ZAZEmpty(DEV_ADDR);  // 清空指纹库
		if (0 == status )
			return true;
		return false;
	}
	
	public boolean EmptyChara(int Addr)
	{
		// Deletes starting at Addr with a count of 1.
		int status = device.ZAZDelChar(DEV_ADDR,Addr,1);  // 删除模块中某一个指纹
		if (0 == status)
			return true;
		return false;
	}
	
	public int RegisterFingerprint(byte[] buff1,byte[] buff2,int score)
	{
		// GetFreeAddress loads only into buffer 2, so after MatchFingerprint buffer 1 still holds
		// buff1 when ZAZStoreChar stores it. The result is the address, -1 when the match score is
		// below score, or -2 when storing fails.
		int addr = GetFreeAddress();
		if(MatchFingerprint(buff1,buff2) < score)
			return -1;
		// 将内存1中的特征存入模块
		if(device.ZAZStoreChar(DEV_ADDR,1,addr) == 0)
			return addr;
		return -2;
	}
	
	public boolean Close()
	{
		// Returns true only if the native close returned 1. The USB connection and power are
		// released regardless.
		int dev_closed = device.ZAZCloseDeviceEx();
		if(mConnection!=null)
			mConnection.close();
		if(mSerialport!=null)
		{
			mSerialport.setGPIOhigh(141);
			mSerialport.rfid_poweroff();
			mSerialport.power_5Voff();
		}
		return (1 == dev_closed);
	}
	
	/**
	 * Finds the first USB device with vendor 8457 and product 30264, asks for permission and opens
	 * it. It returns the connection's file descriptor, or 0 if nothing matched, permission was not
	 * granted or openDevice returned null. The connection is kept in mConnection so that Close can
	 * release it.
	 */
	private int getrwusbdevices() {
		UsbManager mUsbManager=(UsbManager) context.getSystemService(Context.USB_SERVICE);
	  
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		UsbDevice usbDevice=null;
		int ret = 0;
		int pid,vid;
		
    	String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    	PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);	
    	IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
    	// Set by the permission broadcast, so a refusal in the dialog also ends the wait below.
    	final AtomicBoolean answered = new AtomicBoolean();
    	BroadcastReceiver receiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context ctx, Intent intent) {
    			answered.set(true);
    		}
    	};
    	// Registered before any requestPermission call so the reply cannot be missed, and
    	// unregistered before returning.
    	context.registerReceiver(receiver, filter);
		    	  
		while(deviceIterator.hasNext()){
			usbDevice = deviceIterator.next();
		    pid = usbDevice.getProductId();
			vid = usbDevice.getVendorId();
			 if(vid == 8457 && 30264 == pid){
					mUsbManager.requestPermission(usbDevice, mPermissionIntent);
					 
					// Polls once a second until the user grants permission or answers the dialog.
					while(!mUsbManager.hasPermission(usbDevice) && !answered.get()){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}	
					}

					if(mUsbManager.hasPermission(usbDevice))
					{								
						mConnection = mUsbManager.openDevice(usbDevice);
						if(mConnection != null)
						{
							ret = mConnection.getFileDescriptor();
						}
						else
						{
							ret = 0;
						}
					}
					// Stops after the first matching device, whether or not permission was
					// granted.
					break;
			 }
	  } 
	  context.unregisterReceiver(receiver);
	 return ret;
	}
	
	private int LongDunD8800_CheckEuq(){
		String dev_path = "/dev/bus/usb/00*/*";
	    String check_msg = " check path:";
		Log.d("*** LongDun D8800 ***", check_msg + dev_path);
		
	    // Runs chown and chmod through su over all USB device nodes, so that this app alone (and
	    // their group) may use them; this needs a rooted device. On failure it returns 0, but Open
	    // ignores the result.
	    String command = "chown " + android.os.Process.myUid() + " " + dev_path + "; chmod 660 " + dev_path;
	    Log.d("*** LongDun D8800 ***", " exec command:" + command);

        try {
            // waitFor makes the permission change finish before Open goes on to ZAZOpenDeviceEx.
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream stream = new DataOutputStream(process.getOutputStream());
            stream.writeBytes(command + "\n");
            stream.writeBytes("exit\n");
            stream.flush();
            process.waitFor();
	    } 
        catch (Exception e) 
        {
        	Log.d("*** DEBUG ***", "Unexpected error - Here is what I know: "+e.getMessage());
        	return 0;
        }
    return 1;
   }
}
