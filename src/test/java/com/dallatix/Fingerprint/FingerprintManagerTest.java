/*
 * Tests the fingerprint manager against a module whose finger is a 256x288 8-bit grey image file
 * named by the fingerprint.image property. place writes a synthetic gradient, points the property
 * at it and returns the extracted feature, and the @After clears the property so each test starts
 * with no finger. The tests cover USB opening with denied and granted permission, capture,
 * matching, template library addresses, and the image read back as a Bitmap.
 */
package com.dallatix.Fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
public class FingerprintManagerTest {
	private static final int WIDTH = 256, HEIGHT = 288;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final FingerprintManager module = new FingerprintManager();

	/** Grey along x (finger 0), its reverse (1), or along y (2). */
	private static int grey(int finger, int x, int y) {
		// x runs 0 to 255 across the 256 columns; for finger 2, y=41 gives 41*255/287 = 36 and
		// y=287 gives 255.
		return finger == 0 ? x : finger == 1 ? 255 - x : y * 255 / (HEIGHT - 1);
	}

	/** Puts the finger on the sensor and gives its feature. */
	private byte[] place(int finger) throws Exception {
		byte[] image = new byte[WIDTH * HEIGHT];
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) grey(finger, i % WIDTH, i / WIDTH);
		File file = folder.newFile();
		Files.write(file.toPath(), image);
		// Each call writes a new temp file, so a later place replaces the finger without altering
		// an earlier image.
		System.setProperty("fingerprint.image", file.getPath());
		return module.GetChara();
	}

	@After
	public void lift() {
		System.clearProperty("fingerprint.image");
	}

	@Test
	public void opensOverUsbAndOnTheD8800() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		UsbDevice device = mock(UsbDevice.class);
		when(device.getVendorId()).thenReturn(8457);
		when(device.getProductId()).thenReturn(30264);
		when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/002");
		ShadowUsbManager usb = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
		// The device is registered with permission not yet granted.
		usb.addOrUpdateUsbDevice(device, false);
		// Open runs on another thread while this one keeps sending permission-denied broadcasts
		// and idling the main looper so they are delivered; the uptime check fails the test once
		// the looper clock, moved 500 ms each pass, reaches 30 s.
		FutureTask<Boolean> open = new FutureTask<>(() -> module.Open(false, context));
		new Thread(open).start();
		while (!open.isDone()) {
			Intent denied = new Intent("com.android.example.USB_PERMISSION");
			context.sendBroadcast(denied.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(500);
			assertTrue(SystemClock.uptimeMillis() < 30000);
		}
		// get rethrows any exception from Open; its result is not checked, only that it finished.
		open.get();
		assertTrue(module.Close());
		// With permission granted Open succeeds, both with its first argument false and with it
		// true.
		usb.addOrUpdateUsbDevice(device, true);
		assertTrue(module.Open(false, context));
		assertTrue(module.Close());
		assertTrue(module.Open(true, context));
		assertTrue(module.Close());
	}

	@Test
	public void capturesOnlyAFingerOnTheSensor() throws Exception {
		// With no image file there is no finger, so there is no feature and no detection.
		assertNull(module.GetChara());
		assertFalse(module.DetectFinger());
		assertEquals(512, place(0).length);
		assertTrue(module.DetectFinger());
	}

	@Test
	public void theSameFingerScoresAboveAnother() throws Exception {
		byte[] finger = place(0), again = module.GetChara(), other = place(1);
		// Two captures of one image must score above a capture of the mirrored gradient.
		assertTrue(module.MatchFingerprint(finger, again) > module.MatchFingerprint(finger, other));
	}

	@Test
	public void registersSearchesAndEmptiesTheLibrary() throws Exception {
		// The library is emptied first so templates from other tests cannot take addresses 0 to 2.
		assertTrue(module.EmptyAllChara());
		byte[] first = place(0), second = place(1), unknown = place(2);
		// Two different fingers are refused with -1; each accepted registration takes the lowest
		// free address.
		assertEquals(-1, module.RegisterFingerprint(first, second, 200));
		assertEquals(0, module.RegisterFingerprint(first, first, 200));
		assertEquals(1, module.RegisterFingerprint(second, second, 200));
		assertEquals(2, module.GetFreeAddress());
		assertEquals(1, module.SearchFingerprint(second));
		assertEquals(-1, module.SearchFingerprint(unknown));
		assertEquals(2, module.RegisterFingerprint(unknown, unknown, 200));
		assertTrue(module.EmptyChara(1));
		assertEquals(-1, module.SearchFingerprint(second));
		// Address 1, freed by EmptyChara, is reused before address 3.
		assertEquals(1, module.RegisterFingerprint(second, second, 200));
		assertEquals(2, module.SearchFingerprint(unknown));
		assertEquals(0, module.SearchFingerprint(first));
		assertTrue(module.EmptyAllChara());
		assertEquals(0, module.GetFreeAddress());
	}

	@Test
	public void theImageIsTheFingerOnTheSensor() throws Exception {
		assertNull(module.GetFingerprintImage());
		place(2);
		Bitmap image = module.GetFingerprintImage();
		assertEquals(WIDTH, image.getWidth());
		assertEquals(HEIGHT, image.getHeight());
		// This checks rows 0, 41 and so on up to 287 in column 7; the gradient runs along y, so a
		// vertically flipped image would fail.
		for (int y = 0; y < HEIGHT; y += 41) {
			int grey = grey(2, 7, y);
			assertEquals(Color.rgb(grey, grey, grey), image.getPixel(7, y));
		}
	}
}
