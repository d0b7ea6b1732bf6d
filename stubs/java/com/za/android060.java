/*
 * Stand-in for the fingerprint module's vendor class (a device, not rebuilt here): the module in
 * memory. The finger on the sensor is a raw 8-bit grey image of 256x288 bytes in the file named by
 * system property "fingerprint.image"; with no such file there is no finger. 0 is success.
 */
package com.za;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

public class android060 {
	private static final int WIDTH = 256, HEIGHT = 288, CHAR_SIZE = 512;
	private static final int NO_FINGER = 2, NOT_FOUND = 9, FAILED = 1, WRONG_PASSWORD = 0x13;
	/** Search reports only templates that score at least this. */
	private static final int MATCH_THRESHOLD = 200;
	/** The module's flash: one template library a process. */
	private static final Map<Integer, byte[]> library = new TreeMap<>();
	private final char[] password = new char[4];
	private byte[] image;
	private final byte[][] charBuffers = new byte[3][CHAR_SIZE];

	public int ZAZOpenDeviceEx(int fd, int deviceType, int vid, int pid, int driverVid, int driverPid) {
		return 1;
	}

	public int ZAZCloseDeviceEx() {
		return 1;
	}

	public int ZAZVfyPwd(int addr, char[] pwd) {
		return java.util.Arrays.equals(pwd, password) ? 0 : WRONG_PASSWORD;
	}

	public void ZAZSetImageSize(int size) {
	}

	public int ZAZGetImage(int addr) {
		String path = System.getProperty("fingerprint.image");
		if (path == null || !new File(path).isFile())
			return NO_FINGER;
		try {
			byte[] raw = Files.readAllBytes(new File(path).toPath());
			image = new byte[WIDTH * HEIGHT];
			System.arraycopy(raw, 0, image, 0, Math.min(raw.length, image.length));
			return 0;
		} catch (IOException e) {
			return FAILED;
		}
	}

	/** The feature is the mean grey of each 16x9 block of the image, 16 blocks across, 32 down. */
	public int ZAZGenChar(int addr, int bufferId) {
		if (image == null)
			return FAILED;
		for (int i = 0; i < CHAR_SIZE; i++) {
			int sum = 0;
			for (int y = 0; y < 9; y++)
				for (int x = 0; x < 16; x++)
					sum += image[(i / 16 * 9 + y) * WIDTH + i % 16 * 16 + x] & 0xFF;
			charBuffers[bufferId][i] = (byte) (sum / (16 * 9));
		}
		return 0;
	}

	public int ZAZUpChar(int addr, int bufferId, byte[] chara, int[] len) {
		System.arraycopy(charBuffers[bufferId], 0, chara, 0, Math.min(chara.length, CHAR_SIZE));
		len[0] = CHAR_SIZE;
		return 0;
	}

	public int ZAZDownChar(int addr, int bufferId, byte[] chara, int len) {
		charBuffers[bufferId] = new byte[CHAR_SIZE];
		System.arraycopy(chara, 0, charBuffers[bufferId], 0, Math.min(len, CHAR_SIZE));
		return 0;
	}

	/** 255 less the mean difference of the two features: 255 for identical ones. */
	private static int score(byte[] a, byte[] b) {
		int diff = 0;
		for (int i = 0; i < CHAR_SIZE; i++)
			diff += Math.abs((a[i] & 0xFF) - (b[i] & 0xFF));
		return 255 - diff / CHAR_SIZE;
	}

	public int ZAZMatch(int addr, int[] result) {
		result[0] = score(charBuffers[1], charBuffers[2]);
		return 0;
	}

	public int ZAZStoreChar(int addr, int bufferId, int page) {
		if (page < 0)
			return FAILED;
		library.put(page, charBuffers[bufferId].clone());
		return 0;
	}

	public int ZAZLoadChar(int addr, int bufferId, int page) {
		if (!library.containsKey(page))
			return FAILED;
		charBuffers[bufferId] = library.get(page).clone();
		return 0;
	}

	public int ZAZDelChar(int addr, int page, int count) {
		for (int i = page; i < page + count; i++)
			library.remove(i);
		return 0;
	}

	public int ZAZEmpty(int addr) {
		library.clear();
		return 0;
	}

	public int ZAZTemplateNum(int addr, int[] result) {
		result[0] = library.size();
		return 0;
	}

	public int ZAZHighSpeedSearch(int addr, int bufferId, int start, int count, int[] result) {
		int best = MATCH_THRESHOLD - 1;
		int found = NOT_FOUND;
		for (Map.Entry<Integer, byte[]> template : library.entrySet()) {
			int page = template.getKey(), score = score(charBuffers[bufferId], template.getValue());
			if (page >= start && page < start + count && score > best) {
				best = score;
				result[0] = page;
				found = 0;
			}
		}
		return found;
	}

	public int ZAZUpImage(int addr, char[] imgData, int[] size) {
		if (image == null)
			return FAILED;
		for (int i = 0; i < Math.min(imgData.length, image.length); i++)
			imgData[i] = (char) (image[i] & 0xFF);
		size[0] = image.length;
		return 0;
	}

	/** Writes the image as an 8-bit grey BMP, making the file's folder. */
	public int ZAZImgData2BMP(char[] imgData, String path) {
		int offset = 14 + 40 + 1024;
		ByteBuffer bmp = ByteBuffer.allocate(offset + WIDTH * HEIGHT).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(offset);
		bmp.putInt(40).putInt(WIDTH).putInt(HEIGHT).putShort((short) 1).putShort((short) 8);
		bmp.putInt(0).putInt(WIDTH * HEIGHT).putInt(0).putInt(0).putInt(256).putInt(0);
		for (int grey = 0; grey < 256; grey++)
			bmp.put((byte) grey).put((byte) grey).put((byte) grey).put((byte) 0);
		for (int y = HEIGHT - 1; y >= 0; y--)
			for (int x = 0; x < WIDTH; x++)
				bmp.put((byte) imgData[y * WIDTH + x]);
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bmp.array());
			return 0;
		} catch (IOException e) {
			return FAILED;
		}
	}
}
