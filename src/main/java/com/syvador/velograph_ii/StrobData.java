package com.syvador.velograph_ii;

/**
 * Result of one gate in a received frame: peak amplitude 0..255 and its time after the probe
 * pulse in 12.5 ns ticks.
 */
public class StrobData {
	public char ampl;
	public char time;

	public void Copy(StrobData src) {
		ampl = src.ampl;
		time = src.time;
	}
}
