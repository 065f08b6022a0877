package com.syvador.velograph_ii;

/**
 * PPP FCS-16 (RFC 1662): polynomial 0x8408 reflected, initial 0xFFFF, complemented, stored low
 * byte first in the two bytes after the covered range.
 */
public class FCS16Calculator {
	static final int PPPINITFCS16 = 0xFFFF;
	static final int PPPGOODFCS16 = 0xF0B8;

	static int fcs16(int fcs, byte[] buf, int off, int len) {
		for (int i = off; i < off + len; i++) {
			fcs ^= buf[i] & 0xFF;
			for (int b = 0; b < 8; b++)
				fcs = ((fcs & 1) != 0) ? ((fcs >>> 1) ^ 0x8408) : (fcs >>> 1);
		}
		return fcs;
	}

	public static void addfcs16(byte[] buf, int off, int len) {
		int fcs = fcs16(PPPINITFCS16, buf, off, len) ^ 0xFFFF;
		buf[off + len] = (byte)fcs;
		buf[off + len + 1] = (byte)(fcs >> 8);
	}

	public static boolean checkfcs16(byte[] buf, int off, int len) {
		return fcs16(PPPINITFCS16, buf, off, len + 2) == PPPGOODFCS16;
	}
}
