package com.syvador.velograph_ii;

/**
 * Envelope of the received A-scans: the highest value seen at each of the 256 samples.
 */
public class EhogramEnvel {
	public boolean enabled = false;
	public boolean not_save = false;
	public boolean clean_on_recive = false;
	public char[] ehogram = new char[256];

	public void AddData(char[] samples) {
		for (int i = 0; i < 256; i++)
			if (samples[i] > ehogram[i])
				ehogram[i] = samples[i];
	}

	public void Clear_arr() {
		java.util.Arrays.fill(ehogram, (char)0);
	}

	public void clear() {
		Clear_arr();
	}
}
