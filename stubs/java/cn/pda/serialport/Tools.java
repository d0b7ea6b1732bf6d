/* Stand-in for the PDA vendor's Tools class; the device's SDK provides the real one. */
package cn.pda.serialport;

public class Tools {
	/** The first size bytes as upper-case hex, two digits a byte. */
	public static String Bytes2HexString(byte[] b, int size) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < size; i++)
			hex.append(String.format("%02X", b[i]));
		return hex.toString();
	}
}
