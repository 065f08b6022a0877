package com.syvador.velograph_ii;

/**
 * One received A-scan frame: 256 samples, the four gate results and the battery level.
 */
public class EhogramData {
	public char[] ehogram = new char[256];
	public StrobData[] strobData = new StrobData[4];
	public int batarey;

	EhogramData() {
		for (int i = 0; i < 4; i++)
			strobData[i] = new StrobData();
	}

	/**
	 * Reply to 44/45/46: 256 x u8 samples, 4 x (u8 ampl, u16 little-endian time), u8 battery
	 * (269 bytes). A shorter frame fills only what it holds; the rest keeps its old values.
	 */
	public void FromArray(byte[] data) {
		for (int i = 0; i < 256 && i < data.length; i++)
			ehogram[i] = ConnectionService.FromUnsigned(data[i]);
		for (int i = 0, k = 256; i < 4 && k + 2 < data.length; i++, k += 3) {
			strobData[i].ampl = ConnectionService.FromUnsigned(data[k]);
			strobData[i].time = (char)((data[k + 1] & 0xFF) | ((data[k + 2] & 0xFF) << 8));
		}
		if (data.length > 268)
			batarey = data[268] & 0xFF;
	}

	public void Copy(EhogramData src) {
		System.arraycopy(src.ehogram, 0, ehogram, 0, 256);
		for (int i = 0; i < 4; i++)
			strobData[i].Copy(src.strobData[i]);
		batarey = src.batarey;
	}

	public void clear() {
		java.util.Arrays.fill(ehogram, (char)0);
		for (int i = 0; i < 4; i++) {
			strobData[i].ampl = 0;
			strobData[i].time = 0;
		}
		batarey = 0;
	}
}
