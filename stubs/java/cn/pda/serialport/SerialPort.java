/*
 * Stand-in for the PDA vendor's serial-port and power class; the device's SDK provides the real
 * one. A serial line is the file named by system property "serialport.path" ("%d" takes the port
 * number, default /dev/ttyS%d): whoever plays the module appends its bytes to that file. The power
 * rails and GPIO lines have no hardware here and do nothing; the scanner trigger is one line shared
 * by every instance.
 */
package cn.pda.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	private static volatile boolean scanerTrigger = false;
	private InputStream mInputStream;
	private OutputStream mOutputStream;

	/** A handle for the power rails and the trigger alone. */
	public SerialPort() {
	}

	public SerialPort(int port, int baudrate, int flags) throws SecurityException, IOException {
		File line = new File(String.format(System.getProperty("serialport.path", "/dev/ttyS%d"), port));
		mInputStream = new FileInputStream(line);
		mOutputStream = new FileOutputStream(line, true);
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	public void close(int port) {
		try {
			if (mInputStream != null)
				mInputStream.close();
			if (mOutputStream != null)
				mOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void scaner_trigon() {
		scanerTrigger = true;
	}

	public void scaner_trigoff() {
		scanerTrigger = false;
	}

	public boolean scaner_trig_stat() {
		return scanerTrigger;
	}

	public void rfid_poweron() {
	}

	public void rfid_poweroff() {
	}

	public void psam_poweron() {
	}

	public void psam_poweroff() {
	}

	public void scaner_poweron() {
	}

	public void scaner_poweroff() {
	}

	public void power3v3on() {
	}

	public void power3v3off() {
	}

	public void power_5Von() {
	}

	public void power_5Voff() {
	}

	public void setGPIOlow(int gpio) {
	}

	public void setGPIOhigh(int gpio) {
	}
}
