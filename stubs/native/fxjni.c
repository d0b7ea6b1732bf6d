/*
 * Stand-in for the reader's native library fxjni (the RFID/PSAM hardware is not here): the natives
 * of com.bellenia.nativeJni.RfidNative over a simulated reader with 64 one-byte registers, one
 * MIFARE Classic 1K card in the field, PSAM slots 1 and 2 and one contactless CPU card.
 * 0 is success and -1 an error; psamReset, psamApdu, activeUCpuCard and apduUCPU give the length
 * of the reply instead. Arrays are read and written only within their length.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define NATIVE(name, ...) \
	JNIEXPORT jint JNICALL Java_com_bellenia_nativeJni_RfidNative_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define ERR (-1)
#define BLOCKS 64
#define REGS 64

static int opened;
static unsigned char regs[REGS];
static unsigned char card[BLOCKS][16];
static int cardMade, selected, halted, authSector = -1;
static long transferValue;
static int transferValid, psamOn[3], cpuOn;
static const unsigned char UID[4] = {0x5A, 0x3C, 0x91, 0x07};
static const unsigned char PSAM_ATR[] = {0x3B, 0x6C, 0x00, 0x02, 0x86, 0x38, 0x50, 0x53, 0x41, 0x4D};
static const unsigned char CPU_ATS[] = {0x0B, 0x78, 0x80, 0x70, 0x02, 0x43, 0x50, 0x55};

static int get(JNIEnv *env, jbyteArray a, void *buf, int n) {
	if (!a || (*env)->GetArrayLength(env, a) < n) return 0;
	(*env)->GetByteArrayRegion(env, a, 0, n, buf);
	return 1;
}

static int put(JNIEnv *env, jbyteArray a, const void *buf, int n) {
	if (!a || (*env)->GetArrayLength(env, a) < n) return 0;
	(*env)->SetByteArrayRegion(env, a, 0, n, buf);
	return 1;
}

/* The card as it leaves the factory: the UID and its check byte in block 0, keys A and B of six
 * 0xFF and the transport access bits in every sector trailer. */
static void makeCard(void) {
	static const unsigned char trailer[16] = {0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x07,
		0x80, 0x69, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF};
	if (cardMade) return;
	memcpy(card[0], UID, 4);
	card[0][4] = UID[0] ^ UID[1] ^ UID[2] ^ UID[3];
	for (int s = 0; s < BLOCKS / 4; s++) memcpy(card[s * 4 + 3], trailer, 16);
	cardMade = 1;
}

static int sectorOpen(int blk) {
	return opened && selected && !halted && blk >= 0 && blk < BLOCKS && blk / 4 == authSector;
}

static long le32(const unsigned char *b) {
	return (long) (unsigned) (b[0] | b[1] << 8 | b[2] << 16 | (unsigned) b[3] << 24);
}

/* MIFARE value block: value, its inverse, value, then the address, inverted, address, inverted. */
static void writeValue(int blk, long value) {
	for (int i = 0; i < 4; i++) {
		unsigned char b = (unsigned char) (value >> (8 * i));
		card[blk][i] = card[blk][8 + i] = b;
		card[blk][4 + i] = (unsigned char) ~b;
	}
	card[blk][12] = card[blk][14] = (unsigned char) blk;
	card[blk][13] = card[blk][15] = (unsigned char) ~blk;
}

static int readValue(int blk, long *value) {
	unsigned char *b = card[blk];
	if (!sectorOpen(blk) || le32(b) != le32(b + 8) || (le32(b) ^ le32(b + 4)) != 0xFFFFFFFFL
			|| b[12] != b[14] || (b[12] ^ b[13]) != 0xFF || b[13] != b[15]) return 0;
	*value = le32(b);
	return 1;
}

/* A card that is on answers GET CHALLENGE (INS 0x84, Le in byte 5) with Le random bytes and
 * 90 00, and any other instruction with 6D 00. */
static jint apdu(JNIEnv *env, int on, jbyteArray cmd, jbyteArray resp) {
	unsigned char c[5], r[258];
	int n = 0;
	if (!opened || !on || !get(env, cmd, c, 4)) return ERR;
	if (c[1] == 0x84) {
		if (!get(env, cmd, c, 5)) return ERR;
		for (n = 0; n < c[4]; n++) r[n] = (unsigned char) rand();
		r[n] = 0x90, r[n + 1] = 0x00;
	} else r[0] = 0x6D, r[1] = 0x00;
	return put(env, resp, r, n + 2) ? n + 2 : ERR;
}

static int validSlot(int slot) {
	return slot == 1 || slot == 2;
}

NATIVE(rfidOpen, jint port, jint baudrate) {
	makeCard();
	opened = 1;
	return 0;
}

