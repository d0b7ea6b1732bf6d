package com.dallatix.LF125K;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dallatix.RecordingHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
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
public class Lf125KManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Lf125KManager reader = new Lf125KManager();
	private final RecordingHandler handler = new RecordingHandler();
	private File line;

	@Before
	public void open() throws Exception {
		line = folder.newFile("ttyS14");
		System.setProperty("serialport.path", folder.getRoot() + "/ttyS%d");
		assertTrue(reader.Open(handler));
		reader.Start();
	}

	@After
	public void close() {
		assertTrue(reader.Close());
		Lf125KManager.Hex = false;
	}

	/** Plays the tag: start byte, the ten ID chars, two check chars, CR LF and the end byte. */
	private void play(int start, String id) throws Exception {
		byte[] frame = ((char) start + id + "12\r\n\u0003").getBytes(StandardCharsets.US_ASCII);
		Files.write(line.toPath(), frame, StandardOpenOption.APPEND);
	}

	@Test
	public void aTagGivesItsIdInDecimal() throws Exception {
		play(2, "0100ABCD12");
		assertTrue(handler.await(1, 3000));
		assertEquals(Lf125KManager.LF, handler.messages.get(0).what);
		assertEquals("0011259154", handler.data(0));
	}

	@Test
	public void hexModeGivesTheRawId() throws Exception {
		Lf125KManager.Hex = true;
		play(2, "0100ABCD12");
		assertTrue(handler.await(1, 3000));
		assertEquals("0100ABCD12", handler.data(0));
	}

	@Test
	public void pauseStopsDeliveryAndSetHandlerRedirectsIt() throws Exception {
		reader.Pause();
		play(2, "0100ABCD12");
		assertFalse(handler.await(1, 600));
		RecordingHandler other = new RecordingHandler();
		reader.SetHandler(other);
		reader.Start();
		assertTrue(other.await(1, 3000));
		assertTrue(handler.messages.isEmpty());
	}

	@Test
	public void openOnAMissingLineFails() {
		assertTrue(reader.Close());
		line.delete();
		assertFalse(reader.Open(handler));
	}

	@Test
	public void badFramesSendNothingAndReadingGoesOn() throws Exception {
		play(1, "0100ABCD12");
		assertFalse(handler.await(1, 600));
		play(2, "0100ABZD12");
		assertFalse(handler.await(1, 600));
		play(2, "0100AB@D12");
		assertFalse(handler.await(1, 600));
		play(2, "0100ABCD12");
		assertTrue(handler.await(1, 3000));
		assertEquals("0011259154", handler.data(0));
	}
}
