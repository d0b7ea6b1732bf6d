/*
 * Java wrapper over two JNI libraries. Loading the class loads both libraries. Each public method
 * passes its arguments unchanged to a private native method and returns that method's int result.
 * The methods cover opening and closing the reader port, PSAM slot reset, APDU and close, register
 * read and write, M1 card operations and a CPU card activate, APDU and close sequence. No lengths
 * are checked on the Java side: each byte array goes straight to native code. The meaning of each
 * return code is set entirely by the libraries.
 */
package com.bellenia.nativeJni;

public class RfidNative {
	public RfidNative() {
	}

	static {
		System.loadLibrary("devapi");
		System.loadLibrary("fxjni");
	}

	public int open(int port, int baudrate) {
		return rfidOpen(port, baudrate);
	}
	
	public int close(int port){
		return rfidClose(port);
	}

	/**
	 * Like every other wrapper here, this hands the caller's arrays straight to native code, so
	 * they must be sized as the library expects.
	 */
	public int psamreset(int slot, byte[] atr) {
		return psamReset(slot, atr);
	}
	
	public int psamclose(int slot) {
		return psamClose(slot);
	}
	
	public int psamapdu(int slot, byte[] apdu, byte[] resp) {
		return psamApdu(slot, apdu, resp);
	}
	
	public int readreg(int reg, byte[] val) {
		return readReg(reg, val);
	}
	
	public int writereg(int reg, byte[] val, byte[] mask) {
		return writeReg(reg, val, mask);
	}
	
	public int findM1(byte[] uId) {
		return findM1Card(uId);
	}
	
	public int authM1Card(int blk, int keyType, byte[] key) {
		return authM1(blk, keyType, key);
	}
	
	public int authM1SHCard(int blk, int keyType, byte[] key) {
		return authSHM1(blk, keyType, key);
	}
	
	public int readM1(int blk, byte[] out) {
		return readM1Block(blk, out);
	}
	
	public int writeM1(int blk, byte[] data) {
		return writeM1Block(blk, data);
	}
	
	public int initValM1(int blk, byte[] value) {
		return m1InitVal(blk, value);
	}
	
	public int incrementM1(int blk, byte[] value) {
		return m1Increment(blk, value);
	}

	public int decrementM1(int blk, byte[] value) {
		return m1Decrement(blk, value);
	}
	
	public int restoreM1(int blk) {
		return m1Restore(blk);
	}
	
	public int transferM1(int blk) {
		return m1Transfer(blk);
	}
	
	public int haltM1() {
		return m1Halt();
	}
	
	public int readM1Val(int blk, byte[] value) {
		return m1ReadVal(blk, value);
	}
	
	public int activeUcpu(byte[] atr) {
		return activeUCpuCard(atr);
	}
	
	public int apduCpu(byte[] apdu, byte[] resp) {
		return apduUCPU(apdu, resp);
	}
	
	public int closeUCPU() {
		return closeUcpuCard();
	}
	
	/**
	 * JNI resolves these by package, class and method name, so renaming any of them or moving the
	 * class breaks the binding to the loaded libraries.
	 */
	private native int rfidOpen(int port, int baudrate);
	private native int rfidClose(int port);
	private native int psamClose(int slot);
	private native int psamReset(int slot, byte[] atr);
	private native int psamApdu(int slot, byte[] apdu, byte[] resp);
	private native int readReg(int reg, byte[] val);
	private native int writeReg(int reg, byte[] val, byte[] mask);
	private native int findM1Card(byte[] uId);
	private native int authM1(int blk, int keyType, byte[] key);
	private native int authSHM1(int blk, int keyType, byte[] key);
	private native int readM1Block(int blk, byte[] out);
	private native int writeM1Block(int blk, byte[] data);
	private native int m1InitVal(int blk, byte[] value);
	private native int m1Increment(int blk, byte[] value);
	private native int m1Decrement(int blk, byte[] value);
	private native int m1Restore(int blk);
	private native int m1Transfer(int blk);
	private native int m1Halt();
	private native int m1ReadVal(int blk, byte[] value);
	private native int activeUCpuCard(byte[] atr);
	private native int apduUCPU(byte[] apdu, byte[] resp);
	private native int closeUcpuCard();
}
