package com.syvador.velograph_ii;

/**
 * Out-parameter of a calculation: value is valid only when result is true.
 */
public class FloatResult {
	public boolean result;
	public float value;
}
