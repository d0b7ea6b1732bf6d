/*
 * Drives the 1D barcode scanner through a serial line that is a temporary file: each test appends
 * the bytes the scanner would send and waits on a recording handler for the decoded code. The
 * tests check delivery, the trigger's timeout, failure on a missing line, and decoding by the set
 * coded format.
 */
package com.dallatix.Barcode1D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.pda.serialport.SerialPort;
import com.dallatix.RecordingHandler;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Barcode1DManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Barcode1DManager scanner = new Barcode1DManager();
	private final RecordingHandler handler = new RecordingHandler();
	private File line;

	@Before
	public void line() throws Exception {
		// SerialPort fills %d in serialport.path with the port number, so the scanner opens this
		// file as its line.
		line = folder.newFile("ttyS" + Barcode1DManager.Port);
		System.setProperty("serialport.path", folder.getRoot() + "/ttyS%d");
	}

	@After
	public void close() {
		scanner.Close();
		scanner.SetCodedFormat("");
	}

	private void play(byte[] code) throws Exception {
		Files.write(line.toPath(), code, StandardOpenOption.APPEND);
	}

	@Test
	public void aScannedCodeReachesTheHandler() throws Exception {
		assertTrue(scanner.Open(handler));
		scanner.Scan();
		// Every SerialPort shares one trigger state, so a fresh instance sees the state that Scan
		// set.
		assertTrue(new SerialPort().scaner_trig_stat());
		play("6901234567892".getBytes("US-ASCII"));
		assertTrue(handler.await(1, 3000));
		assertEquals(Barcode1DManager.Barcode1D, handler.messages.get(0).what);
		assertEquals("6901234567892", handler.data(0));
	}

	@Test
	public void withNoCodeTheTriggerIsReleasedAfterFiveSeconds() throws Exception {
		assertTrue(scanner.Open(handler));
		scanner.Scan();
		// At 4.5 s the trigger must still be held and by 5.5 s released, which places the timeout
		// between the two.
		Thread.sleep(4500);
		assertTrue(new SerialPort().scaner_trig_stat());
		Thread.sleep(1000);
		assertFalse(new SerialPort().scaner_trig_stat());
	}

	@Test
	public void openOnAMissingLineFails() {
		// Without the file the line cannot be opened, so Open returns false.
		line.delete();
		assertFalse(scanner.Open(handler));
	}

	@Test
	public void theCodedFormatDecodesTheCode() throws Exception {
		String code = "\u6761\u7801-42";
		scanner.SetCodedFormat("GBK");
		assertTrue(scanner.Open(handler));
		play(code.getBytes(Charset.forName("GBK")));
		assertTrue(handler.await(1, 3000));
		assertEquals(code, handler.data(0));
		scanner.Close();

		// An unknown charset name decodes the code to an empty string; the handler still holds the
		// first message, so this one is index 1.
		scanner.SetCodedFormat("NO-SUCH-CHARSET");
		assertTrue(scanner.Open(handler));
		play("123456".getBytes("US-ASCII"));
		assertTrue(handler.await(2, 3000));
		assertEquals("", handler.data(1));
	}
}
