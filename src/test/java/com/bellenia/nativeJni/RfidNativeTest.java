/*
 * Exercises the RFID reader's card calls by their return codes, where 0 or a positive result means
 * success and a non-zero or negative one means failure. Each test runs between an open of port 1
 * at 115200 baud and a close, and both must return 0. A test that closes the reader must therefore
 * open it again before it ends. The tests cover M1 card selection, authentication, block and
 * value-block access, PSAM and CPU card APDUs, and masked register writes.
 */
package com.bellenia.nativeJni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BiFunction;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RfidNativeTest {
	private static final int PORT = 1;
	/**
	 * Six 0xFF bytes, the key that authentication is expected to accept on the blocks used here.
	 */
	private static final byte[] KEY = {-1, -1, -1, -1, -1, -1};
	private final RfidNative reader = new RfidNative();

	@Before
	public void open() {
		assertEquals(0, reader.open(PORT, 115200));
	}

	@After
	public void close() {
		assertEquals(0, reader.close(PORT));
	}

	@Test
	public void cardCallsNeedTheReaderOpen() {
		reader.close(PORT);
		assertNotEquals(0, reader.findM1(new byte[4]));
		assertNotEquals(0, reader.readreg(0, new byte[1]));
		assertTrue(reader.psamreset(1, new byte[32]) < 0);
		// Reopening is required because the @After close asserts a 0 result.
		assertEquals(0, reader.open(PORT, 115200));
		assertEquals(0, reader.findM1(new byte[4]));
	}

	@Test
	public void authenticatesWritesReadsAndHalts() {
		byte[] uid = new byte[4], block = new byte[16], read = new byte[16];
		// A 3-byte buffer is refused, while the 4-byte one below succeeds and is filled with a
		// non-zero UID.
		assertNotEquals(0, reader.findM1(new byte[3]));
		assertEquals(0, reader.findM1(uid));
		assertNotEquals(0, uid[0] | uid[1] | uid[2] | uid[3]);
		Arrays.fill(block, (byte) 0x5A);
		assertEquals(0, reader.authM1Card(4, 0, KEY));
		assertEquals(0, reader.writeM1(5, block));
		assertEquals(0, reader.readM1(5, read));
		assertArrayEquals(block, read);
		// Block 8 lies outside what authenticating on block 4 opened, while block 5 lies inside
		// it.
		assertNotEquals(0, reader.readM1(8, read));
		// A failed authentication also drops the earlier one, so the read of block 5 after it
		// fails.
		assertNotEquals(0, reader.authM1Card(4, 0, new byte[6]));
		assertNotEquals(0, reader.readM1(5, read));
		assertEquals(0, reader.authM1SHCard(0, 1, KEY));
		// Block 0 stays unwritable even after authentication succeeds.
		assertNotEquals(0, reader.writeM1(0, block));
		assertEquals(0, reader.authM1Card(4, 1, KEY));
		// After a halt the card answers nothing until findM1 selects it again and it is
		// re-authenticated.
		assertEquals(0, reader.haltM1());
		assertNotEquals(0, reader.readM1(5, read));
		assertEquals(0, reader.findM1(uid));
		// Authenticating on block 5 opens block 5 just as block 4 did.
		assertEquals(0, reader.authM1Card(5, 0, KEY));
		assertEquals(0, reader.readM1(5, read));
	}

	@Test
	public void valueBlocksCountThroughTheTransferBuffer() {
		byte[] value = new byte[4];
		assertEquals(0, reader.findM1(new byte[4]));
		assertEquals(0, reader.authM1Card(8, 0, KEY));
		assertEquals(0, reader.writeM1(10, new byte[16]));
		// Sixteen zero bytes are not a valid value block, so reading block 10 as a value fails.
		assertNotEquals(0, reader.readM1Val(10, value));
		// Values are four bytes, least significant first: 100 plus 25 is transferred back as 125.
		assertEquals(0, reader.initValM1(9, new byte[] {100, 0, 0, 0}));
		assertEquals(0, reader.incrementM1(9, new byte[] {25, 0, 0, 0}));
		assertEquals(0, reader.transferM1(9));
		assertEquals(0, reader.readM1Val(9, value));
		assertArrayEquals(new byte[] {125, 0, 0, 0}, value);
		assertEquals(0, reader.decrementM1(9, new byte[] {25, 0, 0, 0}));
		// Restore loads block 9's stored 125 into the transfer buffer in place of the decremented
		// 100, so the transfer writes 125 again.
		assertEquals(0, reader.restoreM1(9));
		assertEquals(0, reader.transferM1(9));
		assertEquals(0, reader.readM1Val(9, value));
		assertArrayEquals(new byte[] {125, 0, 0, 0}, value);
	}

	/** GET CHALLENGE gives Le random bytes and 90 00, another instruction 6D 00. */
	private static void answersApdus(BiFunction<byte[], byte[], Integer> apdu) {
		// Sixteen bytes hold eight challenge bytes plus the two status bytes at indexes 8 and 9;
		// the 9-byte buffer on the last call is one byte short and must give a negative result.
		byte[] resp = new byte[16];
		assertEquals(10, (int) apdu.apply(new byte[] {0, (byte) 0x84, 0, 0, 8}, resp));
		assertArrayEquals(new byte[] {(byte) 0x90, 0}, Arrays.copyOfRange(resp, 8, 10));
		assertEquals(2, (int) apdu.apply(new byte[] {0, (byte) 0xA4, 4, 0, 0}, resp));
		assertArrayEquals(new byte[] {0x6D, 0}, Arrays.copyOf(resp, 2));
		assertTrue(apdu.apply(new byte[] {0, (byte) 0x84, 0, 0, 8}, new byte[9]) < 0);
	}

	@Test
	public void psamAndCpuCardAnswerFromResetUntilClose() {
		byte[] atr = new byte[32];
		assertTrue(reader.psamapdu(2, new byte[] {0, (byte) 0x84, 0, 0, 8}, new byte[16]) < 0);
		assertTrue(reader.psamreset(2, atr) > 0);
		// Slot 2 answers only between psamreset, which returns a positive result and fills atr,
		// and psamclose.
		answersApdus((apdu, resp) -> reader.psamapdu(2, apdu, resp));
		assertEquals(0, reader.psamclose(2));
		assertTrue(reader.psamapdu(2, new byte[] {0, (byte) 0x84, 0, 0, 8}, new byte[16]) < 0);

		// The CPU card follows the same life cycle: activeUcpu opens it, closeUCPU ends it, and
		// the same APDU checks run through apduCpu.
		assertTrue(reader.activeUcpu(atr) > 0);
		answersApdus(reader::apduCpu);
		assertEquals(0, reader.closeUCPU());
		assertTrue(reader.apduCpu(new byte[] {0, (byte) 0x84, 0, 0, 8}, new byte[16]) < 0);
	}

	@Test
	public void writeregSetsOnlyTheBitsUnderTheMask() {
		byte[] value = new byte[1];
		// 0xA5 under mask 0xFF sets every bit, then 0x00 under mask 0x0F clears only the low four
		// bits, leaving 0xA0.
		assertEquals(0, reader.writereg(3, new byte[] {(byte) 0xA5}, new byte[] {(byte) 0xFF}));
		assertEquals(0, reader.writereg(3, new byte[] {0x00}, new byte[] {0x0F}));
		assertEquals(0, reader.readreg(3, value));
		assertEquals((byte) 0xA0, value[0]);
	}
}