NATIVE(rfidClose, jint port) {
	opened = selected = cpuOn = psamOn[1] = psamOn[2] = 0;
	authSector = -1;
	return 0;
}

NATIVE(readReg, jint reg, jbyteArray val) {
	unsigned char v;
	if (!opened || reg < 0 || reg >= REGS) return ERR;
	v = regs[reg];
	return put(env, val, &v, 1) ? 0 : ERR;
}

NATIVE(writeReg, jint reg, jbyteArray val, jbyteArray mask) {
	unsigned char v, m;
	if (!opened || reg < 0 || reg >= REGS || !get(env, val, &v, 1) || !get(env, mask, &m, 1)) return ERR;
	regs[reg] = (regs[reg] & ~m) | (v & m);
	return 0;
}

NATIVE(findM1Card, jbyteArray uId) {
	if (!opened || !put(env, uId, UID, 4)) return ERR;
	selected = 1, halted = 0, authSector = -1;
	return 0;
}

static jint auth(JNIEnv *env, jint blk, jint keyType, jbyteArray key) {
	unsigned char k[6];
	authSector = -1;
	if (!opened || !selected || halted || blk < 0 || blk >= BLOCKS || (keyType != 0 && keyType != 1)
			|| !get(env, key, k, 6) || memcmp(k, card[blk / 4 * 4 + 3] + keyType * 10, 6)) return ERR;
	authSector = blk / 4;
	return 0;
}

NATIVE(authM1, jint blk, jint keyType, jbyteArray key) {
	return auth(env, blk, keyType, key);
}

NATIVE(authSHM1, jint blk, jint keyType, jbyteArray key) {
	return auth(env, blk, keyType, key);
}

NATIVE(readM1Block, jint blk, jbyteArray out) {
	return sectorOpen(blk) && put(env, out, card[blk], 16) ? 0 : ERR;
}

NATIVE(writeM1Block, jint blk, jbyteArray data) {
	return sectorOpen(blk) && blk != 0 && get(env, data, card[blk], 16) ? 0 : ERR;
}

NATIVE(m1InitVal, jint blk, jbyteArray value) {
	unsigned char v[4];
	if (!sectorOpen(blk) || blk == 0 || !get(env, value, v, 4)) return ERR;
	writeValue(blk, le32(v));
	return 0;
}

static jint change(JNIEnv *env, jint blk, jbyteArray delta, int sign) {
	unsigned char d[4];
	long value;
	if (!readValue(blk, &value) || !get(env, delta, d, 4)) return ERR;
	transferValue = value + sign * le32(d);
	transferValid = 1;
	return 0;
}

NATIVE(m1Increment, jint blk, jbyteArray value) {
	return change(env, blk, value, 1);
}

NATIVE(m1Decrement, jint blk, jbyteArray value) {
	return change(env, blk, value, -1);
}

NATIVE(m1Restore, jint blk) {
	long value;
	if (!readValue(blk, &value)) return ERR;
	transferValue = value;
	transferValid = 1;
	return 0;
}

NATIVE(m1Transfer, jint blk) {
	if (!sectorOpen(blk) || blk == 0 || !transferValid) return ERR;
	writeValue(blk, transferValue);
	return 0;
}

NATIVE(m1ReadVal, jint blk, jbyteArray value) {
	long v;
	unsigned char b[4];
	if (!readValue(blk, &v)) return ERR;
	for (int i = 0; i < 4; i++) b[i] = (unsigned char) (v >> (8 * i));
	return put(env, value, b, 4) ? 0 : ERR;
}

NATIVE(m1Halt) {
	if (!opened || !selected || halted) return ERR;
	halted = 1, authSector = -1;
	return 0;
}

NATIVE(psamReset, jint slot, jbyteArray atr) {
	if (!opened || !validSlot(slot) || !put(env, atr, PSAM_ATR, sizeof PSAM_ATR)) return ERR;
	psamOn[slot] = 1;
	return sizeof PSAM_ATR;
}

NATIVE(psamApdu, jint slot, jbyteArray cmd, jbyteArray resp) {
	return validSlot(slot) ? apdu(env, psamOn[slot], cmd, resp) : ERR;
}

NATIVE(psamClose, jint slot) {
	if (!validSlot(slot)) return ERR;
	psamOn[slot] = 0;
	return 0;
}

NATIVE(activeUCpuCard, jbyteArray atr) {
	if (!opened || !put(env, atr, CPU_ATS, sizeof CPU_ATS)) return ERR;
	cpuOn = 1;
	return sizeof CPU_ATS;
}

NATIVE(apduUCPU, jbyteArray cmd, jbyteArray resp) {
	return apdu(env, cpuOn, cmd, resp);
}

NATIVE(closeUcpuCard) {
	cpuOn = 0;
	return 0;
}
